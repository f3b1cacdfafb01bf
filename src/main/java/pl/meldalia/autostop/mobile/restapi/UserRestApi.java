/*
 * Wraps a Retrofit-generated interface for the user endpoints: login, social login, account
 * creation, fetching one or many users and updating a user. The constructor builds the adapter
 * from getRestServerApiUrl and marks the wrapper working only if both the adapter and the service
 * proxy were created. The public methods mostly forward to the proxy, filling in the app user's id
 * and token from App's user service, and results arrive through the Callback passed in. Update and
 * login methods store the outgoing data on their callback first, which the callbacks use for
 * resending or for merging on success.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;
import android.widget.Toast;

import java.util.List;

import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.crypto.MCrypt;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Wrapper with the user related rest server api methods.
 */
public class UserRestApi extends RetrofitRestApi {

    private static final String LOG_TAG = UserRestApi.class.getSimpleName();

    /**
     * Becomes true only when the service proxy exists, so the forwarding methods, which all
     * dereference mRestApi, need isWorking() to be true.
     */
    private boolean mWorking = false;

    private UserRestServiceApi mRestApi = null;

    public UserRestApi mThis = this;

    private User.OnUserDatafetch mUserDataFetchListener;

    public boolean isWorking() {
        return mWorking;
    }

    private interface UserRestServiceApi {
        @GET("/users")
        void getUsers(@Query("mId") Integer mId, @Query("lut") String lut,
                             @Query("mOnline") boolean isOnlineRequest,
                             @Query("mRole") Integer role,
                             @Query("idsFilter") List<Integer> idsFilter,
                             Callback<List<User>> callback);


        @GET("/users/{mId}")
        void getUser(@Path("mId") int userId, Callback<User> callback);

        @POST("/login")
        void loginUser(@Query("mName") String username, @Query("mPass") String password,
                          @Query("forceLogin") boolean forceLogin,
                          Callback<Result> callback);

        @POST("/loginSocial")
        void loginSocialUser(@Body User user, Callback<Result> callback);

        /**
         * updateUser and setOnline post to the same path; one carries a User body, the other only
         * the mOnline query flag.
         */
        @POST("/users/{mId}")
        void updateUser(@Path("mId") int userId, @Query("mToken") String appUserToken, @Body User user,
                        Callback<Result> callback);

        @POST("/users/{mId}")
        void setOnline(@Path("mId") int userId, @Query("mToken") String appUserToken, @Query("mOnline") boolean online,
                       Callback<Result> callback);

        @POST("/users")
        void createUser(@Body User user, Callback<Result> callback);
    }

    public UserRestApi() {
        super();

        RestAdapter restAdapter = initRestAdapter(getRestServerApiUrl());
        if (restAdapter != null) {
            mRestApi = restAdapter.create(UserRestServiceApi.class);
            if (mRestApi == null) {
                Log.e(LOG_TAG, "UserRestApi: error creating UserRestServiceApi");
            } else {
                mWorking = true;
                Log.d(LOG_TAG, "INIT: UserRestApi: RestAdapter is going to be built with URL = " + getRestServerApiUrl());
            }
        } else {
            Log.e(LOG_TAG, "UserRestApi: error creating RestAdapter");
        }
    }

    public void restoreAppAndDbUserFromDb(RestoreAppAndDbUserFromDbCallback cb) {
        Log.d(LOG_TAG, "restoreAppAndDbUserFromDb : restoring dbUser from database...");
        // If the user service, app user or its id is missing, nothing is sent and cb is never
        // invoked.
        if (App.getUserService() == null ||
                App.getUserService().getAppUser() == null ||
                App.getUserService().getAppUserId() == null) {
            Log.e(LOG_TAG, "restoreDbUser : ERROR no proper appUser defined yet!!");
            return;
        }

        // note: we have to keep basic properties of current appUser so preserve those fields:
        User oldAppUser = User.createFromUser(App.getUserService().getAppUser());
        App.getUserService().clearAppUserAndDbUserData();

        // 1) restore appUser basic data that has to stay the same even after updating :
        App.getUserService().getAppUser().setId(oldAppUser.getId());
        App.getUserService().getAppUser().setName(oldAppUser.getName());
        App.getUserService().getAppUser().setPassword(oldAppUser.getPassword());
        App.getUserService().getAppUser().setToken(oldAppUser.getToken());
        App.getUserService().getAppUser().setRole(oldAppUser.getRole());

        // 2) restore dbUser basic data that has to stay the same even after updating :
        App.getUserService().getDbUser().setId(oldAppUser.getId());
        App.getUserService().getDbUser().setName(oldAppUser.getName());
        App.getUserService().getDbUser().setPassword(oldAppUser.getPassword());
        App.getUserService().getDbUser().setToken(oldAppUser.getToken());

        // The fresh user data is fetched by the preserved id, and cb handles the response.
        mRestApi.getUser(App.getUserService().getAppUserId(), cb);
    }

