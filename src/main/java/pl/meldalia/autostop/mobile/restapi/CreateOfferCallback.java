/*
 * Creates an offer over the REST API on top of GenericCallback's retry logic. Network failures are
 * retried by re-sending the same Offer with this same callback. Any server-side result error ends
 * the request at once. A result message equal to the driver-lift-in-progress text is mapped to
 * error type 501, which getErrorTypeMsg then reports.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.Offer;

public class CreateOfferCallback extends GenericCallback<Offer> {

    public final static int ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS = 501;
    public final static String ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS_MSG = "Driver has lift in progress";

    private final static String LOG_TAG = CreateOfferCallback.class.getSimpleName();

    public CreateOfferCallback() {
        super();
        mCallbackClassName = "CreateOfferCallback";
    }

    @Override
    protected String getErrorTypeMsg() {
        if( mErrorType == null ) {
            return super.getErrorTypeMsg();
        }
        String errorMsg;
        switch ( mErrorType ) {
            case ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS:
                errorMsg = ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS_MSG;
                break;
            default:
                errorMsg = super.getErrorTypeMsg();
                break;
        }
        return errorMsg;
    }

    @Override
    protected void parseResultError(RetrofitRestApi.Result result) {
        Log.v( LOG_TAG, getIdAndTag() + " CreateOfferCallback::parseResultError" );

        if( result.getMessage().equals( ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS_MSG ) ) {
            setErrorType( ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS );
        }
    }

    @Override
    protected void onResultError( RetrofitRestApi.Result result ) {
        super.onResultError( result );

        Log.e( LOG_TAG, getIdAndTag() + " CreateOfferCallback::onResultError, RESULT ERROR: " + result.getMessage() );

        if( Settings.isShowDebugOffersSyncInfo() &&
            App.getMyMapFragment() != null &&
            App.getMyMapFragment().getActivity()!= null ) {
            Toast.makeText( App.getMyMapFragment().getActivity(), "Offer create Error: " + result.getMessage(), Toast.LENGTH_LONG ).show();
        }

        // Result errors are never retried: finishing here leads through onFinish to
        // onFinishWithError. Running parseResultError a second time only sets the same type again.
        parseResultError( result );
        setFinished();
    }

    @Override
    protected void onInit() {
        // With 1000 ms between resends, a connection that keeps failing is retried for roughly
        // three minutes plus request time.
        setMaxResendCount(180);
        setResendTimeInterval(1000);
    }

    @Override
    protected void onFinishWithSuccess() {
        super.onFinishWithSuccess();

        Log.d(LOG_TAG, getIdAndTag() + " CreateOfferCallback::onFinishWithSuccess" );
    }

    @Override
    protected void onFinishWithError() {
        Log.e( LOG_TAG, getIdAndTag() + " CreateOfferCallback::onFinishWithError, RESULT ERROR: " + getErrorTypeMsg() );
    }

    @Override
    protected void onResendData( Offer dataToResend ) {
        super.onResendData( dataToResend );

        Log.v(LOG_TAG, getIdAndTag() + " CreateOfferCallback::onResendData" );

        // Runs on GenericCallback's shared resend thread. Passing this same instance keeps
        // mResendCount, so the limit of 180 covers all retries.
        App.getOfferService().getRestApi().createOffer(dataToResend, this);
    }

}
