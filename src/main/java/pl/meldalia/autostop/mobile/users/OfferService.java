/*
 * Holds the app user's lift offers in memory, keeps them in step with the server and moves each
 * one through lift actions according to its status. syncMyOffersWithDb picks the sent-offers or
 * received-offers fetch by the app user's role. Its callback rebases each offer's creation time on
 * the local clock, closes finished offers, stores open ones and then runs processMyLifts, which
 * hands each offer to processLift. The offers list, processed-status map, session id lists,
 * gathered locations and lift cycle mode are shared by all of these, and most mutators write them
 * to user prefs through serialize(), which the constructor reads back through deserialize().
 */
package pl.meldalia.autostop.mobile.users;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.lift.ActionCountDownTimer;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.map.UserMarker;
import pl.meldalia.autostop.mobile.restapi.OfferRestApi;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.utils.HttpUtils;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.ParcelableSparseIntArray;
import pl.meldalia.autostop.mobile.utils.SerializeUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Single service object that the rest of the app reaches through App.getOfferService(); its state
 * is mutated from sync callbacks, UI handlers and lift actions alike.
 */
public class OfferService {

    // class logger tag
    private static final String LOG_TAG = OfferService.class.getSimpleName() + App.getAppInstanceLogTag();
    // keys for serialization
    private static final String SERIALIZE_KEY_MY_OFFERS_LIST = "mMyOffersList";
    private static final String SERIALIZE_KEY_MY_OFFERS_PROCESSED_STATUSES_LIST = "mMyOffersProcessedStatusesList";
    /**
     * Stores only one int, the last processed status of the recently opened offer, not the whole
     * processed-status map.
     */
    private static final String SERIALIZE_KEY_LAST_STATUS_PROCESSED_FOR_RECENT_OFFER = "SERIALIZE_KEY_LAST_STATUS_PROCESSED_FOR_RECENT_OFFER";
    private static final String SERIALIZE_KEY_MY_CLOSED_IN_THIS_SESSION_OFFER_ID_LIST = "mMyClosedInThisSessionOfferIdList";
    private static final String SERIALIZE_KEY_DRIVER_ID_REQUESTED_IN_THIS_SESSION_LIST = "mDriverIdRequestedInThisSessionList";
    private static final String SERIALIZE_KEY_RECENTLY_OPENED_OFFER = "recentlyOpenedOffer";
    private static final String SERIALIZE_KEY_LOCATIONS_GATHERED_DURING_LIFT_MAP = "mLocationsGatheredDuringLiftMap";
    private static final String SERIALIZE_KEY_LIFT_CYCLE_MODE = "mLiftCycleMode";
    private static final String SERIALIZE_KEY_USERS_LUT_AT_START_OF_PICKUP_IN_RECENT_OFFER = "mUsersLutAtStartOfPickupInRecentOffer";
    /**
     * Mode NONE is never persisted: serializeLiftCycleMode removes the key for it and
     * deserializeLiftCycleMode ignores it, so after a restart the mode falls back to the INITIAL
     * default.
     */
    public static final int LIFT_CYCLE_MODE_INITIAL = 1;
    public static final int LIFT_CYCLE_MODE_PICKUP = 2;
    public static final int LIFT_CYCLE_MODE_NONE = 0;
    /**
     * Returned by getLiftType: HITCH_HIKE when both the app user and the other user have a valid
     * destination, TAXI otherwise.
     */
    public static final int LIFT_TYPE_TAXI = 1;
    public static final int LIFT_TYPE_HITCH_HIKE = 2;

    /**
     * Set to true only when the REST API object reports itself working during construction;
     * nothing here resets it.
     */
    private boolean mWorking = false;
    /**
     * Starts in INITIAL and can be overwritten by deserializeLiftCycleMode during construction.
     */
    private int mLiftCycleMode = LIFT_CYCLE_MODE_INITIAL;
    // object that communicates with RESTFull API of server
    private OfferRestApi mOfferRestApi = null;

    /**
     * Keyed by offer id; SparseArray keeps keys in ascending order, which getRecentlyOpenedOffer
     * relies on when it takes the last open offer as the most recent one.
     */
    private SparseArray<Offer> mMyOffersList = new SparseArray<>();
    /**
     * Maps offer id to the status at which that offer's lift action last finished, so each status
     * triggers its action only once.
     */
    private ParcelableSparseIntArray mMyOffersProcessedStatusesList = new ParcelableSparseIntArray();
    /**
     * Countdown timers per offer id; they are kept only in memory and are dropped by
     * resetServiceData without being cancelled.
     */
    private SparseArray<ActionCountDownTimer> mMyOffersCountDownTimersList = new SparseArray<>();
    // ids of offers closed in this app session
    private ArrayList<Integer> mMyClosedInThisSessionOfferIdList = new ArrayList<>();
    // ids of drivers requested in this app session
    private ArrayList<Integer> mDriverIdRequestedInThisSessionList = new ArrayList<>();
    // used to store all locations gathered during lift
    private HashMap<Integer, ArrayList<Location>> mLocationsGatheredDuringLiftMap = new HashMap<>();
    // time of the last offers sync
    private long mLastSyncTime = 0;

    // users' LUT stored when the lift cycle enters pickup mode,
    // restored when it goes back to initial mode
    private DateTime mUsersLutAtStartOfPickupInRecentOffer = null;


    /**
     * The REST API is created first so mWorking reflects it, then persisted state is restored;
     * deserialize runs whether or not the API is working.
     */
    public OfferService() {
        mOfferRestApi = new OfferRestApi();

        if (mOfferRestApi != null && mOfferRestApi.isWorking()) {
            mWorking = true;
            L.d("INIT: OfferService initiated");
        } else {
            L.e("INIT ERROR: OfferService NOT initiated!");
        }

        deserialize();
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * Returns null for an id that is not in the offers list.
     */
    public Offer getOfferWithId(int offerId) {
        return mMyOffersList == null ? null : mMyOffersList.get(offerId);
    }

    /**
     * Repeating the current mode is a no-op. Entering PICKUP snapshots the user service's last
     * server update time; going back to INITIAL writes that snapshot back and clears it. For
     * example, a snapshot T taken at pickup start makes the user service's last update time T
     * again when the cycle returns to INITIAL. Switching to NONE only stores the mode. Every real
     * change is persisted.
     */
    public void setLiftCycleMode(int liftCycleMode) {
        if (mLiftCycleMode == liftCycleMode) {
            L.w("liftCycleMode is already set to " + mLiftCycleMode);
            return;
        }

        switch (liftCycleMode) {
            case LIFT_CYCLE_MODE_INITIAL:
                L.d("restoring LUT from the the time, recent offer was set to pickup mode");
                // Passes the snapshot as it is, which is null when the cycle reached INITIAL
                // without passing through PICKUP.
                App.getUserService().setLastServerUpdateTime(mUsersLutAtStartOfPickupInRecentOffer);
                mUsersLutAtStartOfPickupInRecentOffer = null;
                break;
            case LIFT_CYCLE_MODE_PICKUP:
                mUsersLutAtStartOfPickupInRecentOffer = App.getUserService().getLastServerUpdateTime();
                break;
        }

        mLiftCycleMode = liftCycleMode;
        serialize();
    }

    /**
     * Static, so it reads both users through the App singletons rather than this instance's
     * fields.
     */
    public static int getLiftType(Offer offer) {
        User appUser = App.getUserService().getAppUser();
        User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);

        if (otherUser.isDestLocationValid() && appUser.isDestLocationValid()) {
            return LIFT_TYPE_HITCH_HIKE;
        } else {
            return LIFT_TYPE_TAXI;
        }
    }

    /**
     * The marker looked up belongs to the offerer of the offer. The info bubble is touched only
     * when withExpirationTimerBubble is true: it is shown with the time-to-expire text while
     * waving and hidden otherwise. A missing marker manager or marker only logs an error.
     */
    public void setPassengerWavingForPickup(Offer offer, boolean isWaving, boolean withExpirationTimerBubble) {

        L.d("isWaving = " + isWaving + ", withExpirationTimer = " + withExpirationTimerBubble);

        if (offer == null) {
            L.e("offer == null!!");
            return;
        }

        if (App.getMarkerManager() == null) {
            L.e("App.getMarkerManager() == null!!");
            return;
        }

        UserMarker marker = App.getMarkerManager().getMarkerByUser(offer.getOffererId());
        if (marker != null) {

            marker.setWaving(isWaving);

            if (withExpirationTimerBubble) {
                if (isWaving) {
                    marker.setInfoBubbleCountDownMessage(offer.getFormattedTimeToExpire(5001));
                    marker.showInfoBubble();
                } else {
                    marker.hideInfoBubble();
                }
            }
        } else {
            L.e("passenger's marker == null!! Can't set icon to waving state!");
        }
    }

    public int getLiftCycleMode() {
        return mLiftCycleMode;
    }

