/*
 * Stand-in for the Google Maps Android API's GoogleMap (the maps come from Google Play services, a
 * host program of the device, absent here): nothing is drawn; the map keeps its markers, circles,
 * lines, camera position, padding, layer switches and the listeners set on it in memory. Camera
 * moves take effect at once, and an animation's callback gets onFinish right away.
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
        void onFinish();

        void onCancel();
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private int mNextMarkerId = 0;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int[] mPadding = new int[4];
    private boolean mMyLocationEnabled = false;
    private boolean mBuildingsEnabled = true;
    private boolean mIndoorEnabled = true;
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
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[] { left, top, right, bottom };
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }
}
