/*
 * Stand-in for the Google Maps Android API's Marker (the maps come from Google Play services, a
 * host program of the device, absent here): a marker kept in memory by the GoogleMap stand-in,
 * holding the position, title, visibility and alpha that are read back; remove() takes it off its
 * map.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final String mId;
    private final Collection<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;
    private boolean mVisible;
    private float mAlpha = 1.0f;

    /**
     * Made by the GoogleMap stand-in; mapMarkers is the map's collection this marker sits in.
     */
    public Marker(String id, MarkerOptions options, Collection<Marker> mapMarkers) {
        mId = id;
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mVisible = options.mVisible;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
