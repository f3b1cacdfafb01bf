package pl.meldalia.autostop.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * Google+ sign-in of the login screen. connect() connects the PlusClient; once signInWithGplus()
 * was asked for and the client is connected, the account's profile goes to the GPlusLoginStatus
 * listener as a Bundle (keys gp_id, gp_name, gp_email, gp_birth, gp_gender, gp_photo, gp_profile).
 */
public class GoogleUtils implements GooglePlayServicesClient.ConnectionCallbacks {

    private static final String LOG_TAG = GoogleUtils.class.getSimpleName();

    public interface GPlusLoginStatus {
        void onSuccessGPlusLogin(Bundle profile);
    }

    private PlusClient mPlusClient;
    private GPlusLoginStatus mLoginStatus;
    private boolean mSignInClicked = false;

    public GoogleUtils(Activity activity) {
        mPlusClient = new PlusClient(activity, this);
    }

    public void setLoginStatus(GPlusLoginStatus loginStatus) {
        mLoginStatus = loginStatus;
    }

    public void connect() {
        if (!mPlusClient.isConnected()) {
            mPlusClient.connect();
        }
    }

    /**
     * Delivers the profile now when connected, otherwise when the connection comes up.
     */
    public void signInWithGplus() {
        mSignInClicked = true;
        if (mPlusClient.isConnected()) {
            sendProfile();
        }
    }

    public void signOutFromGplus() {
        mSignInClicked = false;
        if (mPlusClient.isConnected()) {
            mPlusClient.disconnect();
            Log.d(LOG_TAG, "signed out from G+");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in starts no activity of its own, so there is no result to handle.
        Log.d(LOG_TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(LOG_TAG, "G+ connected");
        if (mSignInClicked) {
            sendProfile();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(LOG_TAG, "G+ disconnected");
    }

    private void sendProfile() {
        mSignInClicked = false;
        Bundle profile = new Bundle();
        profile.putString("gp_id", mPlusClient.getId());
        profile.putString("gp_name", mPlusClient.getDisplayName());
        profile.putString("gp_email", mPlusClient.getAccountName());
        profile.putString("gp_birth", mPlusClient.getBirthday());
        profile.putInt("gp_gender", mPlusClient.getGender());
        profile.putString("gp_photo", mPlusClient.getImageUrl());
        profile.putString("gp_profile", mPlusClient.getUrl());
        mLoginStatus.onSuccessGPlusLogin(profile);
    }
}
