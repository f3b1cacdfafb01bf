/*
 * Stand-in for the Google Maps Android API's Polyline (the maps come from Google Play services, a
 * host program of the device, absent here): a line kept in memory by the GoogleMap stand-in,
 * holding the values of its PolylineOptions; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> mMapPolylines;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /**
     * Made by the GoogleMap stand-in; mapPolylines is the map's collection this line sits in.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> mapPolylines) {
        mMapPolylines = mapPolylines;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
