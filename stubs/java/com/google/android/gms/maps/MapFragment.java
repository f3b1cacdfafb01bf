/*
 * Stand-in for the Google Maps Android API's MapFragment (the maps come from Google Play services,
 * a host program of the device, absent here): a framework Fragment usable in a layout
 * (<fragment class="com.google.android.gms.maps.MapFragment"/>) whose view is a plain empty View;
 * getMap() hands out this fragment's GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public final GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
