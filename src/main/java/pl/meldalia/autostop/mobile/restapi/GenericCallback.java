/*
 * Base Retrofit callback that tracks one logical request across retries. On failure it stamps
 * timing, classifies the transport error and asks doResendAgain whether to retry. A retry
 * schedules onResendData on a shared background HandlerThread after mResendTimeInterval ms. On
 * success it dispatches to onResultSuccess or onResultError. setFinished calls onFinish, which
 * picks the success or error handler from the success flag. Subclasses tune limits in onInit, map
 * server messages in parseResultError, and re-issue the request with this same instance in
 * onResendData so counters carry over.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GenericCallback<T> implements Callback<RetrofitRestApi.Result> {

    /**
     * Error type codes 1 to 7, each paired with the text getErrorTypeMsg returns. NO_ERROR has no
     * case there, so it reads as NOT DEFINED ERROR!.
     */
    protected final static int ERROR_TYPE_NO_ERROR = 1;
    protected final static String ERROR_TYPE_NO_ERROR_MSG = "THERE IS NO ERROR!";
    protected final static int ERROR_TYPE_NOT_DEFINED = 2;
    protected final static String ERROR_TYPE_NOT_DEFINED_MSG = "NOT DEFINED ERROR!";
    protected final static int ERROR_TYPE_UNKNOWN = 3;
    protected final static String ERROR_TYPE_UNKNOWN_MSG = "UNKNOWN ERROR";
    protected final static int ERROR_TYPE_INTERNET_CONNECTION = 4;
    protected final static String ERROR_TYPE_INTERNET_CONNECTION_MSG = "INTERNET CONNECTION ERROR";
    protected final static int ERROR_TYPE_UNKNOWN_NOT_HANDLED_BY_RETROFIT = 5;
    protected final static String ERROR_TYPE_UNKNOWN_NOT_HANDLED_BY_RETROFIT_MSG = "NOT HANDLED BY RETROFIT ERROR";
    protected final static int ERROR_TYPE_RESPONSE_RESULT_ERROR = 6;
    protected final static String ERROR_TYPE_RESPONSE_RESULT_ERROR_MSG = "RESPONSE RESULT ERROR";

    public final static int ERROR_TYPE_INCORRECT_TOKEN_PROVIDED = 7;
    protected final static String ERROR_TYPE_INCORRECT_TOKEN_PROVIDED_MSG = "Incorrect token provided";

    /**
     * Static counter shared by all callbacks; setNextId hands out 1, 2, 3 and so on in
     * construction order.
     */
    static int sNextCallbackId = 1;
    protected Integer mId = null;
    protected String mTag = null;
    protected String mCallbackClassName = null;
    protected T mDataToSend = null;
    /**
     * mResendCount counts failed responses handled so far. mResendTimeInterval is the delay in ms
     * before each resend. mMaxResendCount is the number of resends allowed after the first
     * attempt.
     */
    protected Integer mResendCount = 0;
    protected Integer mResendTimeInterval = 200;
    protected Integer mMaxResendCount = 5;
    protected Boolean mIsResultSuccessful = false;
    protected Boolean mHasFinished = false;
    protected DateTime mCreateTime = new DateTime();
    protected DateTime mResponseTime = null;
    protected long mTotalElapsedTime = 0l;
    protected RetrofitRestApi.Result mResult = null;
    protected Boolean mIsNetworkError = false;
    /**
     * Null until a response arrives. success resets it to NO_ERROR, and failure may set a
     * transport type.
     */
    protected Integer mErrorType = null;

    private final static String LOG_TAG = GenericCallback.class.getSimpleName();

    protected void setNextId() {
        mId = sNextCallbackId++;
    }

    /**
     * onInit is called from this constructor, so an override runs before the subclass's own field
     * initializers and constructor body. It should therefore only set fields declared here.
     */
    public GenericCallback() {
        setNextId();

        mCallbackClassName = "GenericCallback";
        onInit();
    }

    public GenericCallback(String tag) {
        this();

        mTag = tag;
    }

    public Integer getId() { return mId; }
    public String getTag() { return mTag; }
    public RetrofitRestApi.Result getResult() { return mResult; }
    public void setMaxResendCount( int maxResendCount ) { mMaxResendCount = maxResendCount; }
    protected void incrementMaxResendCount() { mMaxResendCount = mMaxResendCount + 1; }
    protected void decrementMaxResendCount() { mMaxResendCount = mMaxResendCount - 1; }
    public boolean isNetworkError() { return mIsNetworkError; }
    protected void setNetworkError( boolean isNetworkError ) { mIsNetworkError = isNetworkError; }
    protected void setErrorType( int errorType ) { mErrorType = errorType; }
    public Integer getErrorType() { return mErrorType; }
    /**
     * Returns NOT DEFINED ERROR! both for a null type and for codes without a case, including
     * NO_ERROR. Subclasses handle their own codes and delegate the rest here.
     */
    protected String getErrorTypeMsg() {
        String errorMsg;
        if( mErrorType == null ) {
            errorMsg = ERROR_TYPE_NOT_DEFINED_MSG;
        }
        else {
            switch (mErrorType) {
                case ERROR_TYPE_UNKNOWN:
                    errorMsg = ERROR_TYPE_UNKNOWN_MSG;
                    break;
                case ERROR_TYPE_INTERNET_CONNECTION:
                    errorMsg = ERROR_TYPE_INTERNET_CONNECTION_MSG;
                    break;
                case ERROR_TYPE_UNKNOWN_NOT_HANDLED_BY_RETROFIT:
                    errorMsg = ERROR_TYPE_UNKNOWN_NOT_HANDLED_BY_RETROFIT_MSG;
                    break;
                case ERROR_TYPE_RESPONSE_RESULT_ERROR:
                    errorMsg = ERROR_TYPE_RESPONSE_RESULT_ERROR_MSG;
                    break;
                case ERROR_TYPE_INCORRECT_TOKEN_PROVIDED:
                    errorMsg = ERROR_TYPE_INCORRECT_TOKEN_PROVIDED_MSG;
                    break;
                default:
                    errorMsg = ERROR_TYPE_NOT_DEFINED_MSG;
                    break;
            }
        }
        return errorMsg;
    }
    /**
     * Example: after a result error with message x, the type is NO_ERROR, so this gives "NOT
     * DEFINED ERROR! Result ERROR = x". After a network failure with no stored result it gives
     * "INTERNET CONNECTION ERROR". With neither, the fallback applies.
     */
    public String getErrorMsg() {
        String msg = "";

        if( getErrorType() != null ) {
            msg = msg + getErrorTypeMsg();
        }

        if( getResult() != null ) {
            msg = msg + " Result ERROR = " + getResult().getMessage();
        }

        if(StringUtils.isEmpty( msg )) {
            msg = ERROR_TYPE_NOT_DEFINED_MSG;
        }

        return msg;
    }
    public void setResendTimeInterval( int time ) { mResendTimeInterval = time; }
    protected String getIdAndTag() {
        // Produces e.g. "CreateOfferCallback ID(12.3/180)": callback 12, three failures counted,
        // limit 180.
        String idTag = mCallbackClassName + " ID(" + mId + "." + mResendCount + "/" + mMaxResendCount + ")";
        if(!TextUtils.isEmpty(mTag)) {
            idTag = idTag + ", TAG(" + mTag + ")";
        }
        return idTag;
    }
    public Boolean isResultSuccessfull() { return mIsResultSuccessful; }
    public Boolean hasFinished() { return mHasFinished; }
    protected void setDataToSend( T data ) { mDataToSend = data; }

    @Override
    public void failure(RetrofitError error) {
        onResponseReturn();
        onResponseError(error);
    }

    @Override
    public void success(RetrofitRestApi.Result result, Response response) {
        onResponseReturn();

        // Clears state left by earlier failed attempts. A result error then starts from NO_ERROR,
        // and parseResultError only sets a type when it recognises the message.
        setNetworkError( false );
        setErrorType( ERROR_TYPE_NO_ERROR );

        if (result.isSuccess()) {
            onResultSuccess( result );
        } else {
            onResultError( result );
        }
    }

    protected void sleepForSomeTime( long time ) throws InterruptedException {
        Thread.sleep( time );
    }

    private Toast mToast;

    protected void delayExecuteOfResendData( long delayForTime ) {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::delayExecuteOfResendData delayForTime = " + delayForTime );

        final GenericCallback<T> callback = this;

        // Resends are posted on a shared background looper
        if( hThread == null ) {
            // Created once and reused by every callback, so all resends run one after another on
            // this background thread rather than the main thread.
            hThread = new HandlerThread("DelayExacuteOfCallback");
            hThread.start();
        }
        if(handler==null)
            handler = new Handler(hThread.getLooper());

        // Resends mDataToSend, which must have been set beforehand, e.g. through setDataToSend. A
        // null value only produces an error log in the base onResendData.
        handler.postDelayed(new Runnable() {
            public void run() {
                callback.onResendData( callback.mDataToSend );
            }
        }, delayForTime);
    }
    private static HandlerThread hThread;
    private static Handler handler;
    /**
     * Example with mMaxResendCount 5: failures one to five raise mResendCount to 1..5 and return
     * true. The sixth raises it to 6, which exceeds 5, so the callback finishes with error. The
     * count is not raised once the result was successful, and a finished callback never resends.
     */
    protected boolean doResendAgain() {
        boolean resendAgain = false;

        if (!hasFinished()) {
            if ( mIsResultSuccessful ||
                (mResendCount = mResendCount + 1) > mMaxResendCount ) {
                setFinished();
            } else {
                Log.v(LOG_TAG, getIdAndTag() + " GenericCallback::doResendAgain resending data for " + mResendCount + " time");
                resendAgain = true;
            }
        }

        return resendAgain;
    }

    protected void setFinished() {
        // Set before onFinish, so handlers there already see hasFinished true and doResendAgain
        // refuses further resends.
        mHasFinished = true;
        onFinish();
    }

    protected void setResultSuccess() {
        mIsResultSuccessful = true;
    }

    protected void onInit() {
        setMaxResendCount( 5 );
    }

    protected void onResponseReturn() {
        // Joda treats a null instant as now, so on the first response the per-response elapsed
        // time is about zero. Later it is the gap since the previous response.
        DateTime oldResponseTime = new DateTime( mResponseTime );
        mResponseTime = new DateTime();

        long elapsedTime = mResponseTime.getMillis() - oldResponseTime.getMillis();
        mTotalElapsedTime = mResponseTime.getMillis() - mCreateTime.getMillis();

        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onResponseReturn, elapsedTime = " + elapsedTime + "/" + mTotalElapsedTime );
    }

    protected void onResponseError( RetrofitError error ) {
        Log.e( LOG_TAG, getIdAndTag() + " GenericCallback::onResponseError" );

        // Only failures without an HTTP response get an error type. For an HTTP error status the
        // details are logged, but the type keeps its previous value, which may be null.
        if (error.getResponse() == null) {
            if( error.isNetworkError() ) {
                Log.e( LOG_TAG, getIdAndTag() + " RESPONSE NETWORK ERROR" );

                setErrorType( ERROR_TYPE_INTERNET_CONNECTION );
                setNetworkError( true );
            }
            else {
                Log.e(LOG_TAG, getIdAndTag() + " RESPONSE ERROR NOT HANDLED BY RETROFIT");

                setErrorType( ERROR_TYPE_UNKNOWN_NOT_HANDLED_BY_RETROFIT );
            }
        } else if(error.getResponse()!=null){
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR: " + error.getMessage() );
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR status: " + error.getResponse().getStatus() );
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR reason: " + error.getResponse().getReason() );
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR url: " + error.getResponse().getUrl() );
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR body: " + error.getResponse().getBody() );
            Log.e (LOG_TAG, getIdAndTag() + " RESPONSE ERROR headers: " + error.getResponse().getHeaders() );
        }

        if( Settings.isShowDebugRestCallbackError() ) {
            // mResendCount + 1 is the number of this attempt, since doResendAgain has not yet
            // counted this failure.
            showToast( "Callback OnResponseError: " + getErrorMsg() + " (" + ( mResendCount + 1 ) + ")" );
        }

        if( doResendAgain() ) {
            delayExecuteOfResendData( mResendTimeInterval );
        }
    }

    /**
     * Neither finishes nor resends. Subclasses such as CreateOfferCallback decide that after
     * calling super.
     */
    protected void onResultError( RetrofitRestApi.Result result ) {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onResultError, RESULT ERROR: " + result.getMessage() );

        mResult = result;

        parseResultError( result );

        if( Settings.isShowDebugRestCallbackError() ) {
            showToast( "Callback OnResultError: " + getErrorMsg() + " (" + ( mResendCount + 1 ) + ")" );
        }

        // getErrorType is unboxed here. success sets NO_ERROR before calling this, so on that path
        // it is non-null.
        if(getErrorType() == ERROR_TYPE_INCORRECT_TOKEN_PROVIDED)
        {
            DialogBuilder.showInfoDialog("tokenErrorDlg", "Błąd tokena", "Błędny token!!", App.getCurrentActivityContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.getUserService().getRestApi().loginAppUser(true, new LoginUserCallback(null,true));
                }
            });
        }
    }
    /**
     * Keeps one Toast per callback and only updates its text, so repeated errors replace the
     * message instead of queueing new toasts.
     */
    private void showToast(String msg) {
        if( mToast == null ) {
            mToast = Toast.makeText( App.getAppContext(), msg, Toast.LENGTH_SHORT );
        }
        else {
            mToast.setText( msg );
        }

        mToast.show();
    }

    protected void parseResultError( RetrofitRestApi.Result result ) {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::parseResultError" );

        // Exact, case-sensitive match on the server message; any other message leaves the error
        // type unchanged.
        if( result.getMessage().equals(ERROR_TYPE_INCORRECT_TOKEN_PROVIDED_MSG) ) {
            setErrorType( ERROR_TYPE_INCORRECT_TOKEN_PROVIDED );
        }
    }

    protected void onResultSuccess( RetrofitRestApi.Result result ) {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onResultSuccess" );

        mResult = result;
        setResultSuccess();
        setFinished();
    }

    /**
     * The base version only checks for null. Subclasses re-issue the request here, passing this
     * same callback so the resend count persists.
     */
    protected void onResendData( T dataToResend ) {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onResendData" );

        if( dataToResend == null ) {
            Log.e( LOG_TAG, getIdAndTag() + " GenericCallback::onResendData, dataToResend == NULL!!!" );
        }
    }

    protected void onFinish() {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onFinish, totalElapsedTime = " + mTotalElapsedTime );

        if( isResultSuccessfull() ) {
            onFinishWithSuccess();
        } else {
            onFinishWithError();
        }
    }

    protected void onFinishWithSuccess() {
        Log.v( LOG_TAG, getIdAndTag() + " GenericCallback::onFinishWithSuccess, finished with SUCCESS" );
    }

    protected void onFinishWithError() {
        Log.e( LOG_TAG, getIdAndTag() + " GenericCallback::onFinishWithError, RESULT ERROR: " + getErrorTypeMsg() );
    }

}
