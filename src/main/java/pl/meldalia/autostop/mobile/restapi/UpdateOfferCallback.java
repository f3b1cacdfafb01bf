/*
 * Handles the result of an offer-update request and resends the offer on failure. onInit sets the
 * resend limits, onResendData repeats the request through the offer service's REST api with this
 * same callback, and onResultError maps the server's message text to one of two numeric error
 * types before finishing. getErrorTypeMsg turns the stored type back into text for the error log.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.Offer;

public class UpdateOfferCallback extends GenericCallback<Offer> {

    private static final String LOG_TAG = UpdateOfferCallback.class.getSimpleName();

    /**
     * Codes 201 and 202 pair with the message strings below; a server message must equal the
     * string exactly to be mapped to its code.
     */
    public static final int ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER = 201;
    public static final String ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER_MSG = "ERROR: can't update closed offer";

    public static final int ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS = 202;
    public static final String ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS_MSG = "ERROR: can't update offer that has closing status";

    public UpdateOfferCallback() {
        super();
        mCallbackClassName = "UpdateOfferCallback";
    }

    @Override
    protected String getErrorTypeMsg() {
        // A null mErrorType yields "UNKNOWN ERROR" without asking the base class; for example 202
        // yields the closing-status message, while any code other than 201 or 202 gets the base
        // class's text.
        String ret = "UNKNOWN ERROR";
        if (mErrorType == null) return ret;
        switch (mErrorType) {
            case ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER:
                ret = ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER_MSG;
                break;
            case ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS:
                ret = ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS_MSG;
                break;
            default:
                ret = super.getErrorTypeMsg();
                break;
        }
        return ret;
    }

    @Override
    protected void parseResultError(RetrofitRestApi.Result result) {
        Log.v(LOG_TAG, getIdAndTag() + " UpdateOfferCallback::parseResultError");
        // Both checks run, and a message matching neither leaves the error type as it was.
        if (result.mMessage.equals(ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER_MSG)) setErrorType(ERROR_TYPE_CAN_NOT_UPDATE_CLOSED_OFFER);
        if (result.mMessage.equals(ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS_MSG)) setErrorType(ERROR_TYPE_CAN_NOT_UPDATE_OFFER_WITH_CLOSING_STATUS);
    }

    @Override
    protected void onResultError(RetrofitRestApi.Result result) {
        super.onResultError(result);
        Log.e(LOG_TAG, getIdAndTag() + " UpdateOfferCallback::onResultError, RESULT ERROR: " + result.getMessage());
        if (Settings.isShowDebugOffersSyncInfo()) {
            if (App.getMyMapFragment() != null &&
                    App.getMyMapFragment().getActivity() != null) {
                Toast.makeText(App.getMyMapFragment().getActivity(), "Offer update Error: " + result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Parsing runs before setFinished so the mapped error type is already set when the
        // callback is marked finished.
        parseResultError(result);
        setFinished();
    }

    @Override
    protected void onInit() {
        // Allows up to 600 resends, with 1000 passed as the interval between them.
        setMaxResendCount(600);
        setResendTimeInterval(1000);
    }

    @Override
    protected void onFinishWithSuccess() {
        super.onFinishWithSuccess();
        Log.d(LOG_TAG, getIdAndTag() + " UpdateOfferCallback::onFinishWithSuccess");
    }

    @Override
    protected void onFinishWithError() {
        Log.e(LOG_TAG, getIdAndTag() + " UpdateOfferCallback::onFinishWithError, RESULT ERROR: " + getErrorTypeMsg());
    }

    @Override
    protected void onResendData(Offer dataToResend) {
        super.onResendData(dataToResend);
        Log.v(LOG_TAG, getIdAndTag() + " UpdateOfferCallback::onResendData");
        // Passing this routes the retry's result back to this same callback and its state.
        App.getOfferService().getRestApi().updateMyOffer(dataToResend, this);
    }
}
