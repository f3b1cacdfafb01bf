/*
 * Stand-in for Google Play services' LocationClient (the Play services app is a host program of
 * the device, absent here): connect() reports onConnected on the main looper; location updates
 * come from Android's own LocationManager (the GPS and network providers, whichever exist), and
 * each fix is delivered by sending the caller's PendingIntent with the fix in the extra
 * KEY_LOCATION_CHANGED ("com.google.android.location.LOCATION").
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play services, connecting never fails, so the failure listener given to the constructor
 * is dropped. Updates for a PendingIntent come straight from the platform's GPS and network
 * providers, with no fused position.
 */
public class LocationClient {

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private static final String LOG_TAG = "LocationClient";

    private final Context mContext;
    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
    private boolean mConnected = false;
    private final Map<PendingIntent, LocationListener> mListeners = new HashMap<PendingIntent, LocationListener>();

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                if (mConnectionCallbacks != null) {
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        for (PendingIntent pendingIntent : mListeners.keySet().toArray(new PendingIntent[0])) {
            removeLocationUpdates(pendingIntent);
        }
        mConnected = false;
    }

    public boolean isConnectionCallbacksRegistered(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        return mConnectionCallbacks == callbacks;
    }

    public void registerConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        mConnectionCallbacks = callbacks;
    }

    public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        if (mConnectionCallbacks == callbacks) {
            mConnectionCallbacks = null;
        }
    }

    /**
     * No connected check is made here, unlike Play services, which throws IllegalStateException
     * when the client is not connected. The request's priority and fastest interval are not used.
     */
    public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(callbackIntent);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fix = new Intent();
                fix.putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(mContext, 0, fix);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(LOG_TAG, "location not delivered, the PendingIntent is cancelled");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), listener, Looper.getMainLooper());
            }
        }
        mListeners.put(callbackIntent, listener);
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        LocationListener listener = mListeners.remove(callbackIntent);
        if (listener != null) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(listener);
        }
    }
}
