/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor (the maps come from Google Play
 * services, a host program of the device, absent here): a marker icon; nothing is drawn, so it
 * keeps nothing of the drawable or bitmap it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
