/*
 * Owns the Google Play Services location client, a GPS on/off watcher and the rules for accepting
 * fixes. Construction runs initService, which builds the connection callbacks, the client, the
 * GpsStatusHelper and a main-thread loop that re-checks GPS state, and queues a finish task that
 * tears them down. startLocationTracking connects the client; onConnected then requests updates
 * through a broadcast PendingIntent aimed at LocationRecever and pushes the last known device
 * location to the receiver at once. checkLocationQuality and mAccuracyOfLastSavedLocation decide
 * which fixes are kept, and stopLocationTracking undoes the request, the connection and the
 * receiver registration.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.FinishTasksManager;
import pl.meldalia.autostop.mobile.HeyAutoService;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.utils.L;

public class GeoLocationService implements HeyAutoService {

    protected static final String LOG_TAG = GeoLocationService.class.getSimpleName() + App.getAppInstanceLogTag();

    private GpsStatusHelper mGpsStatusHelper;
    private PendingIntent mPendingIntent;
    private LocationRecever mLocationReceiver = new LocationRecever();
    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks = null;
    private LocationClient mLocationClient = null;
    /**
     * Set true as soon as a connection is requested, before onConnected runs, and cleared only
     * when a connected client is stopped.
     */
    private boolean mLocationTracked = false;
    private Context mContext = null;
    private boolean mIsGpsStatusTestingWorking = false;
    /**
     * Generation counter for the GPS check loop; each start bumps it so runnables from an earlier
     * loop stop rescheduling.
     */
    private int mGpsStatusTestingRunId = 0;
    /**
     * Baseline for checkLocationQuality; 1000 means no fix has been saved yet, and
     * resetLastLocationAccuracy restores it.
     */
    private float mAccuracyOfLastSavedLocation = 1000f;


    /**
     * Only logs the error code; no reconnect is attempted from here.
     */
    private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {

        /*
         * Called by Location Services if the connection to the location client
         * cannot be established.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Log the error code on failure
            L.e(LOG_TAG, "GPS ERROR, ConnectionFailed, errorCode=" + connectionResult.getErrorCode());
        }
    };

    public GeoLocationService(){
        L.d("gps constructing GeoLocationService");
        mContext = App.getAppContext();
        initService();
    }

    @Override
    public boolean isWorking() {
        // A client that is still connecting after connect() counts as not working.
        boolean isWorking = (mLocationClient != null && mLocationClient.isConnected());
        L.d("isWorking = " + isWorking);
        return isWorking;
    }

    /**
     * initConnectionCallbacks must run before initLocationTracker, because the client is
     * constructed with whatever mConnectionCallbacks holds at that moment.
     */
    private void initService() {
        L.d("gps initiating geolocation service...");
        resetLastLocationAccuracy();
        initConnectionCallbacks();
        initLocationTracker();
        initGpsHelper();
        startGpsStatusTestingService();
        addStopGpsRelatedServicesToFinishTasks();
    }

    public float getAccuracyOfLastSavedLocation() {
        return mAccuracyOfLastSavedLocation;
    }

    public LocationRecever getLocationReceiver() {
        return mLocationReceiver;
    }

    private void initGpsHelper() {
        mGpsStatusHelper = new GpsStatusHelper();
        mGpsStatusHelper.registerGpsListener();
    }

    public GpsStatusHelper getGpsStatusHelper() {
        return mGpsStatusHelper;
    }

    private void runGpsStatusTestingService() {
        L.d("adamtest::runGpsStatusTestingService");
        // Example: a loop started as run 1, then a stop and start, sets the id to 2; run 1's next
        // tick sees 1 != 2 and does not repost, leaving only run 2 alive.
        final int runId = ++mGpsStatusTestingRunId;
        Runnable gpsTestingTask = new Runnable() {

            @Override
            public void run() {
                L.d("GPS status testing service:: Checking gps status...");
                // The flag ends the loop after stopGpsStatusTestingService; the id ends superseded
                // loops even when a restart has set the flag back to true.
                if (mIsGpsStatusTestingWorking && runId == mGpsStatusTestingRunId) {
                    // checkIfGpsIsOn is only called when the dialog manager has no dialog with
                    // this id; the loop reschedules either way.
                    if(App.getDialogManager().getDialogWithId("GPS Dialog") == null){
                        App.getGeoLocationService().checkIfGpsIsOn();
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this, Settings.getGpsStatusTestingInterval().intValue());
                }
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        // The first check happens one interval after start, not immediately.
        handler.postDelayed(gpsTestingTask, Settings.getGpsStatusTestingInterval().intValue());
    }

    public void startGpsStatusTestingService() {
        // Guarding on the flag stops a second start from running two loops in parallel.
        if (!mIsGpsStatusTestingWorking) {
            L.d("gps status testing service has been started...");
            mIsGpsStatusTestingWorking = true;
            runGpsStatusTestingService();
        } else {
            L.d("gps status testing service has been already started...");
        }
    }

    public void stopGpsStatusTestingService() {
        L.d("gps status testing service has been stopped...");
        // Only clears the flag; the pending runnable still fires once more and then exits without
        // rescheduling.
        mIsGpsStatusTestingWorking = false;
    }

    public boolean isGpsStatusTestingWorking() {
        return mIsGpsStatusTestingWorking;
    }

    private void addStopGpsRelatedServicesToFinishTasks() {
        // Fields are read when the task runs, so it acts on the helper current at that time.
        FinishTasksManager.getManager().addTaskToQueue(new Runnable() {
            @Override
            public void run() {
                L.d(LOG_TAG, "stopGpsRelatedServices task executed");
                stopGpsStatusTestingService();
                if (mGpsStatusHelper != null) {
                    mGpsStatusHelper.unregisterGpsListener();
                }
                if (App.getGeoLocationService() != null) {
                    App.getGeoLocationService().stopLocationTracking();
                }
            }
        });
    }

    public boolean isLocationTracked() {
        return mLocationTracked;
    }

    public void resetLastLocationAccuracy() {
        mAccuracyOfLastSavedLocation = 1000f;
    }

    private void initLocationTracker() {
        // Without Play Services mLocationClient stays null, so startLocationTracking returns early
        // and isWorking reports false.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            if (mLocationClient == null) {
                mLocationClient = new LocationClient(mContext, mConnectionCallbacks, mConnectionFailedListener);
            } else {
                L.d(LOG_TAG, "adamtest::initLocationTracker gps location tracker already exists");
            }
            L.d(LOG_TAG, "adamtest::gps location tracker initiation succeded");
        } else {
            L.e(LOG_TAG, "gps location tracker initiation failed");
        }
    }

    /**
     * Does nothing without the client from initLocationTracker, which is null when Play Services
     * was unavailable.
     */
    public void startLocationTracking() {
        if (mLocationClient == null) {
            L.e(LOG_TAG, "gps location client is not available");
            return;
        }
        if (!mLocationClient.isConnected()) {
            L.d(LOG_TAG, "adamtest::startLocationTracking::gps connecting mLocationClient");
            // Re-registered here because stopLocationTracking unregisters the callbacks before
            // disconnecting.
            if (!mLocationClient.isConnectionCallbacksRegistered(mConnectionCallbacks)) {
                mLocationClient.registerConnectionCallbacks(mConnectionCallbacks);
            }
            // connect() is asynchronous; updates are requested only later, in onConnected.
            mLocationClient.connect();
            mLocationTracked = true;
            L.d("adamtest::startLocationTracking::gps registering location receiver...");
            // The receiver is initialised here whether or not the connection later succeeds.
            getLocationReceiver().initLocationReceiver();
        } else {
            L.d(LOG_TAG, "adamtest::INIT: gps location client already connected");
        }
    }

    public void stopLocationTracking() {

        // Called while the client is still connecting, this block is skipped: only the receiver is
        // unregistered and mLocationTracked stays true.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            if (mPendingIntent != null) {
                L.d("adamtest::stopLocationTracking::removing location updates and cancelling PendingIntent...");
                mLocationClient.removeLocationUpdates(mPendingIntent);
                mPendingIntent.cancel();
                // Clearing it lets the next onConnected create a new intent and request updates
                // again.
                mPendingIntent = null;
            }

            mLocationClient.unregisterConnectionCallbacks(mConnectionCallbacks);

            L.d("adamtest::stopLocationTracking::disconnecting mLocationClient...");
            mLocationClient.disconnect();
            mLocationTracked = false;
        }
        L.d("adamtest::unregistering gps location receiver...");
        getLocationReceiver().unregister();
        L.d(LOG_TAG, "adamtest::FINISH: gps location tracking STOPPED");
    }

    private void initConnectionCallbacks() {
    // Connection callbacks
        // onConnected is called when Google Play Services is connected. The location request is triggered there

        mConnectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {

            @Override
            public void onDisconnected() {
                L.d("gps onDisconnected");
                stopLocationTracking();
            }

            @Override
            public void onConnected(Bundle arg0) {
                L.d("gps onConnected: start");
                if (mLocationClient.isConnected()) {
                    L.d("gps onConnected: mLocationClient.isConnected");
                    // mPendingIntent doubles as the already-requested marker, so repeated
                    // onConnected calls do not register a second update request.
                    if (mPendingIntent == null) {

                        mPendingIntent = preparePendingIntent();

                        LocationRequest locationRequest = LocationRequest.create();
                        // Updates at most every 2 s, at high accuracy, and only after the device
                        // has moved at least 20 m.
                        locationRequest.setFastestInterval(2000L);
                        locationRequest.setSmallestDisplacement(20f);
                        locationRequest.setInterval(2000L)
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        mLocationClient.requestLocationUpdates(locationRequest, mPendingIntent);

                        LocationManager locManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                        // The GPS provider's cached fix is preferred; the network provider is only
                        // the fallback when GPS has none.
                        Location lastKnownLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastKnownLocation == null) {
                            lastKnownLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }

                        if (lastKnownLocation != null) {
                            Log.d(LOG_TAG, "adamtest::onConnected::lastKnownLocation exists (accuracy=" + lastKnownLocation.getAccuracy() +
                                    "): locLat=" + lastKnownLocation.getLatitude() + ", locLng=" + lastKnownLocation.getLongitude());
                            Intent intent = new Intent(mContext, LocationRecever.class);
                            // 999 sits just under the reset baseline of 1000, so
                            // checkLocationQuality would accept it against a fresh baseline and
                            // also accept any later fix better than 999; a fix worse than 1000
                            // keeps its accuracy and would fail that check.
                            if (lastKnownLocation.getAccuracy() <= 1000f) {
                                Log.d(LOG_TAG, "adamtest::onConnected::setting fake accuracy of the lastKnownLocation to 999");
                                lastKnownLocation.setAccuracy(999f);
                            }
                            intent.putExtra("com.google.android.location.LOCATION", lastKnownLocation);
                            // Calls onReceive synchronously rather than broadcasting, with the
                            // location under the same extra key that sendFakeLocationForTestsOnly
                            // uses.
                            getLocationReceiver().onReceive(App.getAppContext(), intent);

                        } else {
                            // Reached only when neither provider has a cached fix; nothing is
                            // shown if App has no map activity.
                            showWaitDialogInMapActivity();
                        }
                    } else {
                        L.d(LOG_TAG, "adamtest::ConnectionCallbacks::onConnected mPendingIntent already exists");
                    }
                } else {
                    L.d("gps onConnected: mLocationClient is NOT Connected. Starting location tracking..");
                    // Reached only if the client reports not connected inside its own onConnected
                    // callback; startLocationTracking then calls connect again.
                    startLocationTracking();
                }
            }

            private PendingIntent preparePendingIntent() {
                // Create the PendingIntent
                Intent locationReceiverIntent = new Intent(mContext, LocationRecever.class);
                // FLAG_CANCEL_CURRENT cancels any existing matching broadcast intent with request
                // code 0 before creating a new one, so the old token stops delivering.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, locationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                return pendingIntent;
            }
        };
    }

    /**
     * Fixes within 40 m are always kept; worse ones only if strictly better than the last saved
     * accuracy. Example from 1000: 300 kept (baseline 300), 500 dropped, 35 kept (baseline 35), 60
     * dropped, 38 kept. Once a fix within 40 m is saved, every fix worse than 40 m is dropped
     * until resetLastLocationAccuracy.
     */
    public boolean checkLocationQuality(Location location) {
        boolean isLocationOk = true;
        if (location.getAccuracy() > 40f) {
            if (mAccuracyOfLastSavedLocation > location.getAccuracy()) {
                Log.d(LOG_TAG, "adamtest::gps onLocationChanged (accuracy=" + location.getAccuracy() +
                        "): locLat=" + location.getLatitude() + ", locLng=" + location.getLongitude() + "[OK => CURRENT_ACCURRACY is better then PREV_ACCURACY]");
                mAccuracyOfLastSavedLocation = location.getAccuracy();
            } else {
                Log.d(LOG_TAG, "adamtest::gps onLocationChanged (accuracy=" + location.getAccuracy() +
                        "): locLat=" + location.getLatitude() + ", locLng=" + location.getLongitude() + "[REMOVED]");
                isLocationOk = false;
            }
        } else {
            Log.d(LOG_TAG, "adamtest::gps onLocationChanged (accuracy=" + location.getAccuracy() +
                    "): locLat=" + location.getLatitude() + ", locLng=" + location.getLongitude() + "[OK]");
            mAccuracyOfLastSavedLocation = location.getAccuracy();
        }
        return isLocationOk;
    }

    private void showWaitDialogInMapActivity() {
        MapActivity mapActivity = App.getMapActivity();
        if (mapActivity != null) {
            mapActivity.showLocationWaitDialog(1);
        }
    }

    public void checkIfGpsIsOn() {
        getGpsStatusHelper().checkIfGpsIsOn();
    }

    /**
     * returns true if change of location is bigger than the given distance,
     * or if there is no old location
     */
    public boolean isLocationChangeBiggerThanLinearDistance(Location oldLocation, Location newLocation, float distance) {
        // Example: a null old location gives true, a null new one gives false; 25 m moved against
        // a threshold of 20 gives true, exactly 20 gives false because the comparison is strict.
        boolean metDistance = true;

        if (oldLocation != null) {
            if (newLocation == null) {
                metDistance = false;
            } else {
                float distCovered = oldLocation.distanceTo(newLocation);
                Log.d(LOG_TAG, "location change = " + distCovered);
                metDistance = distCovered > distance;
            }
        }
        return metDistance;
    }

    @Override
    public void reInitService() {
        // Builds new callbacks and a new helper, keeps an existing client that was constructed
        // with the earlier callbacks, and queues another finish task; startLocationTracking
        // registers the new callbacks on the next connect.
        L.d("reinit gps service");
        initService();
    }

    public void stopReceivingRealGpsUpdatesForTestsOnly(){
        Log.d(LOG_TAG, "adamtest::stopReceivingUpdatesForTestsOnly");
        if(mLocationClient != null && mLocationClient.isConnected()) {
            Log.d(LOG_TAG, "adamtest::stopReceivingUpdatesForTestsOnly: receiving updates stopped");
            // Updates stop, but mPendingIntent and the connection are kept, so a later onConnected
            // sees the intent and does not request updates again.
            mLocationClient.removeLocationUpdates(mPendingIntent);
            mLocationClient.unregisterConnectionCallbacks(mConnectionCallbacks);
        }
    }

    public void sendFakeLocationForTestsOnly(Location fakeLocation){
        Log.d(LOG_TAG, "adamtest::sendFakeLocationForTestsOnly::location (accuracy=" + fakeLocation.getAccuracy() +
                "): locLat=" + fakeLocation.getLatitude() + ", locLng=" + fakeLocation.getLongitude());
        Intent intent = new Intent(mContext, LocationRecever.class);
        intent.putExtra("com.google.android.location.LOCATION", fakeLocation);
        // Sent as an explicit broadcast to the same receiver class the update PendingIntent
        // targets, under the key onConnected also uses.
        App.getAppContext().sendBroadcast(intent);
    }



}
