/*
 * Stand-in for the Google Maps Android API's PolylineOptions (the maps come from Google Play
 * services, a host program of the device, absent here): takes the points, colour and width the
 * app sets on a new line; nothing reads them.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