    protected void notifyFetchData() {
        if (mUserDataFetchListener != null) {
            mUserDataFetchListener.onSuccessUserDataFetch();
        }
    }

    public void getUsers(DateTime lut, boolean forceGetOnline, Integer role, List<Integer> idsFilter, Callback<List<User>> cb)
    {
        // lut is printed with App.sDateTimeFormatter; the requester's own id goes in mId.
        mRestApi.getUsers(App.getUserService().getAppUserId(), App.sDateTimeFormatter.print(lut), forceGetOnline, role, idsFilter, cb);
    }

    public void loginUser(String username, String password, boolean forceLogin, LoginUserCallback cb) {
        Log.d(LOG_TAG, "loginUser: username = " + username);
        MCrypt mcrypt = new MCrypt();
        // The password is encrypted with MCrypt and sent in that form as the mPass query value.
        String encodedPassword = mcrypt.encrypt(password);

        mRestApi.loginUser(username, encodedPassword, forceLogin, cb);
    }

    public boolean loginAppUser(boolean forceLogin, LoginUserCallback cb) {

        boolean ret = true;
        final User appUser = App.getUserService().getAppUser();

        // With login data present, appUser is set on the callback and the request is issued; a
        // true return means only that the request was sent.
        if (App.getUserService().hasAppUserLoginData()) {
            cb.setDataToSend(appUser);
            loginUser(appUser.getName(), appUser.getPassword(), forceLogin, cb);
        } else {
            Log.e(LOG_TAG, "loginAppUser: missing appUser's data required to login! Cancelled!");
            ret = false;
            // Without login data the callback is finished immediately with error type 101 and no
            // request is made.
            cb.setErrorType(101);
            cb.setFinished();
        }
        return ret;
    }

    public void loginSocialUser(User user, Callback<Result> cb) {
        mRestApi.loginSocialUser(user, cb);
    }

    public void createUser(User user, Callback<RetrofitRestApi.Result> cb) {
        mRestApi.createUser(user, cb);
    }

    // sends appUser's data to the server
    public void updateAppUser(User appUserDataToSend, final UpdateUserCallback cb) {
        // The data is set on the callback before the id check, so it is attached even when no
        // request follows.
        cb.setDataToSend(appUserDataToSend);

        final User appUser = App.getUserService().getAppUser();
        if (appUser.getId() != null) {

            Log.d(LOG_TAG, "updateAppUser, sending userData = " + appUserDataToSend.toString());
            // A non-null password in the outgoing data only logs a warning and, in debug mode,
            // shows a toast; the request is still sent.
            if(appUserDataToSend.getPassword() != null) {
                Log.w(LOG_TAG, "devtest::UserRestApi::updateAppUser, sending changed appUser password! - possibly error");
                if(Settings.isShowDebugInfo()) {
                    Toast.makeText(App.getAppContext(), "Sending changed appUser password! - possibly error", Toast.LENGTH_LONG).show();
                }
            }
            // The id and token come from the current app user, not from appUserDataToSend.
            mRestApi.updateUser(appUser.getId(), appUser.getToken(), appUserDataToSend, cb);
        } else {
            // With a null id nothing is sent and cb is never called back.
            L.et("App user ID is null !!!");
        }
    }

    // sends appUser's data to the server
    public void updateAppUser(User appUserDataToSend) {
        // Builds its own callback, so the caller gets no result; unlike the overload above, the
        // password is not checked.
        final UpdateUserCallback cb = new UpdateUserCallback();
        cb.setDataToSend(appUserDataToSend);

            final User appUser = App.getUserService().getAppUser();
            if (appUser.getId() == null) {
                L.et("App user ID is null !!!");
                return;
            }
            mRestApi.updateUser(appUser.getId(), appUser.getToken(), appUserDataToSend, cb);
    }

    public void setUserDataFetchListener(User.OnUserDatafetch userDataFetchListener) {
        mUserDataFetchListener = userDataFetchListener;
    }

    public void getUserWithId(int userId, Callback<User> cb) {
        // The null check comes first because comparing against a null Integer would fail on
        // unboxing; a match only logs a warning and the fetch still runs.
        if (App.getUserService().getAppUserId() != null &&
            userId == App.getUserService().getAppUserId()) {
            Log.w(LOG_TAG, "getUserWithId: updating appUser!!");
        }
        mRestApi.getUser(userId, cb);
    }

    public void updateUserForTestsOnly(int userId, User userDataToSend, UpdateUserCallback cb) {
        cb.setDataToSend(userDataToSend);
        // Sends to any given user id with this literal token in place of the app user's token.
        mRestApi.updateUser(userId, "YOUR_API_TOKEN", userDataToSend, cb);
    }

}