    /**
     * Only the first location, or one lying strictly farther than minimalDistanceFromLastLocation
     * metres from the last stored one, is appended. With a limit of 50, a fix 30 m away is dropped
     * and one 70 m away is added. The list for the offer is created on first use, and the map is
     * persisted after every call, even when nothing was added.
     */
    public void addLocationGatheredDuringLift(int offerId, Location location, int minimalDistanceFromLastLocation) {

        if (location == null) {
            L.e(LOG_TAG + " loctest", "addLocationGatheredDuringLift:: ERROR location == null!");
            return;
        }

        // get or create the location list for this offer
        ArrayList<Location> locationsList = mLocationsGatheredDuringLiftMap.get(offerId);
        if (locationsList == null) {
            L.d(LOG_TAG + " loctest", "addLocationGatheredDuringLift:: locationsList == null, creating new one...");
            locationsList = new ArrayList<>();
            mLocationsGatheredDuringLiftMap.put(offerId, locationsList);
        }

        if (locationsList.size() > 0) {
            Location lastLocation = locationsList.get(locationsList.size() - 1);
            // Distance is measured from the last stored fix, not from the last fix received, so
            // small steps that were dropped do not shift the reference point.
            float distanceFromLastLocation = lastLocation.distanceTo(location);
            if (distanceFromLastLocation > minimalDistanceFromLastLocation) {
                locationsList.add(location);
                L.d(LOG_TAG + " loctest", "addLocationGatheredDuringLift:: new location has been added, locationsList.size = " + locationsList.size() + ", distFromLastLoc=" + distanceFromLastLocation + " m.");
            }
        } else {
            locationsList.add(location);
            L.d(LOG_TAG + " loctest", "addLocationGatheredDuringLift:: first location has been added");
        }

        logLocationsGathered("addLocationGatheredDuringLift");
        serializeLocationsGatheredDuringLiftMap();
    }

    /**
     * Returns the live map, not a copy, so callers can change what gets persisted.
     */
    public HashMap<Integer, ArrayList<Location>> getLocationsGatheredDuringLiftMap() {
        return mLocationsGatheredDuringLiftMap;
    }

    /**
     * Returns 0 when the map is null or the offer has no list yet.
     */
    public int getLocationsCountGatheredDuringLift(int offerId) {
        if (mLocationsGatheredDuringLiftMap == null) {
            L.e(LOG_TAG, "getLocationsCountGatheredDuringLift: mLocationsGatheredDuringLiftMap == null!!");
            return 0;
        }

        List<Location> locationsList = mLocationsGatheredDuringLiftMap.get(offerId);
        return locationsList == null ? 0 : locationsList.size();
    }

    /**
     * Sums the distances between consecutive stored fixes, so it measures the path driven rather
     * than the straight line. For fixes A, B, C with AB = 100 m and BC = 150 m the result is 250
     * m. A missing list, or one with fewer than two fixes, gives 0.
     */
    public float calculateDistanceCoveredDuringLift(int offerId) {
        float totalDistance = 0;
        L.d(LOG_TAG + " loctest", "OfferService::calculateDistanceCoveredDuringLift::");

        if (mLocationsGatheredDuringLiftMap == null) {
            L.e(LOG_TAG, "calculateDistanceCoveredDuringLift: mLocationsGatheredDuringLiftMap == null!!");
            return totalDistance;
        }

        List<Location> locationsList = mLocationsGatheredDuringLiftMap.get(offerId);
        if (locationsList == null) {
            L.d(LOG_TAG + " loctest", "OfferService::calculateDistanceCoveredDuringLift locationsList == null");
            return totalDistance;
        }

        if (locationsList.size() < 2) {
            L.d(LOG_TAG + " loctest", "OfferService::calculateDistanceCoveredDuringLift listSize=" + locationsList.size() + ",< 2");
            return totalDistance;
        }

        // The last pair starts at index size - 2, so the loop never reads past the end of the
        // list.
        for (int locPairNo = 0; locPairNo <= locationsList.size() - 2; locPairNo++) {
            Location loc1 = locationsList.get(locPairNo);
            Location loc2 = locationsList.get(locPairNo + 1);
            float dist = loc1.distanceTo(loc2);
            totalDistance += dist;
        }

        L.d(LOG_TAG + " loctest", "OfferService::calculateDistanceCoveredDuringLift listSize=" + locationsList.size() + ", dist=" + totalDistance + " m.");

        return totalDistance;
    }

    public OfferRestApi getRestApi() {
        return mOfferRestApi;
    }

    /**
     * The offerer is treated as the passenger and the offeree as the driver. For an offer with
     * offerer 7 and offeree 9, app user 7 gets ROLE_PASSENGER, 9 gets ROLE_DRIVER, and any other
     * id gets null.
     */
    public Integer getAppUserRoleInOffer(Offer offer) {
        int appUserId = App.getUserService().getAppUserId();
        Integer myRoleInOffer = null;

        if (appUserId == offer.getOffererId().intValue()) {
            myRoleInOffer = User.ROLE_PASSENGER;
        } else if (appUserId == offer.getOffereeId().intValue()) {
            myRoleInOffer = User.ROLE_DRIVER;
        }

        return myRoleInOffer;
    }

    /**
     * Picks the counterpart's id from the app user's role in the offer and lets the user service
     * rebuild that user from local storage when needed. It returns null when the app user takes no
     * part in the offer or the lookup finds no one.
     */
    public User getOtherUserFromMyOffer(Offer offer) {
        User user = null;

        Integer myRole = getAppUserRoleInOffer(offer);
        if (myRole != null) {
            Integer userId = null;

            switch (myRole) {
                case User.ROLE_PASSENGER:
                    userId = offer.getOffereeId();
                    break;
                case User.ROLE_DRIVER:
                    userId = offer.getOffererId();
                    break;
            }

            if (userId != null) {
                user = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(userId);
            }
        }

        return user;
    }

    /**
     * Returns the first offer, in ascending id order, in which the user is offeree or offerer, or
     * null if there is none. The list must not be null here.
     */
    public Offer getMyOfferWithUser(User user) {
        SparseArray<Offer> offerList = getMyOffersList();
        for (int offerNo = 0; offerNo < offerList.size(); offerNo++) {
            if (offerList.valueAt(offerNo).getOffereeId().equals(user.getId()) ||
                    offerList.valueAt(offerNo).getOffererId().equals(user.getId())) {
                return offerList.valueAt(offerNo);
            }
        }
        return null;
    }

    /**
     * This method processes a single offer according to its current status.
     *
     * @param offer the offer that is checked and processed
     */
    private void processLift(Offer offer) {
        // The checks run in a fixed order: a missing counterpart, then the counterpart going
        // offline, then a role clash, and only then the status action. Each of the first three
        // closes the offer locally and on the server and shows an alert.
        if (offer == null) {
            L.e(LOG_TAG, "processLift, offer == null!!!");
            return;
        }

        L.d(LOG_TAG, "processLift, processing offerId(" + offer.getId() + "), with status = " +
                offer.getStatusName() + ", last processed at status = " +
                Offer.getStatusName(getOfferLastStatusProcessed(offer.getId())) + "...");

        // Closed offers are only reported in debug mode; processing still goes on for them.
        if (Settings.isShowDebugInfo()) {
            if (!offer.isOpen()) {
                Toast.makeText(App.getAppContext(), "Offer(" + offer.getId() + ") is already closed!!", Toast.LENGTH_LONG).show();
                L.w(LOG_TAG, "processLift:: offerId(" + offer.getId() + "), is already CLOSED!!");
            }
        }

        User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);
        if (otherUser == null) {
            L.w("closing offer because otherUser is null!!");
            closeOffer(offer);
            DialogBuilder.showAlertDialog(2, "userGoneOfflineDlg",
                    "Przerwano zamówienie", "Zamówienie zostało przerwane z powodu błędu synchronizacji użytkowników z serwerem", App.getCurrentActivityContext());
            return;
        }

        // Offers in status 14, 100 or 101 skip the online and role checks below, so they are never
        // closed for those reasons.
        if (!isOtherUserOnline(offer) &&
                !offer.getStatus().equals(14) &&
                !offer.getStatus().equals(100) &&
                !offer.getStatus().equals(101)) {
            L.w("closing offer because otherUser gone has offline!!");
            closeOffer(offer);
            DialogBuilder.showAlertDialog(2, "userGoneOfflineDlg",
                    "Przerwano zamówienie", "Zamówienie zostało przerwane z powodu wylogowania się lub utraty dostępu do Internetu przez " +
                            User.getRoleName(otherUser.getRole(), 4).toLowerCase(App.getLocale()) + "!", App.getCurrentActivityContext());
            return;
        }

        // Relies on the null check above, because hasOtherUserOppositeRoleToAppUser reads the
        // counterpart's role without checking it.
        if (!hasOtherUserOppositeRoleToAppUser(offer) &&
                !offer.getStatus().equals(14) &&
                !offer.getStatus().equals(100) &&
                !offer.getStatus().equals(101)) {
            L.w("closing offer because otherUser has changed his role!!");
            closeOffer(offer);
            DialogBuilder.showAlertDialog(2, "userGoneOfflineDlg",
                    "Przerwano zamówienie", "Zamówienie zostało przerwane z powodu zmiany roli przez " +
                            User.getRoleName(otherUser.getRole(), 4).toLowerCase(App.getLocale()) + "!", App.getCurrentActivityContext());
            return;
        }

