/*
 * Handles the result of an app-user update and resends on failure. On success it merges the sent
 * data into the database user, stores it in user preferences and sets the app-user commit
 * indicator to 1; a result error sets the indicator to 2 and finishes the callback.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

public class UpdateUserCallback extends GenericCallback<User> {

    private static final String LOG_TAG = UpdateUserCallback.class.getSimpleName();

    public UpdateUserCallback() {
        super();
        mCallbackClassName = "UpdateUserCallback";
    }

    @Override
    protected void onInit() {
        // Uses the same resend limits as the offer-update callback: 600 resends, interval value
        // 1000.
        setMaxResendCount(600);
        setResendTimeInterval(1000);
    }

    @Override
    protected void onResultError(RetrofitRestApi.Result result) {
        super.onResultError(result);
        Log.e(LOG_TAG, getIdAndTag() + " UpdateUserCallback::onResultError, RESULT ERROR: " + result.getMessage());
        App.setAppUserCommitIndicator(2);
        setFinished();
    }

    @Override
    protected void onFinishWithSuccess() {
        super.onFinishWithSuccess();
        Log.d(LOG_TAG, getIdAndTag() + " UpdateUserCallback::onFinishWithSuccess");
        // The merge happens before storeDbUser so the stored copy holds the fields just sent.
        App.getUserService().getDbUser().updateFromUser(mDataToSend);
        App.getUserPrefs().storeDbUser();
        App.setAppUserCommitIndicator(1);
    }

    @Override
    protected void onFinishWithError() {
        super.onFinishWithError();
        L.d(getIdAndTag() + " UpdateUserCallback::onFinishWithError");
    }

    @Override
    protected void onResendData(User dataToResend) {
        super.onResendData(dataToResend);
        Log.v(LOG_TAG, getIdAndTag() + " UpdateUserCallback::onResendData");
        // Repeats the request with this callback so the retry's result returns here.
        App.getUserService().getRestApi().updateAppUser(dataToResend, this);
    }
}
