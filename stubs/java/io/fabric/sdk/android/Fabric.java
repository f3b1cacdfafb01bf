/*
 * Stand-in for Fabric (a crash-report service, not reachable here): with() only logs the kits it
 * is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String LOG_TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(LOG_TAG, "kit " + kit.getClass().getSimpleName() + " started (stand-in, reports go to the log)");
        }
    }
}
