/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor (the maps come from Google Play
 * services, a host program of the device, absent here): remembers the drawable id or the bitmap
 * a marker icon was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int mResourceId;
    final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }
}
