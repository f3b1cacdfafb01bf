/*
 * Stand-in for the Google Maps Android API's Circle (the maps come from Google Play services, a
 * host program of the device, absent here): nothing is drawn or kept, so remove() has nothing to do.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    public void remove() {
    }
}
