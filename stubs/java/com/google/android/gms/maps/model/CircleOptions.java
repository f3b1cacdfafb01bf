/*
 * Stand-in for the Google Maps Android API's CircleOptions (the maps come from Google Play
 * services, a host program of the device, absent here): takes the values the app sets on a new
 * circle; nothing reads them.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
