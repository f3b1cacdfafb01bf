/*
 * Stand-in for the Google Maps Android API's MapsInitializer (the maps come from Google Play
 * services, a host program of the device, absent here): there is nothing to load, so it reports
 * ConnectionResult.SUCCESS.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
