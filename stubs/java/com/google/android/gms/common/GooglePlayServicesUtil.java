/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the Play services app is a host
 * program of the device, absent here): the stand-ins in this tree are always there, so the
 * services are reported present (ConnectionResult.SUCCESS).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the error code; with the services always present the app never asks
     * for it.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
