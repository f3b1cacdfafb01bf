/*
 * Client for the offers endpoints of the REST server. A private Retrofit interface declares the
 * HTTP calls, the constructor builds it from the adapter made by the base class, and the public
 * methods turn each query into offerer, offeree, status and onlyOpened parameters. Retrofit leaves
 * null arguments out of the request, so a null filter means no filter on that field. Write calls
 * first hand the offer to the callback through setDataToSend and send the app user's token.
 * Callers need isWorking to be true, because the methods use mRestApi without a check.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;

import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.utils.L;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class OfferRestApi extends RetrofitRestApi {

    /**
     * Methods with a Callback parameter run asynchronously and report through it; those returning
     * a value block the calling thread until the reply arrives.
     */
    private interface OfferRestServiceApi {
        @GET("/offers/{mId}")
        void getOffer(@Path("mId") int id, Callback<Offer> callback);

        /**
         * Same path as the list queries, but the reply is read as a single Offer.
         */
        @GET("/offers")
        void getOffer(@Query("mOffererId") Integer offererId,
                      @Query("mOffereeId") Integer offereeId,
                      Callback<Offer> callback);

        @GET("/offers")
        List<Offer> getOffers(@Query("mOffererId") Integer offererId,
                              @Query("mOffereeId") Integer offereeId,
                              @Query("mStatus") Integer status,
                              @Query("onlyOpened") Boolean onlyOpened);

        @GET("/offers")
        void getOffers(@Query("mOffererId") Integer offererId,
                       @Query("mOffereeId") Integer offereeId,
                       @Query("mStatus") Integer status,
                       @Query("onlyOpened") Boolean onlyOpened,
                       Callback<List<Offer>> callback);


        @POST("/offers")
        void createOffer(@Body Offer offer, Callback<Result> callback);

        @POST("/offers/{mId}")
        void updateOffer(@Path("mId") int id,
                         @Query("mToken") String token,
                         @Body Offer offer, Callback<Result> callback);

        @POST("/offers/{mId}/close")
        void closeOffer(@Path("mId") int id,
                        @Query("mToken") String token,
                        @Body Offer offer, Callback<Result> callback);
    }

    private static final String LOG_TAG = OfferRestApi.class.getSimpleName();
    /**
     * True only when both the adapter and the service interface were created.
     */
    private boolean mWorking = false;
    private OfferRestServiceApi mRestApi = null;


    public boolean isWorking() {
        return mWorking;
    }


    public OfferRestApi() {
        super();
        RestAdapter offerRestAdapter = initRestAdapter(getRestServerApiUrl());
        if (offerRestAdapter != null) {
            mRestApi = offerRestAdapter.create(OfferRestServiceApi.class);

            if (mRestApi == null) {
                Log.e("mastest", "OfferRestApi: error creating OfferRestServiceApi");
            } else {
                mWorking = true;
                Log.d(LOG_TAG, "INIT: OfferRestApi: RestAdapter is going to be built with URL = " + getRestServerApiUrl());
            }
        } else {
            Log.e("mastest", "OfferRestApi: error creating RestAdapter");
        }
    }

    /**
     * Every filter except onlyOpened is null, so only that flag is sent.
     */
    public void getAllOffers(boolean onlyOpened, Callback<List<Offer>> callback) {
        mRestApi.getOffers(null, null, null, onlyOpened, callback);
    }

    public void getOfferWithId(int id, Callback<Offer> callback) {
        mRestApi.getOffer(id, callback);
    }

    public void getOffersWithOffererId(int id, boolean onlyOpened, Callback<List<Offer>> callback) {
        mRestApi.getOffers(id, null, null, onlyOpened, callback);
    }

    public List<Offer> getOffersWithOffererId(int id, boolean onlyOpened) {
        return mRestApi.getOffers(id, null, null, onlyOpened);
    }


    public void getOffersWithOffereeId(int id, boolean onlyOpened, Callback<List<Offer>> callback) {
        mRestApi.getOffers(null, id, null, onlyOpened, callback);
    }

    public List<Offer> getOffersWithOffereeId(int id, boolean onlyOpened) {
        return mRestApi.getOffers(null, id, null, onlyOpened);
    }


    /**
     * The same id is sent as both the offerer and the offeree filter.
     */
    public void getOffersWithUserId(int id, boolean onlyOpened, Callback<List<Offer>> callback) {
        mRestApi.getOffers(id, id, null, onlyOpened, callback);
    }

    /**
     * onlyOpened is null here, so that parameter is omitted and only the status filters the list.
     */
    public void getOffersWithStatus(int status, Callback<List<Offer>> callback) {
        mRestApi.getOffers(null, null, status, null, callback);
    }


    public void getOfferWithOffererIdAndOffereeId(int offererId, int offereeId, Callback<Offer> callback) {
        mRestApi.getOffer(offererId, offereeId, callback);
    }


    public void createOffer(Offer offer, CreateOfferCallback cb) {
        // The offer is attached to the callback before sending, so the callback holds the data it
        // was sent with.
        cb.setDataToSend(offer);
        mRestApi.createOffer(offer, cb);
    }

    public void createOffer(Offer offer) {
        CreateOfferCallback cb = new CreateOfferCallback();
        cb.setDataToSend(offer);
        createOffer(offer, cb);
    }


    public void updateMyOffer(Offer offer, UpdateOfferCallback cb) {
        // A null offer is only logged; no request is sent and the callback is never called.
        if (offer == null) {
            Log.e(LOG_TAG, "updateMyOffer, offer == null!!!");
        } else {
            L.d(LOG_TAG, "devtest::offer=" + offer.toString());
            cb.setDataToSend(offer);
            mRestApi.updateOffer(offer.getId(), App.getUserService().getAppUser().getToken(), offer, cb);
        }
    }

    public void updateMyOffer(Offer offer) {
        UpdateOfferCallback cb = new UpdateOfferCallback();
        cb.setDataToSend(offer);
        updateMyOffer(offer, cb);
    }


    public void closeMyOffer(Offer offer, UpdateOfferCallback cb) {
        if (offer == null) {
            Log.e(LOG_TAG, "closeMyOffer, offer == null!!!");
        } else {
            cb.setDataToSend(offer);
            mRestApi.closeOffer(offer.getId(), App.getUserService().getAppUser().getToken(), offer, cb);
        }
    }

    public void closeMyOffer(Offer offer) {
        UpdateOfferCallback cb = new UpdateOfferCallback();
        cb.setDataToSend(offer);
        closeMyOffer(offer, cb);
    }



    public void setMyOfferStatus(int offerId, int offerStatus) {
        // An update is sent only when the offer is in the local offer service and its status
        // differs. The body is a fresh Offer holding only id and status, so fields left null are
        // dropped from the JSON by Gson's default handling of nulls.
        if (App.getOfferService().getOfferWithId(offerId) != null && !App.getOfferService().getOfferWithId(offerId).getStatus().equals(offerStatus)) {
            Offer offerToModify = new Offer();
            offerToModify.setId(offerId);
            offerToModify.setStatus(offerStatus);
            updateMyOffer(offerToModify);
        } else {
            Log.w(LOG_TAG, "No need to update status!!! Offer(" + offerId + ") has status " + Offer.getStatusName(offerStatus) + " set already!");
        }
    }

    // this method is for use in TEST tool only
    public void setOfferStatusForTestsOnly(int offerId, int offerStatus) {
        // Unlike setMyOfferStatus, no local lookup or status comparison is made, so the update is
        // always sent.
        Offer offerToModify = new Offer();
        offerToModify.setId(offerId);
        offerToModify.setStatus(offerStatus);
        updateOfferForTestsOnly(offerToModify);
    }

    // this method is for use in TEST tool only
    public void updateOfferForTestsOnly(Offer offer) {
        UpdateOfferCallback cb = new UpdateOfferCallback();
        cb.setDataToSend(offer);
        // A fixed token string is sent in place of the app user's token.
        mRestApi.updateOffer(offer.getId(), "TEST_TOKEN_PLACEHOLDER",  offer, cb);
    }

    // this method is for use in TEST tool only
    public void createOfferForTestsOnly(Offer offer) {
        createOffer(offer);
    }
}
