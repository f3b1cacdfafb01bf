/*
 * Stand-in for the Google Maps Android API's CircleOptions (the maps come from Google Play
 * services, a host program of the device, absent here): the values the app sets on a new circle.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng mCenter;
    double mRadius = 0;
    int mFillColor = 0;
    float mStrokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        mRadius = radiusMeters;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }
}
