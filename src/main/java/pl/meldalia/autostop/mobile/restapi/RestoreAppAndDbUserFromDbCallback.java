/*
 * Retrofit callback that receives the current user from the server. When the reply's id matches
 * the in-memory app user, it copies the reply into both the db user and the app user, saves each
 * to preferences and asks the rest API to fetch data. Failures, null replies and mismatched ids
 * are only logged. The subclass in LoginUserCallback calls super.success first and relies on this
 * copy having been made.
 */
package pl.meldalia.autostop.mobile.restapi;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestoreAppAndDbUserFromDbCallback implements Callback<User> {

    private final static String LOG_TAG = RestoreAppAndDbUserFromDbCallback.class.getSimpleName();


    @Override
    public void failure(RetrofitError error) {
        Log.e(LOG_TAG, "getAppUser : retrofit error=" + error.getMessage());
    }

    @Override
    public void success(User user, Response response) {
        Log.d(LOG_TAG, "RestoreAppAndDbUserFromDbCallback::success");
        User appUser = App.getUserService().getAppUser();
        if (user != null && user.getId().equals(appUser.getId())) {
            user.setRole(null); //remove role set in this context
            User dbUser = App.getUserService().getDbUser();
            if (dbUser == null) {
                Log.e(LOG_TAG, "restoreDbUserFromDb::dbUser==null -> SHOULD NOT HAPPEN!");
            } else {
                // The db user is updated and stored before the app user, and notifyFetchData runs
                // only after both are saved.
                dbUser.updateFromUser(user);
                App.getUserPrefs().storeDbUser();

                appUser.updateFromUser(user);
                App.getUserPrefs().storeAppUser();

                Log.d(LOG_TAG, "RestoreAppAndDbUserFromDbCallback : Successfully restored dbUser from database");
                Log.v(LOG_TAG, "RestoreAppAndDbUserFromDbCallback : restored dbUser = " + dbUser.toString());

                App.getUserService().getRestApi().notifyFetchData();
            }
        } else {
            Log.w(LOG_TAG, "RestoreAppAndDbUserFromDbCallback::!(user != null && user.getId().equals(appUser.getId()))");
        }
    }
}
