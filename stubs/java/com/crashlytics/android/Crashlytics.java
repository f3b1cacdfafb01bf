/*
 * Stand-in for Crashlytics (a crash-report service, not reachable here): keys and caught
 * exceptions are written to the Android log instead of being reported.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String LOG_TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(LOG_TAG, "key " + key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(LOG_TAG, "logged exception", throwable);
    }
}
