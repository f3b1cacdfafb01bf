/*
 * Stand-in for the Google Maps Android API's GoogleMap (the maps come from Google Play services, a
 * host program of the device, absent here): nothing is drawn; the map keeps its markers, camera
 * position and the listeners set on it in memory. Camera moves take effect at once. Circles, lines,
 * padding and layer switches are taken and not kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId = 0;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextMarkerId++), options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }
}
