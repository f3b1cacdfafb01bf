/*
 * Stand-in for the Google Maps Android API's Circle (the maps come from Google Play services, a
 * host program of the device, absent here): a circle kept in memory by the GoogleMap stand-in,
 * holding the values of its CircleOptions; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> mMapCircles;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mFillColor;
    private final float mStrokeWidth;

    /**
     * Made by the GoogleMap stand-in; mapCircles is the map's collection this circle sits in.
     */
    public Circle(CircleOptions options, Collection<Circle> mapCircles) {
        mMapCircles = mapCircles;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mFillColor = options.mFillColor;
        mStrokeWidth = options.mStrokeWidth;
    }

    public void remove() {
        mMapCircles.remove(this);
    }
}
