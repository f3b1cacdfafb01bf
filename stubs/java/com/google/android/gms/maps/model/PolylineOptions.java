/*
 * Stand-in for the Google Maps Android API's PolylineOptions (the maps come from Google Play
 * services, a host program of the device, absent here): the points, colour and width the app sets
 * on a new line.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mColor = 0xff000000;
    float mWidth = 10f;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }
}
