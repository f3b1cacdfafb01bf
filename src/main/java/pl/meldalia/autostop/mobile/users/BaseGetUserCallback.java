/*
 * Retrofit callback base for fetching a User. Success only logs the user's id, full name and
 * response body, and failure logs the error message; subclasses can override both methods.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseGetUserCallback implements Callback<User> {

    @Override
    public void success(User user, Response response) {
        Log.d("mastest", "user.id=" + user.getId());
        Log.d("mastest", "user.fullName=" + user.getFullName());
        Log.d("mastest", "responseBody=" + response.getBody());
    }

    @Override
    public void failure(RetrofitError error) {
        String errorMessage = error.getMessage();
        // A RetrofitError can carry no message, so fixed text is logged in its place.
        if (errorMessage == null) {
            errorMessage = "Undefined ERROR during connection";
        }
        Log.d("mastest", "BaseGetUserCallback:failure=" + errorMessage);
    }
}
