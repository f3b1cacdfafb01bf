/*
 * Handles the server reply to a login request made from an activity. The constructor shows a
 * progress dialog, and error replies are mapped to login error codes by their message text. A
 * success merges the returned id and token into the in-memory app user, then reconciles it with
 * the values stored in preferences. When the app user and db user both hold enough data, login
 * completes at once; otherwise both users are fetched from the server through an anonymous
 * RestoreAppAndDbUserFromDbCallback that reaches back through mThis. Retries go through
 * onResendData, which sends the same login again with this callback.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.DriverParams;
import pl.meldalia.autostop.mobile.users.PassengerParams;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

import retrofit.client.Response;

public class LoginUserCallback extends GenericCallback<User> {

    public static final int ERROR_TYPE_LOGIN_INCOMPLETE_CREDENTIALS = 101;
    public static final String ERROR_TYPE_LOGIN_INCOMPLETE_CREDENTIALS_MSG = "Incomplete credentials";
    public static final int ERROR_TYPE_LOGIN_WRONG_CREDENTIALS = 102;
    protected static final String ERROR_TYPE_LOGIN_WRONG_CREDENTIALS_MSG = "Wrong credentials";
    public static final int ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN = 103;
    public static final String ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN_MSG = "User already logged in";

    private static final String LOG_TAG = LoginUserCallback.class.getSimpleName();

    private ProgressDialog mProgressDialog = null;
    private Activity mActivity;
    private boolean mForceLogin;
    private boolean mDestroyed = false;

    private LoginUserCallback mThis;

    @Override
    protected String getErrorTypeMsg() {
        // A null error type gives "UNKNOWN ERROR"; codes 101 to 103 map to the messages above, and
        // any other code falls back to the base class text.
        if (mErrorType != null) {
            switch (mErrorType) {
                case ERROR_TYPE_LOGIN_INCOMPLETE_CREDENTIALS:
                    return ERROR_TYPE_LOGIN_INCOMPLETE_CREDENTIALS_MSG;
                case ERROR_TYPE_LOGIN_WRONG_CREDENTIALS:
                    return ERROR_TYPE_LOGIN_WRONG_CREDENTIALS_MSG;
                case ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN:
                    return ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN_MSG;
                default:
                    return super.getErrorTypeMsg();
            }
        } else {
            return "UNKNOWN ERROR";
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Login replaces the base resend settings with a count of 9 and an interval of 1000; the
        // resend itself is done by onResendData.
        setMaxResendCount(9);
        setResendTimeInterval(1000);
    }


    /**
     * With a non-null activity the progress dialog appears at once; with null no dialog is shown
     * and performPostSuccessfulLoginActions does nothing, although a success still updates the
     * stored users.
     */
    public LoginUserCallback(Activity loginActivity, boolean forceLogin) {
        super();
        mCallbackClassName = "LoginUserCallback";
        mActivity = loginActivity;
        mForceLogin = forceLogin;
        // Kept so the anonymous restore callback built in onFinishWithSuccess can call this
        // instance's dialog and post-login methods.
        mThis = this;
        if (mActivity != null) {
            showLoadingProgressDialog(mActivity);
        }
    }

    @Override
    protected void parseResultError(RetrofitRestApi.Result result) {
        Log.v(LOG_TAG, getIdAndTag() + " LoginUserCallback::parseResultError");
        // Matching is by exact message text; both checks run, and a message that matches neither
        // leaves the error type as it was.
        if (result.getMessage().equals(ERROR_TYPE_LOGIN_WRONG_CREDENTIALS_MSG)) {
            setErrorType(ERROR_TYPE_LOGIN_WRONG_CREDENTIALS);
        }
        if (result.getMessage().equals(ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN_MSG)) {
            setErrorType(ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN);
        }
    }

    @Override
    protected void onFinishWithError() {
        String msg = getIdAndTag() + " LoginUserCallback::onFinishWithError, RESULT ERROR: " + getErrorTypeMsg();
        Log.e(LOG_TAG, msg);
        User appUser = App.getUserService().getAppUser();
        appUser.setPassword(null); //login failed, forget the password held in memory
        dismissProgressDialog(mActivity);
    }

    @Override
    protected void onResultError(RetrofitRestApi.Result result) {
        super.onResultError(result);
        String msg = getIdAndTag() + " LoginUserCallback::onResultError, RESULT ERROR: " + result.getMessage();
        Log.e(LOG_TAG, msg);
        // The message is parsed before setFinished, so the login-specific error type is already
        // set when the callback is marked finished.
        parseResultError(result);
        setFinished();
    }

    @Override
    protected void onFinishWithSuccess() {
        super.onFinishWithSuccess();
        String msg = getIdAndTag() + " LoginUserCallback::onFinishWithSuccess";
        Log.d(LOG_TAG, msg);

        User appUser = App.getUserService().getAppUser();
        // Id and token from the reply are written first so that the snapshot taken below carries
        // them through the restore from preferences.
        appUser.setId(mResult.getId());
        App.getUserService().getAppUser().setToken(mResult.getToken());

        User dbUser = App.getUserService().getDbUser();

        // preserve role and token values across restoring the users from prefs
        L.w("1 appUser's role = " + appUser.getRoleName() + ", dbUser's role = " + dbUser.getRoleName());
        // Snapshot copy: the two restore calls below overwrite the in-memory users with the values
        // saved in preferences, which would otherwise lose the fresh id, token and role.
        User appUserDataToRestore = User.createFromUser(App.getUserService().getAppUser());
        App.getUserService().restoreAppUserFromPrefs();
        App.getUserService().restoreDbUserFromPrefs();
        L.w("2 appUser's role = " + appUser.getRoleName() + ", dbUser's role = " + dbUser.getRoleName());
        // The db user is kept without a role and saved that way, so the role lives only on the app
        // user.
        dbUser.setRole(null);
        App.getUserPrefs().storeDbUser();
        // Both restored ids equal the server id only when the saved data belongs to the account
        // that just logged in, e.g. saved id 7 and reply id 7. In that case only role and token
        // come from the snapshot. A different or missing saved id wipes both users and copies the
        // whole snapshot into the app user.
        if ((App.getUserService().getAppUserId() != null && App.getUserService().getAppUser().getId().equals(mResult.getId())) &&
                (App.getUserService().getDbUser().getId() != null && App.getUserService().getDbUser().getId().equals(mResult.getId()))) {
            // in this case appUser's and dbUser's data we restore come from the same user

            App.getUserService().getAppUser().setRole(appUserDataToRestore.getRole());
            App.getUserService().getAppUser().setToken(appUserDataToRestore.getToken());
            L.w("4 appUser's role = " + appUser.getRoleName() + ", dbUser's role = " + dbUser.getRoleName());
        } else {
            App.getUserService().clearAppUserAndDbUserData(); // ensure no presence of old data
            App.getUserService().getAppUser().updateFromUser(appUserDataToRestore);
            L.w("3 appUser's role = " + appUser.getRoleName() + ", dbUser's role = " + dbUser.getRoleName());
        }

        L.w("5 appUser's role = " + appUser.getRoleName() + ", dbUser's role = " + dbUser.getRoleName());
        App.getUserPrefs().storeAppUser();

        final User.UserAbilityType abilityType;
        // Role value 2 selects the driver ability check; every other role value is treated as
        // passenger.
        if (appUser.getRole().intValue() == 2) {
            abilityType = User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_DRIVER;
        } else {
            abilityType = User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_PASSENGER;
        }

        final User.UserAbilityType type = abilityType;

        // Runs after the base class has copied the fetched user into both users. It fills default
        // driver and passenger parameters and then checks the minimal data again. On failure it
        // shows a toast and closes the dialog without leaving the login activity.
        final RestoreAppAndDbUserFromDbCallback restoreAppAndDbUserFromDbCallback = new RestoreAppAndDbUserFromDbCallback() {
            @Override
            public void success(User user, Response response) {
                super.success(user, response);
                User appUser = App.getUserService().getAppUser();
                if (appUser.getDriverParams() == null) {
                    appUser.setDriverParams(new DriverParams());
                }
                appUser.getDriverParams().fillWithDefaultValues();

                if (appUser.getPassengerParams() == null) {
                    appUser.setPassengerParams(new PassengerParams());
                }
                appUser.getPassengerParams().fillWithDefaultValues();
                if (App.getUserService().hasAppUserMinimalSetOfDataTo(type)) {
                    mThis.performPostSuccessfulLoginActions();
                } else {
                    Log.d(LoginUserCallback.LOG_TAG, getIdAndTag() + " restoreAppAndDbUserFromDbCallback::onFinishWithSuccess::appUser does not have a minimal data set to login - appUser=" + appUser.toString());
                    Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.error_unknown_login_error), Toast.LENGTH_LONG).show();
                    mThis.dismissProgressDialog(mThis.mActivity);
                }
            }


        };
        // The fast path needs both the app user and the db user reloaded from preferences to pass
        // the check for the chosen ability; either one failing leads to the same server fetch.
        if (App.getUserService().hasAppUserMinimalSetOfDataTo(abilityType)) {
            // if dbUser from prefs lacks the minimal data, both users are restored from the database
            App.getUserService().restoreDbUserFromPrefs();
            Log.d(LOG_TAG, "INIT OK: dbUser has been initiated from local prefs, dbUser = " + App.getUserService().getDbUser().toString());
            if (App.getUserService().hasDbUserMinimalSetOfDataTo(abilityType)) {
                // Parameter objects are created when missing and filled with defaults, the same
                // way the restore callback does, so both paths reach
                // performPostSuccessfulLoginActions with parameters set.
                if (appUser.getDriverParams() == null) {
                    appUser.setDriverParams(new DriverParams());
                }
                appUser.getDriverParams().fillWithDefaultValues();

                if (appUser.getPassengerParams() == null) {
                    appUser.setPassengerParams(new PassengerParams());
                }
                appUser.getPassengerParams().fillWithDefaultValues();

                performPostSuccessfulLoginActions();
            } else {
                Log.d(LOG_TAG, "dbUser from prefs doesn't have minimal set of data. Restoring appUser and dbUser from database");
                App.getUserService().restoreAppAndDbUserFromDb(restoreAppAndDbUserFromDbCallback);
            }

        } else {
            Log.d(LOG_TAG, "onFinishWithSuccess::appUser doesn't have minimal set of data.Restoring appUser and dbUser from database");
            App.getUserService().restoreAppAndDbUserFromDb(restoreAppAndDbUserFromDbCallback);
        }
    }


    protected void performPostSuccessfulLoginActions() {
        Log.d(LOG_TAG, "performPostSuccessfulLoginActions");
        if (mActivity != null) {
            User appUser = App.getUserService().getAppUser();
            // Only a named user's login name is remembered; an anonymous user instead gets a
            // display name from the resources.
            if (!App.getUserService().isAppUserAnonymous()) {
                App.getUserPrefs().storeLastUsedLoginName(appUser.getName());
            }

            if (App.getUserService().isAppUserAnonymous()) {
                appUser.setFullName(App.getFromStrings(R.string.anonymous_user_full_name));
            }

            if (mForceLogin) {
                if (Settings.isShowDebugOffersSyncInfo()) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.force_login_selected), Toast.LENGTH_LONG).show();
                }
                Log.w(LOG_TAG, "Logging with force!");
            }
            // Both dialogs are closed after MapActivity starts. finishAffinity then finishes the
            // login activity and the activities below it in the task that share its affinity.
            Intent intent = new Intent(mActivity, MapActivity.class);

            mActivity.startActivity(intent);
            App.getDialogManager().dismissDialog("dlgLoggingInProgress");
            dismissProgressDialog(mActivity);
            mActivity.finishAffinity();
        }
    }


    @Override
    protected void onResendData(User dataToResend) {
        super.onResendData(dataToResend);
        L.v(LOG_TAG, getIdAndTag() + " LoginUserCallback::onResendData");
        if (dataToResend != null) {
            // Name and password come from the data the base class kept for resending, with the
            // same force flag; passing this callback again makes the retry report back here.
            App.getUserService().getRestApi().loginUser(dataToResend.getName(), dataToResend.getPassword(), mForceLogin, this);
        } else {
            L.e("dataToResend == null!!");
        }
    }


    protected void showLoadingProgressDialog(Activity activity) {
        showProgressDialog(activity, activity.getString(R.string.login_progress_signing_in));
    }

    protected void showProgressDialog(Activity activity, CharSequence message) {
        // The dialog is built once and reused; later calls only change its message and show it
        // again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    protected void dismissProgressDialog(Activity activity) {
        // Skipped when no dialog was ever created or once mDestroyed is set.
        if (mProgressDialog != null && !mDestroyed) {
            mProgressDialog.dismiss();
        }
    }

}
