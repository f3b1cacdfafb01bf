/*
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory (the maps come from Google
 * Play services, a host program of the device, absent here): makes the icons of a drawable id or
 * a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