        // offers in status 13 are processed on every call, others only once per status
        if (offer.getStatus().intValue() == 13 ||
                !isOfferProcessedAtCurrentStatus(offer.getId())) {
            // An action id of -1 means the current status has nothing to perform. The offer is
            // marked processed only when perform reports it finished, so an unfinished action is
            // tried again on the next processMyLifts pass.
            int actionToPerform = LiftAction.getActionForLiftStatus(offer);
            if (actionToPerform != -1) {
                boolean hasFinished = LiftAction.perform(actionToPerform, offer, App.getCurrentActivityContext());
                if (hasFinished) {
                    setOfferAsProcessedAtCurrentStatus(offer.getId());
                }
            }
        } else {
            L.d(LOG_TAG, "isOfferProcessedAtCurrentStatus, offer(" + offer.getId() + ") has been already processed at status " + offer.getStatusName());
        }
    }

    /**
     * This method informs whether passed offer has been closed in this session of application
     *
     * @param offerId id of the offer to be checked
     * @return result of containing passed offerId on myClosedInThisSessionOfferIdList
     */
    public boolean isOfferClosedInThisSession(int offerId) {
        // The list is restored from prefs in the constructor, so it can also hold ids closed
        // before the service was last created.
        return mMyClosedInThisSessionOfferIdList.contains(offerId);
    }

    /**
     * This method informs whether passed driver has been requested in this session of application
     *
     * @param driverId id of the driver to be checked
     * @return result of containing passed driverId on driverIdRequestedInThisSessionList
     */
    public boolean isDriverRequestedInThisSession(int driverId) {
        // Filled by removeOfferFromMyOffersList with the offeree id of each removed offer and
        // persisted like the closed-offers list.
        return mDriverIdRequestedInThisSessionList.contains(driverId);
    }

    /**
     * This method creates a lift request on the base of passed properties
     *
     * @param offeree user offer will be send to
     * @param context context of the activity in which it is performed
     */
    public void createLiftRequest(User offeree, Context context) {
        // setup offer properties
        Offer offer = new Offer();
        // The new offer carries only the two user ids; action 10 receives it with no id or status
        // set.
        offer.setOffereeId(offeree.getId());
        offer.setOffererId(App.getUserService().getAppUserId());
        // The offer is not added to the offers list here; it enters the list only when a later
        // sync returns it.
        LiftAction.perform(10, offer, context);
    }

    /**
     * This method perform cleaning up of current offering cycle state.
     * It dismiss all opened dialogs and closes (including some communication with server)
     * opened offers
     */
    public void resetOfferingCycleState() {

        // Closes every open offer both locally and on the server after dismissing all dialogs,
        // performing action 3010 on each first. It is invoked from the sync callbacks when the
        // server returns nothing while unrated local offers remain.
        if (Settings.isShowDebugInfo()) {
            Toast.makeText(App.getAppContext(),
                    "RESET OFFERING CYCLE", Toast.LENGTH_LONG).show();
        }

        if (Settings.isShowDebugOffersSpecialEvents()) {
            DialogBuilder.showAlertDialog(2, "resetOfferingCycleId",
                    "RESET OFFERING CYCLE", "Offering cycle has been reset!!", App.getCurrentActivityContext());
        }

        L.e(LOG_TAG, "resetOfferingCycleState has been invoked!");

        App.getDialogManager().dismissAllDialogs();

        if (isAnyOfferOpen()) {
            // getOpenOffers builds a new list first, so closeOffer removing entries from
            // mMyOffersList does not disturb this loop.
            for (Offer offer : getOpenOffers()) {
                LiftAction.perform(3010, offer, App.getCurrentActivityContext());
                // close offer
                L.d("closing offer...");
                App.getOfferService().closeOffer(offer);
            }
        }

        // closeOffer already persists through removeOfferFromMyOffersList; this final call also
        // covers the case where no offer was open.
        serialize();
    }

    /**
     * This method closes passed offer if it has been rated by both sides, or if it
     * is in a closing status, is already processed at it and was closed in this session
     *
     * @param offer to be checked
     * @return true if offer has been closed
     */
    private boolean closeIfOfferIsAlreadyProcessedAndToClose(Offer offer) {
        // Handles offers fresh from the server. It closes when the status is 14 and both ratings
        // are present, or when the status is a closing one that was already processed and the id
        // was closed in this session. The processed check compares against the in-memory copy with
        // the same id, not against the synced object. A false result tells the sync loop to store
        // the offer instead.
        boolean result;

        L.d(LOG_TAG, "closeIfOfferIsAlreadyProcessedAndToClose, testing offer=" + offer.toString());

        if (offer.getStatus().equals(14) &&
                offer.getDriverRating() != null &&
                offer.getPassengerRating() != null) {
            L.d("closing offer...");
            closeOffer(offer);
            result = true;
        } else if (Offer.CLOSING_STATUSES_LIST.contains(offer.getStatus()) &&
                isOfferProcessedAtCurrentStatus(offer.getId()) &&
                isOfferClosedInThisSession(offer.getId())) {

            if (Settings.isShowDebugInfo()) {
                Toast.makeText(App.getAppContext(), "CLOSING FROZEN OFFER", Toast.LENGTH_LONG).show();
            }

            L.e(LOG_TAG, "closeIfOfferIsAlreadyProcessedAndToClose is closing offer(" + offer.getId() + ")");
            closeOffer(offer);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false when the counterpart cannot be found at all as well as when it is marked
     * offline.
     */
    private boolean isOtherUserOnline(Offer offer) {
        boolean result = true;
        User otherUser = getOtherUserFromMyOffer(offer);
        if (otherUser == null || !otherUser.isOnline()) {
            Integer otherUserId = null;
            if (otherUser != null) {
                otherUserId = otherUser.getId();
            }

            if (Settings.isShowDebugInfo()) {
                Toast.makeText(App.getAppContext(), "ERROR otherUser(" + otherUserId + ") from offer("
                        + offer.getId() + "), gone OFFLINE!", Toast.LENGTH_LONG).show();
            }

            L.w(LOG_TAG, "isOtherUserOnline, ERROR, otherUser(" + otherUserId + ") from offer(" + offer.getId() + "), gone OFFLINE!");
            result = false;
        }
        return result;
    }

    /**
     * Returns false when both users hold the same role. The counterpart must not be null.
     */
    private boolean hasOtherUserOppositeRoleToAppUser(Offer offer) {
        boolean result = true;
        User otherUser = getOtherUserFromMyOffer(offer);
        User appUser = App.getUserService().getAppUser();
        if (otherUser.getRole().equals(appUser.getRole())) {

            if (Settings.isShowDebugInfo()) {
                Toast.makeText(App.getAppContext(), "ERROR in offer(" + offer.getId() + "), otherUser("
                        + otherUser.getId() + ") has changed his role!", Toast.LENGTH_LONG).show();
            }

            L.e(LOG_TAG, "ERROR in offer(" + offer.getId() + "), otherUser(" + otherUser.getId() + ") has changed his role!");
            result = false;
        }
        return result;
    }

    /**
     * This method processes closing given offer in offersList and closes it on server
     *
     * @param offerToClose an offer to be closed
     */
    public void closeOffer(Offer offerToClose) {
        // The local close runs first, so the offer leaves the list and its lift actions run before
        // the server is told.
        closeOfferOnlyLocally(offerToClose);
        mOfferRestApi.closeMyOffer(offerToClose);
    }

    /**
     * This method processes closing given offer in offersList
     *
     * @param offerToClose an offer to be closed, used when it is not found in offersList
     */
    public void closeOfferOnlyLocally(final Offer offerToClose) {

        // Prefers the stored instance so the actions see the state held in memory; a freshly
        // synced offer not yet in the list is closed through the passed object.
        Offer offer = getMyOffersList().get(offerToClose.getId());
        if (offer == null) {
            L.w(LOG_TAG, "closeOfferWithId WARNING:: No offer with id = " + offerToClose.getId() + " in offersList");
            // use local instance in case of freshly synced offer
            offer = offerToClose;
        }

        L.d(LOG_TAG, "closeOfferWithId:: id = " + offerToClose.getId());

        if (Settings.isShowDebugOffersSpecialEvents()) {
            DialogBuilder.showInfoDialog("closingOfferDialog", "CLOSING OFFER",
                    "Offer(" + offer.getId() + ") is going to be closed.", App.getCurrentActivityContext(), null);
        }

        // Action 3010 runs only when exactly one offer is open, so closing one of several open
        // offers skips it.
        if (getOpenOffersIds() != null && getOpenOffersIds().size() == 1) {
            LiftAction.perform(3010, offer, App.getCurrentActivityContext());
        }
        // Actions 3000 and then -10 run for every offer closed here, in this order.
        LiftAction.perform(3000, offer, App.getCurrentActivityContext());
        LiftAction.perform(-10, offer, App.getCurrentActivityContext());

        App.getDialogManager().dismissDialog("progressDlg");
        // The info panel always goes back to lift-requesting mode, and if it is expanded it is
        // refilled with the counterpart's data.
        App.getMyMapFragment().getUserInfoPanel().setLiftRequestingMode();

        User otherUser = getOtherUserFromMyOffer(offer);
        if (otherUser != null) {
            if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                App.getMyMapFragment().getUserInfoPanel().fillUserInfoPanelDataWithUser(otherUser);
            }
        }

        // Removal comes last, after the lift actions and UI updates. It also records the id as
        // closed in this session and the offeree as requested, which stops the server copy from
        // being added again.
        removeOfferFromMyOffersList(offer.getId());
    }

    /**
     * Used when the app user is a passenger: fetches offers where the app user is the offerer. The
     * sync indicator is set to 2 on failure and 1 on success.
     */
    private void syncMySentOffersWithDb() {
        mOfferRestApi.getOffersWithOffererId(App.getUserService().getAppUserId().intValue(), true, new Callback<List<Offer>>() {

            // A failure leaves the local offers untouched; the next scheduled sync tries again.
            @Override
            public void failure(RetrofitError error) {
                L.e(LOG_TAG, "OfferService::syncMySentOffersWithDb error: " + error);
                App.setOffersSyncIndicator(2);

                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Offers sync ERROR",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success(List<Offer> offerList, Response response) {
                App.setOffersSyncIndicator(1);

                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Offers synced",
                            Toast.LENGTH_SHORT).show();
                }

                // going back to standard sync frequency when there are no open offers anymore
                if (!isAnyOfferOpen() && !App.getMainLooperHandler().isThereWereNoOpenOffersBefore()) {
                    L.i(LOG_TAG, "devtest::OfferService::syncMyOffersWithDb::setting back standard sync (slower)");
                    App.getMainLooperHandler().setThereWereNoOpenOffersBefore(true);
                    App.setUserSyncStandardPeriod();
                    App.setOfferSyncStandardPeriod();
                }

                if (offerList != null && offerList.size() > 0) {
                    for (Offer offer : offerList) {

                        L.v(LOG_TAG, "syncMySentOffersWithDb, synced offer(" + offer.getId() + ") with " + offer.getStatusName());

                        // Every synced offer has its creation time rebased on the local clock; an
                        // offer older than its expiration window keeps its server value.
                        Integer createdAtDateInMillisAdjustment = getOfferExpirationCounterAdjustment(offer, response);
                        if (createdAtDateInMillisAdjustment != null) {
                            offer.setCreatedAtDateInMillis(System.currentTimeMillis() + createdAtDateInMillisAdjustment);
                        }

                        // An offer closed by the helper is not stored, so it is never processed
                        // afterwards.
                        if (!closeIfOfferIsAlreadyProcessedAndToClose(offer)) {
                            addSyncedOfferToMyOffersList(offer);
                        }
                    }

                    // Processing runs once after the whole batch is stored, so each lift sees
                    // every synced offer.
                    processMyLifts();
                } else {
                    // An empty server answer with local offers left over resets the cycle only
                    // when some local offer is still unrated by the app user; otherwise the offers
                    // stay in memory.
                    if (!isMyOffersListEmpty()) {
                        if (isAnyOfferNotRatedByMe()) {
                            // anomaly here - nothing has been synced but there are open offers in memory
                            L.e(LOG_TAG, "syncMySentOffersWithDb, potential ERROR.Nothing has been synced but there are open offers in memory");
                            // dismiss all opened dialogs and close all opened offers
                            resetOfferingCycleState();
                        } else {
                            String info = "there is still offer that wasn not closed because it wasn't rated by other user";
                            L.w(info);

                            if (Settings.isShowDebugOffersSpecialEvents()) {
                                Toast.makeText(App.getAppContext(), info, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                // This path only clears the flag; the faster sync periods are set only on the
                // received-offers path.
                if (isAnyOfferOpen()) {
                    if (App.getMainLooperHandler().isThereWereNoOpenOffersBefore()) {
                        App.getMainLooperHandler().setThereWereNoOpenOffersBefore(false);
                    }
                }
            }
        });
    }

    /**
     * getMyOffersListIds returns null for an empty list, so callers check isMyOffersListEmpty
     * before calling this.
     */
    private boolean isAnyOfferNotRatedByMe() {
        boolean result = false;
        List<Integer> offersIdsList = getMyOffersListIds();
        for (Integer offerId : offersIdsList) {
            Offer offer = getOfferWithId(offerId);
            if (!offer.isAlreadyRatedByMe()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Used when the app user is a driver: fetches offers where the app user is the offeree, with
     * the same indicator and period handling as the sent-offers sync.
     */
    private void syncMyReceivedOffersWithDb() {

        mOfferRestApi.getOffersWithOffereeId(App.getUserService().getAppUserId().intValue(), true, new Callback<List<Offer>>() {

            @Override
            public void failure(RetrofitError error) {
                App.setOffersSyncIndicator(2);
                L.e(LOG_TAG, "OfferService::syncMyReceivedOffersWithDb error: " + error);
                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Offers sync ERROR",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success(List<Offer> offerList, Response response) {
                App.setOffersSyncIndicator(1);

                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Offers synced",
                            Toast.LENGTH_SHORT).show();
                }

                L.i(LOG_TAG, "devtest::isAnyOfferOpen()=" + isAnyOfferOpen() + "; App.getMainLooperHandler().isThereWereNoOpenOffersBefore()=" + App.getMainLooperHandler().isThereWereNoOpenOffersBefore());

                // checking if there is open offer to set or cancel higher offers sync frequency
                if (!isAnyOfferOpen() && !App.getMainLooperHandler().isThereWereNoOpenOffersBefore()) {
                    L.i(LOG_TAG, "devtest::OfferService::syncMyOffersWithDb::setting back standard sync (slower)");
                    App.getMainLooperHandler().setThereWereNoOpenOffersBefore(true);
                    App.setUserSyncStandardPeriod();
                    App.setOfferSyncStandardPeriod();
                }

                if (offerList != null && offerList.size() != 0) {

                    for (Offer offer : offerList) {

                        L.v(LOG_TAG, "syncMyReceivedOffersWithDb, synced offer(" + offer.getId() + ") with " + offer.getStatusName());

                        // An offer is processed further only if the helper did not close it on
                        // arrival.
                        if (!closeIfOfferIsAlreadyProcessedAndToClose(offer)) {
                            addSyncedOfferToMyOffersList(offer);

                            boolean dontHaveTheDataOfThePassengerFromTheLiftRequest = true;

                            // check if the passenger who sent the lift request is known
                            User passenger = App.getUserService().getUserWithId(offer.getOffererId());
                            // The passenger counts as known only when online, present in the user
                            // service and holding the minimal passenger data. The creation time is
                            // rebased only in that case.
                            if (App.getUserService().isUserOnline(offer.getOffererId()) &&
                                    passenger != null &&
                                    passenger.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_ACT_AS_PASSENGER)) {
                                dontHaveTheDataOfThePassengerFromTheLiftRequest = false;

                                Integer createdAtDateInMillisAdjustment = getOfferExpirationCounterAdjustment(offer, response);
                                if (createdAtDateInMillisAdjustment != null) {
                                    L.d(LOG_TAG, "devtest::adjusting createdAtDateInMillisAdjustment=" + createdAtDateInMillisAdjustment);
                                    offer.setCreatedAtDateInMillis(System.currentTimeMillis() + createdAtDateInMillisAdjustment);
                                }
                            } else {
                                L.w(LOG_TAG, "devtest::offer.getOffererId()=" + offer.getOffererId());
                                L.w(LOG_TAG, "devtest::App.getUserService().isUserOnline(offer.getOffererId())=" + App.getUserService().isUserOnline(offer.getOffererId().intValue()));
                                if (passenger == null) {
                                    L.w(LOG_TAG, "devtest::passenger=null");
                                } else {
                                    L.w(LOG_TAG, "devtest::passenger=" + passenger.toString());
                                }
                            }

                            if (dontHaveTheDataOfThePassengerFromTheLiftRequest) {
                                L.d(LOG_TAG, "devtest::syncMyReceivedOffersWithDb:: don't have the data of the passenger from the lift request ->  rescheduling if possible");
                                // With an unknown passenger the user sync is rescheduled at once
                                // and the callback returns. Later offers in the batch,
                                // processMyLifts and the period switch are all skipped until a
                                // later sync finds the passenger's data.
                                App.rescheduleNextUserSync(0);
                                return;
                            }
                        }
                    }

                    processMyLifts();

                    // The first sync that finds an open offer switches both user and offer syncing
                    // to the open-offer periods; the flag stops this from repeating.
                    if (isAnyOfferOpen()) {
                        if (App.getMainLooperHandler().isThereWereNoOpenOffersBefore()) {
                            L.i(LOG_TAG, "devtest::OfferService::syncMyOffersWithDb::setting sync for open offer (faster)");
                            App.getMainLooperHandler().setThereWereNoOpenOffersBefore(false);
                            App.setUserSyncWhenOpenOfferPeriod();
                            App.setOfferSyncWhenOpenOfferPeriod();
                        }
                    }
                } else {
                    if (!isMyOffersListEmpty()) {
                        if (isAnyOfferNotRatedByMe()) {
                            // anomaly here - nothing has been synced but there are open offers in memory
                            L.e(LOG_TAG, "syncMyReceivedOffersWithDb, potential ERROR.Nothing has been synced but there are open offers in memory");
                            // dismiss all opened dialogs and close all opened offers
                            resetOfferingCycleState();
                        } else {
                            String info = "there is still offer that wasn not closed because it wasn't rated by other user";
                            L.w(info);

                            if (Settings.isShowDebugOffersSpecialEvents()) {
                                Toast.makeText(App.getAppContext(), info, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes createdAt minus the server's response time, which is the offer's age as a negative
     * number of milliseconds. The result is null when that age exceeds expirationCounter seconds
     * or a time is missing. With a response time of 100000, a creation time of 70000 and a counter
     * of 60, the age is 30000, not above 60000, so -30000 is returned and callers set createdAt to
     * now - 30000. With a counter of 20 the result is null.
     */
    public Integer getOfferExpirationCounterAdjustment(Offer offer, Response response) {

        Integer adjustment = null;

        Date responseDate = HttpUtils.getResponseDateTimeFromHeader(response);
        Long responseDateInMillis = responseDate.getTime();

        if (responseDateInMillis != null && offer.getCreatedAtDateInMillis() != null) {
            // The age is cast to int, which keeps milliseconds only for ages within the int range.
            final int expirationCounterAdjustment = (int) -(responseDateInMillis - offer.getCreatedAtDateInMillis());
            if (-expirationCounterAdjustment > offer.getExpirationCounter() * 1000) {
                L.d(LOG_TAG, "expirationCounterAdjustment=" + expirationCounterAdjustment +
                        "; responseDateInMillis=" + responseDateInMillis +
                        "; offer.getCreatedAtDateInMillis()=" + offer.getCreatedAtDateInMillis() +
                        "; offer.getExpirationCounter()=" + offer.getExpirationCounter());

                // the time passed since creation is longer than offer expiration time
                return null;
            } else {
                adjustment = expirationCounterAdjustment;
            }
        } else {
            L.w(LOG_TAG, "responseDateInMillis=" + responseDateInMillis + "; offer.getCreatedAtDateInMillis()=" + offer.getCreatedAtDateInMillis());
        }
        return adjustment;
    }

    /**
     * Same computation under another name; it delegates unchanged.
     */
    public Integer getOfferCreatedAtDateInMillisAdjustment(Offer offer, Response response) {
        return getOfferExpirationCounterAdjustment(offer, response);
    }

    /**
     * Records the sync start time, closes open offers once the connection has been lost for longer
     * than the configured limit, and then runs the fetch that matches the app user's role. Any
     * role other than passenger or driver aborts the sync.
     */
    public void syncMyOffersWithDb() {

        L.d(LOG_TAG, "devtest::syncMyOffersWithDb");

        mLastSyncTime = System.currentTimeMillis();

        Integer timeElapsedSinceConnectionHasBeenLost = App.getNetworkStateHandler().getTimeElapsedSinceConnectionHasBeenLost();
        L.d(LOG_TAG, "time elapsed since connection has been lost = " + timeElapsedSinceConnectionHasBeenLost);
        if (timeElapsedSinceConnectionHasBeenLost != null &&
                timeElapsedSinceConnectionHasBeenLost > Settings.getTimeToCloseOfferAfterInternetProblemOccurs()) {
            List<Offer> openedOffers = getOpenOffers();
            if (openedOffers != null) {
                // Each close is posted to the UI thread and runs after this method returns, so the
                // role-based sync below still sees the offers as open. The close is skipped when
                // there is no map activity, while the dialog and bringing the app to the front
                // happen for every offer.
                for (final Offer offer : openedOffers) {

                    if (App.getMapActivity() != null) {
                        App.getMapActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                L.w("my internet connection has been gone for too long. Closing offer...");
                                closeOffer(offer);
                            }
                        });
                    }

                    DialogBuilder.showAlertDialog(2, "appUserGoneOfflineDlg",
                            "Przerwano zamówienie",
                            "Zamówienie zostało przerwane gdyż straciłeś dostęp do Internetu!!!",
                            App.getCurrentActivityContext());

                    App.bringAppToFront();
                }
            }
        }

        // get role from userService
        switch (App.getUserService().getAppUser().getRole()) {
            case User.ROLE_PASSENGER:
                syncMySentOffersWithDb();
                break;
            case User.ROLE_DRIVER:
                syncMyReceivedOffersWithDb();
                break;
            default:
                L.e(LOG_TAG, "OfferService::syncMyOffersWithDb, unknown user's role!!Sync aborted!!");
                break;
        }
    }

    /**
     * Returns null when no status has been recorded for the offer.
     */
    public Integer getOfferLastStatusProcessed(int offerId) {
        return mMyOffersProcessedStatusesList.get(offerId);
    }

    /**
     * Does nothing for an id that is not in the offers list. Otherwise it records the offer's
     * current status and persists.
     */
    public void setOfferAsProcessedAtCurrentStatus(int offerId) {
        Offer offer = getOfferWithId(offerId);
        if (offer != null) {
            if (mMyOffersProcessedStatusesList == null) {
                mMyOffersProcessedStatusesList = new ParcelableSparseIntArray();
            }
            mMyOffersProcessedStatusesList.put(offerId, offer.getStatus());
            L.d(LOG_TAG, "setOfferAsProcessedAtCurrentStatus:: offerId=" + offerId + " is processed at status= " + offer.getStatusName());
            serialize();
        }
    }

    private ActionCountDownTimer getCountDownTimerForOffer(int offerId) {
        return mMyOffersCountDownTimersList.get(offerId);
    }

    /**
     * Cancels the timer but leaves it in the map; a later setCountDownTimerForOffer replaces it.
     */
    public void cancelCountDownTimerForOffer(int offerId) {
        ActionCountDownTimer timer = getCountDownTimerForOffer(offerId);
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setCountDownTimerForOffer(int offerId, ActionCountDownTimer timer) {
        mMyOffersCountDownTimersList.put(offerId, timer);
    }

    /**
     * Returns true only when a status is recorded and equals the in-memory offer's current status.
     * Once a sync brings a new status the result turns false, so the new status's action runs.
     */
    public boolean isOfferProcessedAtCurrentStatus(int offerId) {
        Integer offerProcessedStatus = mMyOffersProcessedStatusesList.get(offerId);
        Offer offer = getOfferWithId(offerId);
        return offerProcessedStatus != null && offer != null && offerProcessedStatus.equals(offer.getStatus());
    }

    public int getLastStatusProcessedForOffer(Offer offer) {
        return mMyOffersProcessedStatusesList.get(offer.getId());
    }

    public ArrayList<Integer> getMyClosedInThisSessionOffersList() {
        return mMyClosedInThisSessionOfferIdList;
    }

    public ArrayList<Integer> getDriverIdRequestedInThisSessionList() {
        return mDriverIdRequestedInThisSessionList;
    }

    /**
     * removeAll with a singleton removes every occurrence of the id, not only the first. Success
     * is persisted; an id that is not present is only logged.
     */
    public void removeDriverFromRequestedInThisSessionList(int driverId) {

        for (Integer i : mDriverIdRequestedInThisSessionList) {
            L.i(LOG_TAG, "devtest::mDriverIdRequestedInThisSessionList->next=" + i);
        }

        if (mDriverIdRequestedInThisSessionList.contains(driverId)) {
            if (mDriverIdRequestedInThisSessionList.removeAll(Collections.singleton(driverId))) {
                if (isDriverRequestedInThisSession(driverId)) {
                    L.e(LOG_TAG, "devtest::driver with id=" + driverId + " still exists!!!");
                }

                serialize();
            } else {
                L.e(LOG_TAG, "devtest::removing driver with id=" + driverId + " from RequestedInThisSession FAILED for some reason");
            }
        } else {
            L.e(LOG_TAG, "OfferService::removeDriverFromRequestedInThisSessionList removing driverId(" + driverId + ")" + " ERROR - driver is not on List!!");
        }
    }

    /**
     * Returns the live array, not a copy; processMyLifts copies its keys before iterating because
     * entries can be removed during processing.
     */
    public SparseArray<Offer> getMyOffersList() {
        return mMyOffersList;
    }

    public boolean isMyOffersListEmpty() {
        return mMyOffersList == null || mMyOffersList.size() == 0;
    }

    /**
     * Returns null, not an empty list, when there are no offers; ids come out in ascending order.
     */
    public List<Integer> getMyOffersListIds() {
        List<Integer> offersIdsList = null;

        if (!isMyOffersListEmpty()) {
            offersIdsList = new ArrayList<>();
            for (int offerNo = 0; offerNo < mMyOffersList.size(); offerNo++) {
                Integer offerId = mMyOffersList.keyAt(offerNo);
                offersIdsList.add(offerId);
            }
        }

        return offersIdsList;
    }

    /**
     * Like getMyOffersListIds, returns null for an empty offers list and otherwise the ids of open
     * offers in ascending order.
     */
    public List<Integer> getOpenOffersIds() {
        List<Integer> openOffersIds = null;
        if (!isMyOffersListEmpty()) {
            openOffersIds = new ArrayList<>();
            for (Integer offerId : getMyOffersListIds()) {
                if (mMyOffersList.get(offerId).isOpen()) {
                    openOffersIds.add(offerId);
                }
            }
        }

        return openOffersIds;
    }

    /**
     * Returns null for an empty offers list, otherwise the open offers in ascending id order.
     */
    public List<Offer> getOpenOffers() {
        List<Offer> openOffers = null;
        if (!isMyOffersListEmpty()) {
            openOffers = new ArrayList<>();
            for (Integer offerId : getOpenOffersIds()) {
                openOffers.add(mMyOffersList.get(offerId));
            }
        }

        return openOffers;
    }

    /**
     * Wraps the null-on-empty results of the list helpers into a plain boolean.
     */
    public boolean isAnyOfferOpen() {
        boolean result = false;
        if (!isMyOffersListEmpty()) {
            List<Integer> openOffersIdsList = getOpenOffersIds();
            if (openOffersIdsList != null && !openOffersIdsList.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true as soon as one open offer has a status other than 14.
     */
    public boolean isAnyOfferOpenThatHasNotBeenRatedYet() {
        if (isMyOffersListEmpty()) {
            return false;
        } else {
            List<Integer> openedOffersIds = getOpenOffersIds();
            if (openedOffersIds != null && !openedOffersIds.isEmpty()) {
                for (int offerId : openedOffersIds) {
                    if (mMyOffersList.get(offerId).getStatus().intValue() != 14) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    private Offer getMyOfferWithId(int offerId) {
        return mMyOffersList.get(offerId);
    }

    /**
     * Duplicates are refused and logged, so each driver id appears at most once when added through
     * here.
     */
    private void addDriverIdToRequestedInThisSessionList(int driverId) {
        if (!mDriverIdRequestedInThisSessionList.contains(driverId)) {
            mDriverIdRequestedInThisSessionList.add(driverId);
            serialize();
        } else {
            L.w("can't add driverId=" + driverId + " to mDriverIdRequestedInThisSessionList. This driver's id already exists on list!!");
        }
    }

    /**
     * Duplicates are refused and logged; each new id is persisted at once.
     */
    private void addOfferIdToClosedInThisSessionList(int offerId) {
        if (!mMyClosedInThisSessionOfferIdList.contains(offerId)) {
            mMyClosedInThisSessionOfferIdList.add(offerId);
            serialize();
        } else {
            L.w("can't add offerId=" + offerId + " to mMyClosedInThisSessionOfferIdList. This offer's id already exists on list!!");
        }
    }

    /**
     * This method removes offer from my offersList, marks it as closed in this session
     * and marks its offeree as requested in this session
     *
     * @param offerId id of offer that is being removed from list
     */
    public void removeOfferFromMyOffersList(int offerId) {

        L.d(LOG_TAG, "OfferService::removeOfferFromMyOffersList removing offerId(" + offerId + ")");

        addOfferIdToClosedInThisSessionList(offerId);

        Offer offer = getMyOfferWithId(offerId);
        if (offer != null) {
            addDriverIdToRequestedInThisSessionList(offer.getOffereeId());
            mMyOffersList.remove(offerId);
            serialize();
            L.d(LOG_TAG, "removeOfferFromMyOffersList, removing offerId(" + offerId + ")");
        } else {
            L.e(LOG_TAG, "removeOfferFromMyOffersList, removing offerId(" + offerId + ")" + " ERROR - offer is not on myOffersList!!");
        }
    }

    /**
     * This method adds offer to my list of all offers, but first it checks if offer is
     * open and has not been closed in this session
     *
     * @param offer that is being checked and added
     */
    private void addSyncedOfferToMyOffersList(Offer offer) {
        // Logs whether the offer was stored; the decision itself is made in
        // addOfferToMyOffersList.
        if (addOfferToMyOffersList(offer)) {
            L.d("new offer has been synced and added to offersList");
        } else {
            L.v("no new offer has been synced");
        }
    }

    /**
     * Stores an offer only when it is open and its id was not closed in this session. put replaces
     * any entry with the same id, so each sync refreshes the stored offer and its status. Every
     * accepted offer is persisted at once.
     */
    private boolean addOfferToMyOffersList(Offer offer) {
        boolean result;
        // adding only if this is new offer
        if (offer.isOpen() && !isOfferClosedInThisSession(offer.getId())) {

            // init offersList if necessary
            if (mMyOffersList == null) {
                L.e(LOG_TAG, "mMyOffersList == null!? creating new one...");
                mMyOffersList = new SparseArray<>();
            }
            mMyOffersList.put(offer.getId(), offer);
            serialize();

            L.d(LOG_TAG, "addSyncedOfferToMyOffersList, adding LiftId=" + offer.getId());

            result = true;
        } else {
            L.d(LOG_TAG, "addSyncedOfferToMyOffersList, NOT adding LiftId=" + offer.getId() + " with status=" + offer.getStatusName());
            result = false;
        }
        return result;
    }

    /**
     * Logs each open offer's status and, in debug mode, shows it as a toast.
     */
    public void logOpenedOffers() {
        L.d(LOG_TAG, "logOpenedOffers:");
        if (isAnyOfferOpen()) {
            for (Offer offer : getOpenOffers()) {
                L.d(LOG_TAG, "logOpenedOffers:: openedOffer(" + offer.getId() + ") status(" + offer.getStatus() + ") = " + offer.getStatusName());
                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Offer(" + offer.getId() + ") synced, status("
                            + offer.getStatusName() + ")",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            return;
        }
    }

    /**
     * This method processes all offers from my offersList one by one.
     */
    public void processMyLifts() {
        // Offer ids are copied first because processLift can close offers and remove them from the
        // array mid-loop. Ids already removed are then skipped by the null check.
        SparseArray<Offer> offerList = getMyOffersList();

        if (offerList == null) {
            L.d(LOG_TAG, "processMyLifts:: no offers to process");
            return;
        }

        L.d(LOG_TAG, "processMyLifts:: offersToProcess count=" + offerList.size());
        int[] offerIds = new int[offerList.size()];
        for (int offerNo = 0; offerNo < offerList.size(); offerNo++) {
            offerIds[offerNo] = offerList.keyAt(offerNo);
        }
        for (int offerId : offerIds) {
            Offer offer = getOfferWithId(offerId);
            if (offer != null) {
                processLift(offer);
            }
        }
    }

    /**
     * Returns true when some stored offer from this user has status 1, otherwise false; the offers
     * list must not be null.
     */
    public boolean isUserLiftRequestToMeActive(int userId) {
        boolean result = true;
        SparseArray<Offer> offerList = getMyOffersList();
        for (int offerNo = 0; offerNo < offerList.size(); offerNo++) {
            Offer offer = offerList.valueAt(offerNo);
            if (offer.getOffererId().intValue() == userId && offer.getStatus().intValue() == 1) {
                return result;
            }
        }
        result = false;
        return result;
    }

    /**
     * "Recent" means the open offer with the highest id, because the open offers come back in
     * ascending id order. Returns null when none is open.
     */
    public Offer getRecentlyOpenedOffer() {
        List<Offer> offersList = getOpenOffers();

        if (offersList == null || offersList.isEmpty()) {
            return null;
        }

        return offersList.get(offersList.size() - 1);
    }

    /**
     * Resets only in-memory state. Persisted prefs, the pickup LUT snapshot and the last sync time
     * are left alone, so the old state returns if deserialize runs again.
     */
    public void resetServiceData() {
        mLiftCycleMode = LIFT_CYCLE_MODE_INITIAL;
        mMyOffersList = new SparseArray<>();
        mMyOffersProcessedStatusesList = new ParcelableSparseIntArray();
        mMyOffersCountDownTimersList = new SparseArray<>();
        mMyClosedInThisSessionOfferIdList = new ArrayList<>();
        mDriverIdRequestedInThisSessionList = new ArrayList<>();
        mLocationsGatheredDuringLiftMap = new HashMap<>();
    }

    /**
     * Runs 4000 ms later on the main looper and retries every 2000 ms until the marker manager and
     * map service exist. Only PICKUP mode restores anything: it finds the counterpart of the
     * recent offer and recenters the map on that user. When the counterpart has a position,
     * syncing and markers are limited to the two users.
     */
    public void restoreAppStateDuringOfferIfNecessary() {

        L.d(LOG_TAG, "devtest");

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                if (App.getMarkerManager() == null || App.getMapService() == null) {
                    L.w(LOG_TAG, "App.getMarkerManager() == null || App.getMapService() == null -> rescheduling UI restoring 2000ms");
                    new Handler(Looper.getMainLooper()).postDelayed(this, 2000);
                    return;
                }

                if (App.getOfferService().getLiftCycleMode() == OfferService.LIFT_CYCLE_MODE_PICKUP) {
                    L.d(LOG_TAG, "devtest::OfferService.LIFT_CYCLE_MODE_PICKUP");

                    Offer offer = App.getOfferService().getRecentlyOpenedOffer();
                    if (offer == null) {
                        L.w(LOG_TAG, "devtest::offer == null");
                        return;
                    }

                    User appUser = App.getUserService().getAppUser();
                    if (appUser.getRole() == null) {
                        L.w(LOG_TAG, "devtest::appUser.getRole() == null");
                        return;
                    }

                    User otherUser;
                    // With role 1 the counterpart is the offeree and must be able to act as a
                    // driver; with role 2 it is the offerer and must be able to act as a
                    // passenger. Any other role stops the restore.
                    if (appUser.getRole().intValue() == 1) {
                        otherUser = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());
                        if (otherUser == null || !otherUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_ACT_AS_DRIVER)) {
                            L.w(LOG_TAG, "devtest::driver == null || !driver.hasMinimalSetOfDataTo(UserAbilityType.ABLE_TO_ACT_AS_DRIVER)");
                            return;
                        }
                    } else if (appUser.getRole().intValue() == 2) {
                        otherUser = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
                        if (otherUser == null || !otherUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_ACT_AS_PASSENGER)) {
                            L.w(LOG_TAG, "devtest::passenger == null || !passenger.hasMinimalSetOfDataTo(UserAbilityType.ABLE_TO_ACT_AS_PASSENGER)");
                            return;
                        }
                    } else {
                        L.e(LOG_TAG, "devtest::Wrong appUser role=" + appUser.getRole());
                        return;
                    }


                    // The passenger's waving marker is restored for every status except 13,
                    // without the expiration bubble.
                    if (offer.getStatus().intValue() != 13) {
                        L.d(LOG_TAG, "offer.getStatus() != devtest::Offer.STATUS_LIFT_IN_PROGRESS");
                        App.getOfferService().setPassengerWavingForPickup(offer, true, false);
                    }

                    App.getMapService().centerMapOnUserAndShowBasicInfo(otherUser);
                    if (otherUser.getLatLng() != null) {
                        App.getUserService().setUsersSyncFilter(Arrays.asList(otherUser.getId()));
                        App.getMarkerManager().showOnlyMarkersOfUsersFromList(Arrays.asList(otherUser.getId(), App.getUserService().getAppUserId()));
                        if (App.getMyMapFragment() != null && App.getMyMapFragment().getUserInfoPanel() != null) {
                            App.getMyMapFragment().getUserInfoPanel().setPickupInProgressMode();
                        }
                    }
                } else if (App.getOfferService().getLiftCycleMode() == OfferService.LIFT_CYCLE_MODE_INITIAL) {
                    L.d(LOG_TAG, "devtest::OfferService.LIFT_CYCLE_MODE_INITIAL");
                } else if (App.getOfferService().getLiftCycleMode() == OfferService.LIFT_CYCLE_MODE_NONE) {
                    L.d(LOG_TAG, "devtest::OfferService.LIFT_CYCLE_MODE_NONE");
                }
            }
        }, 4000);
    }

    /**
     * Writes the list as JSON, or removes the key when the list is empty so a stale list is not
     * restored later.
     */
    public void serializeMyOffersList() {
        L.v("serializing...");
        if (!isMyOffersListEmpty()) {
            String jsonMyOffersList = SerializeUtils.sparseArrayToJson(mMyOffersList);
            App.getUserPrefs().storeString(SERIALIZE_KEY_MY_OFFERS_LIST, jsonMyOffersList);
        } else {
            clearSerializedMyOffersList();
        }
    }

    /**
     * A stored value replaces the whole in-memory list through setMyOffersList; when nothing is
     * stored, the current list is kept.
     */
    public void deserializeMyOffersList() {
        L.v("deserializing...");
        String jsonMyOffersList = App.getUserPrefs().restoreString(SERIALIZE_KEY_MY_OFFERS_LIST);
        if (jsonMyOffersList != null) {
            L.d("deserializing my offers list...");
            SparseArray<Offer> offersList = Offer.jsonToSparseArray(jsonMyOffersList);
            setMyOffersList(offersList);
            L.d("data was deserialized");
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedMyOffersList() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_MY_OFFERS_LIST);
    }

    /**
     * Stores the highest-id open offer's toString text, or clears the key when no offer is open.
     */
    public void serializeRecentlyOpenedOffer() {
        L.v("serializing...");
        Offer recentlyOpenedOffer = getRecentlyOpenedOffer();
        if (recentlyOpenedOffer != null) {
            App.getUserPrefs().storeString(SERIALIZE_KEY_RECENTLY_OPENED_OFFER, recentlyOpenedOffer.toString());
        } else {
            clearSerializedRecentlyOpenedOffer();
        }
    }

    /**
     * The restored offer goes through the same open and closed-in-session filter as synced offers,
     * but it is returned even when the filter rejects it.
     */
    public Offer deserializeRecentlyOpenedOffer() {
        L.v("deserializing...");
        String recentlyOpenedOfferJson = App.getUserPrefs().restoreString(SERIALIZE_KEY_RECENTLY_OPENED_OFFER);
        if (recentlyOpenedOfferJson != null) {
            L.d("deserializing recently opened offer...");
            Offer offer = Offer.createFromJson(recentlyOpenedOfferJson);
            if (offer != null) {
                addSyncedOfferToMyOffersList(offer);
                L.d("data was deserialized");
                return offer;
            }
            L.d("no data to deserialize");
        }
        return null;
    }

    public void clearSerializedRecentlyOpenedOffer() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_RECENTLY_OPENED_OFFER);
    }

    /**
     * Writes the closed-offer ids as JSON, or removes the key when the list is empty.
     */
    public void serializeClosedInThisSessionOfferIdList() {
        L.v("serializing...");
        if (!mMyClosedInThisSessionOfferIdList.isEmpty()) {
            String closedInThisSessionOfferIdListJson = SerializeUtils.arrayListToJson(mMyClosedInThisSessionOfferIdList);
            L.v("closedInThisSessionOfferIdListJson = " + closedInThisSessionOfferIdListJson);
            App.getUserPrefs().storeString(SERIALIZE_KEY_MY_CLOSED_IN_THIS_SESSION_OFFER_ID_LIST, closedInThisSessionOfferIdListJson);
        } else {
            clearSerializedClosedInThisSessionOfferIdList();
        }
    }

    /**
     * Replaces the in-memory list only when the stored JSON parses into a non-null list.
     */
    public void deserializeClosedInThisSessionOfferIdList() {
        L.v("deserializing...");
        String closedInThisSessionOfferIdListJson = App.getUserPrefs().restoreString(SERIALIZE_KEY_MY_CLOSED_IN_THIS_SESSION_OFFER_ID_LIST);
        if (closedInThisSessionOfferIdListJson != null) {
            ArrayList<Integer> closedInThisSessionOfferIdList = SerializeUtils.jsonToArrayList(closedInThisSessionOfferIdListJson, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (closedInThisSessionOfferIdList != null) {
                mMyClosedInThisSessionOfferIdList = closedInThisSessionOfferIdList;
                L.d("data was deserialized");
            }
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedClosedInThisSessionOfferIdList() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_MY_CLOSED_IN_THIS_SESSION_OFFER_ID_LIST);
    }

    /**
     * Same pattern as the closed-offers list: JSON when the list has ids, key removed when it is
     * empty.
     */
    public void serializeDriverIdRequestedInThisSessionList() {
        L.v("serializing...");
        if (!mDriverIdRequestedInThisSessionList.isEmpty()) {
            String driverIdRequestedInThisSessionListJson = SerializeUtils.arrayListToJson(mDriverIdRequestedInThisSessionList);
            L.v("driverIdRequestedInThisSessionListJson = " + driverIdRequestedInThisSessionListJson);
            App.getUserPrefs().storeString(SERIALIZE_KEY_DRIVER_ID_REQUESTED_IN_THIS_SESSION_LIST, driverIdRequestedInThisSessionListJson);
        } else {
            clearSerializedDriverIdRequestedInThisSessionList();
        }
    }

    public void deserializeDriverIdRequestedInThisSessionList() {
        L.v("deserializing...");
        String driverIdRequestedInThisSessionListJson = App.getUserPrefs().restoreString(SERIALIZE_KEY_DRIVER_ID_REQUESTED_IN_THIS_SESSION_LIST);
        if (driverIdRequestedInThisSessionListJson != null) {
            ArrayList<Integer> driverIdRequestedInThisSessionList = SerializeUtils.jsonToArrayList(driverIdRequestedInThisSessionListJson, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (driverIdRequestedInThisSessionList != null) {
                mDriverIdRequestedInThisSessionList = driverIdRequestedInThisSessionList;
                L.d("data was deserialized");
            }
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedDriverIdRequestedInThisSessionList() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_DRIVER_ID_REQUESTED_IN_THIS_SESSION_LIST);
    }

    /**
     * Only the gathered fixes of the recently opened offer are written. The key is removed when no
     * offer is open or the map is empty.
     */
    public void serializeLocationsGatheredDuringLiftMap() {
        L.v("serializing...");
        Offer recentlyOpenedOffer = getRecentlyOpenedOffer();

        // only locations of the recently opened offer are stored
        if (recentlyOpenedOffer != null) {
            if (mLocationsGatheredDuringLiftMap != null && !mLocationsGatheredDuringLiftMap.isEmpty()) {
                ArrayList<Location> locationsGatheredDuringLiftListForRecentOffer = mLocationsGatheredDuringLiftMap.get(recentlyOpenedOffer.getId());
                String locationsGatheredDuringLiftListForRecentOfferJson = SerializeUtils.arrayListToJson(locationsGatheredDuringLiftListForRecentOffer);
                L.v(LOG_TAG, "locationsGatheredDuringLiftListForRecentOfferJson = " + locationsGatheredDuringLiftListForRecentOfferJson);
                App.getUserPrefs().storeString(SERIALIZE_KEY_LOCATIONS_GATHERED_DURING_LIFT_MAP, locationsGatheredDuringLiftListForRecentOfferJson);
            } else {
                L.d(LOG_TAG, "mLocationsGatheredDuringLiftMap is empty, clearing key from prefs..");
                clearSerializedLocationsGatheredDuringLiftMap();
            }
        } else {
            clearSerializedLocationsGatheredDuringLiftMap();
        }
    }

    /**
     * Puts the stored fixes under the id of the current recent open offer; with no open offer the
     * stored key is deleted instead.
     */
    public void deserializeLocationsGatheredDuringLiftMap() {
        L.v("deserializing...");
        // the recently opened offer must already have been restored with my offers list
        Offer recentlyOpenedOffer = getRecentlyOpenedOffer();
        if (recentlyOpenedOffer == null) {
            L.e(LOG_TAG, "can't deserialize LocationsGatheredDuringLiftMap - there is no recenlty opened offer!!");
            clearSerializedLocationsGatheredDuringLiftMap();
            return;
        }

        String locationsGatheredDuringLiftListForRecentOfferJson = App.getUserPrefs().restoreString(SERIALIZE_KEY_LOCATIONS_GATHERED_DURING_LIFT_MAP);
        L.v(LOG_TAG, "locationsGatheredDuringLiftListForRecentOfferJson = " + locationsGatheredDuringLiftListForRecentOfferJson);
        if (locationsGatheredDuringLiftListForRecentOfferJson != null) {
            ArrayList<Location> locationsGatheredDuringLiftListForRecentOffer =
                    SerializeUtils.jsonToArrayList(locationsGatheredDuringLiftListForRecentOfferJson,
                            new TypeToken<ArrayList<Location>>() {
                            }.getType());
            if (locationsGatheredDuringLiftListForRecentOffer != null) {
                if (mLocationsGatheredDuringLiftMap == null) {
                    mLocationsGatheredDuringLiftMap = new HashMap<>();
                }
                L.d("deserializing locations gathered during recent lift...");
                mLocationsGatheredDuringLiftMap.put(recentlyOpenedOffer.getId(), locationsGatheredDuringLiftListForRecentOffer);
                L.d("data was deserialized");
            }
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedLocationsGatheredDuringLiftMap() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_LOCATIONS_GATHERED_DURING_LIFT_MAP);
    }

    /**
     * Writes only the recent offer's last processed status. The key is removed when no offer is
     * open or the map is empty.
     */
    public void serializeMyOffersProcessedStatusesList() {
        L.v("serializing...");
        Offer recentlyOpenedOffer = getRecentlyOpenedOffer();
        if (recentlyOpenedOffer != null) {
            if (mMyOffersProcessedStatusesList != null && mMyOffersProcessedStatusesList.size() != 0) {
                Integer lastStatusProcessedForRecentOffer = getOfferLastStatusProcessed(recentlyOpenedOffer.getId());
                App.getUserPrefs().storeInt(SERIALIZE_KEY_LAST_STATUS_PROCESSED_FOR_RECENT_OFFER, lastStatusProcessedForRecentOffer);
            } else {
                L.d(LOG_TAG, "mLocationsGatheredDuringLiftMap id empty, clearing key from prefs..");
                clearSerializedMyOffersProcessedStatusesList();
            }
        } else {
            clearSerializedMyOffersProcessedStatusesList();
        }
    }

    /**
     * Marks the recent offer processed again only when the stored status equals its current
     * status. A status that changed while the app was down is left unprocessed, so its action
     * runs.
     */
    public void deserializeMyOffersProcessedStatusesList() {
        L.v("deserializing...");
        // the recently opened offer must already have been restored with my offers list
        Offer recentlyOpenedOffer = getRecentlyOpenedOffer();
        if (recentlyOpenedOffer == null) {
            L.e(LOG_TAG, "can't deserialize MyOffersProcessedStatusesList - there is no recenlty opened offer!!");
            clearSerializedMyOffersProcessedStatusesList();
            return;
        }

        Integer lastStatusProcessedForRecentOffer = App.getUserPrefs().restoreInteger(SERIALIZE_KEY_LAST_STATUS_PROCESSED_FOR_RECENT_OFFER);
        if (lastStatusProcessedForRecentOffer != null) {
            L.v("restored lastStatusProcessedForRecentOffer(" + recentlyOpenedOffer.getId() + ") = " + Offer.getStatusName(lastStatusProcessedForRecentOffer));

            if (recentlyOpenedOffer.getStatus().equals(lastStatusProcessedForRecentOffer)) {
                L.v("restored offer was processed at current status");
                setOfferAsProcessedAtCurrentStatus(recentlyOpenedOffer.getId());
                L.d("data was deserialized");
            } else {
                L.v("restored offer was NOT processed at current status");
            }
        } else {
            L.d("not data to deserialize");
        }
    }

    public void clearSerializedMyOffersProcessedStatusesList() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_LAST_STATUS_PROCESSED_FOR_RECENT_OFFER);
    }

    /**
     * Stores any mode except NONE, which removes the key.
     */
    public void serializeLiftCycleMode() {
        L.v("serializing...");
        if (mLiftCycleMode != OfferService.LIFT_CYCLE_MODE_NONE) {
            App.getUserPrefs().storeInt(SERIALIZE_KEY_LIFT_CYCLE_MODE, mLiftCycleMode);
        } else {
            clearSerializedLiftCycleMode();
        }
    }

    /**
     * A missing or NONE value leaves the current mode, INITIAL by default.
     */
    public void deserializeLiftCycleMode() {
        L.v("deserializing...");
        Integer liftCycleMode = App.getUserPrefs().restoreInteger(SERIALIZE_KEY_LIFT_CYCLE_MODE);
        if (liftCycleMode != null && liftCycleMode != OfferService.LIFT_CYCLE_MODE_NONE) {
            mLiftCycleMode = liftCycleMode;
            L.v("restored lift cycle mode: " + liftCycleMode);
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedLiftCycleMode() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_LIFT_CYCLE_MODE);
    }

    /**
     * Formats the pickup-start LUT snapshot with the app's shared formatter and stores it as a
     * string.
     */
    public void serializeUsersLutAtStartOfPickupInRecentOffer() {
        App.getUserPrefs().storeString(SERIALIZE_KEY_USERS_LUT_AT_START_OF_PICKUP_IN_RECENT_OFFER,
                App.sDateTimeFormatter.print(mUsersLutAtStartOfPickupInRecentOffer));
    }

    /**
     * Parses the stored string with the same formatter that wrote it; a missing key leaves the
     * snapshot untouched.
     */
    public void deserializeUsersLutAtStartOfPickupInRecentOffer() {
        String lut = App.getUserPrefs().restoreString(SERIALIZE_KEY_USERS_LUT_AT_START_OF_PICKUP_IN_RECENT_OFFER);
        if (lut != null) {
            L.d("deserialized recent offer's lut = " + lut);
            mUsersLutAtStartOfPickupInRecentOffer = App.sDateTimeFormatter.parseDateTime(lut);
        } else {
            L.d("no data to deserialize");
        }
    }

    public void clearSerializedUsersLutAtStartOfPickupInRecentOffer() {
        App.getUserPrefs().removeKey(SERIALIZE_KEY_USERS_LUT_AT_START_OF_PICKUP_IN_RECENT_OFFER);
    }

    /**
     * Writes the offers list, the recent offer's gathered fixes, both session id lists, the lift
     * cycle mode and the LUT snapshot in turn.
     */
    public void serialize() {
        serializeMyOffersList();
        serializeLocationsGatheredDuringLiftMap();
        serializeClosedInThisSessionOfferIdList();
        serializeDriverIdRequestedInThisSessionList();
        serializeLiftCycleMode();
        serializeUsersLutAtStartOfPickupInRecentOffer();
    }

    /**
     * Restores the same parts that serialize() writes, so the offers list must come back before
     * the fixes that are keyed by its recent offer.
     */
    public void deserialize() {
        // my offers list goes first, the locations are restored for its recently opened offer
        deserializeMyOffersList();
        deserializeLocationsGatheredDuringLiftMap();
        deserializeClosedInThisSessionOfferIdList();
        deserializeDriverIdRequestedInThisSessionList();
        deserializeLiftCycleMode();
        deserializeUsersLutAtStartOfPickupInRecentOffer();
    }

    /**
     * Removes the persisted keys listed below without touching in-memory state, so a later
     * serialize() can write them again.
     */
    public void clearAllSerializedData() {
        clearSerializedLocationsGatheredDuringLiftMap();
        clearSerializedMyOffersList();
        clearSerializedRecentlyOpenedOffer();
        clearSerializedMyOffersProcessedStatusesList();
        clearSerializedDriverIdRequestedInThisSessionList();
        clearSerializedLiftCycleMode();
        clearSerializedUsersLutAtStartOfPickupInRecentOffer();
    }

    /**
     * Logs the fix count and path length for every open offer; referrer names the caller in the
     * log line.
     */
    public void logLocationsGathered(String referrer) {
        if (!isMyOffersListEmpty()) {
            for (Offer offer : getOpenOffers()) {
                L.d(LOG_TAG + " loctest", referrer + ":: locationsGathered for offer(" + offer.getId() + ") count=" + getLocationsCountGatheredDuringLift(offer.getId()) + ", dist=" + calculateDistanceCoveredDuringLift(offer.getId()));
            }
        }
    }

    /**
     * Builds one line per recorded offer with the status name at which it was last processed.
     */
    public String getLogOfOffersProcessedAtStatus() {
        String log = "Offers processed at status list:\n";

        int listSize = mMyOffersProcessedStatusesList.size();
        for (int ind = 0; ind < listSize; ind++) {
            int offerId = mMyOffersProcessedStatusesList.keyAt(ind);
            int statusProcessed = mMyOffersProcessedStatusesList.get(offerId);
            log += "o(" + offerId + "), s(" + Offer.getStatusName(statusProcessed) + ")\n";
        }

        return log;
    }

    /**
     * Replaces the list reference as given, without persisting; the deserialize path relies on
     * this.
     */
    public void setMyOffersList(SparseArray<Offer> mMyOffersList) {
        this.mMyOffersList = mMyOffersList;
    }

    public void setMyOffersProcessedStatusesList(ParcelableSparseIntArray mMyOffersProcessedStatusesList) {
        this.mMyOffersProcessedStatusesList = mMyOffersProcessedStatusesList;
    }

    public void setMyClosedInThisSessionOfferIdList(ArrayList<Integer> mMyClosedInThisSessionOfferIdList) {
        this.mMyClosedInThisSessionOfferIdList = mMyClosedInThisSessionOfferIdList;
    }

    public void setDriverIdRequestedInThisSessionList(ArrayList<Integer> mDriverIdRequestedInThisSessionList) {
        this.mDriverIdRequestedInThisSessionList = mDriverIdRequestedInThisSessionList;
    }

    public void setLocationsGatheredDuringLiftMap(HashMap<Integer, ArrayList<Location>> mLocationsGatheredDuringLiftMap) {
        this.mLocationsGatheredDuringLiftMap = mLocationsGatheredDuringLiftMap;
    }

    /**
     * Time in milliseconds at which syncMyOffersWithDb last started, or 0 before the first sync.
     */
    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    protected void setLastSyncTime(long mLastSyncTime) {
        this.mLastSyncTime = mLastSyncTime;
    }

    /**
     * This method synchronously fetches the app user's offers from the server
     * and checks if any of them is open.
     *
     * @return true if there is some offer in open state
     */
    private boolean areThereAnyOpenOffersOnServer() {
        // Reads the app user stored in prefs rather than the user service's live user. Passengers
        // are fetched as offerers and every other role as offeree; a missing user or a failed
        // fetch gives false.
        User appUser = new UserPreferences(App.getAppContext()).getStoredAppUser();

        if (appUser != null) {
            List<Offer> offersList;

            switch (appUser.getRole()) {
                case User.ROLE_PASSENGER:
                    offersList = tryFetchOffersWithOfferer();
                    break;
                default:
                    offersList = tryFetchOffersWithOfferee();
                    break;
            }
            L.d("resurrection log offers: " + offersList);
            if (offersList != null && !offersList.isEmpty()) {
                for (Offer offer : offersList) {
                    if (offer.isOpen()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses a fresh REST API object and its callback-free call, which returns the list directly and
     * blocks the calling thread. A RetrofitError becomes null.
     */
    private List<Offer> tryFetchOffersWithOfferer() {
        OfferRestApi restApi = new OfferRestApi();
        List<Offer> offersWithOffererId;
        try {
            offersWithOffererId = restApi.getOffersWithOffererId(App.getUserService().getAppUserId().intValue(), true);
        } catch (RetrofitError e) {
            L.e(LOG_TAG, "tryFetchOffersWithOfferer, error during asynchronous fetching offerts");
            offersWithOffererId = null;
        }

        return offersWithOffererId;
    }

    /**
     * Counterpart of tryFetchOffersWithOfferer for offers where the app user is the offeree, with
     * the same blocking call and null on RetrofitError.
     */
    private List<Offer> tryFetchOffersWithOfferee() {
        OfferRestApi restApi = new OfferRestApi();
        List<Offer> offersWithOffereeId;
        try {
            offersWithOffereeId = restApi.getOffersWithOffereeId(App.getUserService().getAppUserId().intValue(), true);
        } catch (RetrofitError e) {
            L.e(LOG_TAG, "tryFetchOffersWithOfferee, error during asynchronous fetching offerts");
            offersWithOffereeId = null;
        }

        return offersWithOffereeId;
    }
}
