/*
 * Deprecated one-shot Retrofit callback that never retries. A transport failure is logged and,
 * when the map fragment has an activity, shown as a long toast. A result whose success flag is
 * false is shown in an app error dialog, logged, and may trigger a LiftAction. The referer string
 * starts every message, so logs show which request failed.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.Offer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Deprecated
public class DefaultCallback implements Callback<RetrofitRestApi.Result> {

    private static final String LOG_TAG = DefaultCallback.class.getSimpleName();

    String mReferer = null;
    /**
     * Stays null with the one-argument constructor, so in that case no LiftAction runs on result
     * errors.
     */
    Integer mActionToPerformOnError = null;
    Offer mOffer = null;
    Context mContext = null;

    public DefaultCallback(String referer) {
        mReferer = referer;
    }

    public DefaultCallback(String referer, int actionToPerformOnError, Offer offer, Context context) {
        mReferer = referer;
        mActionToPerformOnError = actionToPerformOnError;
        mOffer = offer;
        mContext = context;
    }

    @Override
    public void failure(RetrofitError error) {
        String errorMessage = "" + mReferer + ", RetrofitError: " + error.getMessage();
        Log.e(LOG_TAG, "DefaultCallback::failure:" + errorMessage);

        if( App.getMyMapFragment() != null &&
            App.getMyMapFragment().getActivity() != null ) {
            Toast.makeText( App.getMyMapFragment().getActivity(), errorMessage, Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    public void success(RetrofitRestApi.Result result, Response response) {
        if (result.isSuccess()) {
            Log.d( LOG_TAG, "" + mReferer + " success" );
        } else {
            String errorMessage = "" + mReferer + ":\n" + result.getErrorField() + ": " + result.getMessage();
            DialogBuilder.showAppErrorDialog( App.getCurrentActivityContext(), errorMessage );
            Log.e(LOG_TAG, errorMessage);

            if (mActionToPerformOnError != null) {
                // Uses the context captured at construction, not the current activity context used
                // for the dialog above.
                LiftAction.perform( mActionToPerformOnError, mOffer, mContext );
            }
        }
    }
}
