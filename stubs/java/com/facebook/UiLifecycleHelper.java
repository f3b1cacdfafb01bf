/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (Facebook sign-in is an online service not
 * reachable here): between onCreate and onDestroy its status callback hears the sessions that the
 * Session stand-in opens. There is no login activity, so the other lifecycle calls do nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.sHelperCallbacks.add(mCallback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        Session.sHelperCallbacks.remove(mCallback);
    }
}
