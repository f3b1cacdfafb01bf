/*
 * Stand-in for the Google Maps Android API's CameraUpdate (the maps come from Google Play
 * services, a host program of the device, absent here): a camera move made by
 * CameraUpdateFactory, applied by the GoogleMap stand-in to its current camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** the whole new position, or null to keep the zoom and move to mTarget */
    private final CameraPosition mPosition;
    private final LatLng mTarget;

    CameraUpdate(CameraPosition position, LatLng target) {
        mPosition = position;
        mTarget = target;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition(mTarget, current.zoom);
    }
}
