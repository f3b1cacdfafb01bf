/*
 * Receives location broadcasts, stores the fix on the app user and keeps the user's online state
 * and map in step with it. onReceive first checks that a location, the app user and the first pool
 * of services are all present. When device GPS is the configured source, it updates the user's
 * location and refreshes ETAs and markers after a move of more than 100 metres. It then asks the
 * server to set the user online when the fix and the user's data qualify. register, unregister and
 * initLocationReceiver attach and detach this receiver on the application context.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

import retrofit.RetrofitError;

public class LocationRecever extends BroadcastReceiver {

    protected static final String LOG_TAG = LocationRecever.class.getSimpleName() + App.getAppInstanceLogTag();

    public LocationRecever() {
        L.d("LocationRecever is being constructed...");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d("gps onReceive:");

        // Without the location extra the broadcast is only logged as a warning.
        if (intent.hasExtra("com.google.android.location.LOCATION")) {

            Location location = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
            if(location == null) {
                L.e("gps onReceive: null location has been received!!");
            } else {
                User appUser = App.getUserService().getAppUser();
                if(appUser == null) {
                    L.e("gps onReceive: Can't perform method! AppUser == null!!");
                } else {
                    if(!App.isFirstPoolOfServicesInitiated()) {
                        L.e("gps onReceive: first pool of services it not initiated!! Can't perform method!");
                    } else {
                        GeoLocationService geoService = App.getGeoLocationService();

                        // When device GPS is not the configured source, the received fix is not
                        // used at all.
                        if(Settings.isGpsLocationFromDevice()) {

                            L.d("gps onReceive: setting appUser's location = " + location);
                            appUser.setLocation(location);

                            // The previous reference location marks where ETAs were last reset,
                            // and Location.distanceTo returns metres. ETAs, markers, the open info
                            // panel and the drivers list are refreshed only once the user is more
                            // than 100 m from it. For example, a move of 150 m triggers a refresh
                            // and becomes the new reference, while 80 m does not.
                            if(appUser.getPreviousReferenceLocation() != null && appUser.getLocation() != null) {
                                if(appUser.getPreviousReferenceLocation().distanceTo(appUser.getLocation()) > 100.0F) {
                                    appUser.setPreviousReferenceLocation(appUser.getLocation());
                                    App.getUserService().resetEtaForAllOnlineUsers();
                                    App.getMarkerManager().updateAllOnlineUsersMarkers();
                                    if(!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                                        App.getMyMapFragment().getUserInfoPanel().refresh();
                                    }
                                    if(App.getDriversListManager() != null) {
                                        App.getDriversListManager().redraw();
                                    }
                                }
                            } else {
                                //initializing it for first time
                                appUser.setPreviousReferenceLocation(appUser.getLocation());
                            }


                            // Users with no role yet get no marker and are never set online here.
                            if(appUser.getRole() != null) {
                                App.getUserService().createOrUpdateAppUserMapMarker();
                                // Any role other than ROLE_DRIVER is checked against the passenger
                                // data requirements.
                                User.UserAbilityType abilityType = appUser.getRole() == User.ROLE_DRIVER ? User.UserAbilityType.ABLE_TO_ACT_AS_DRIVER : User.UserAbilityType.ABLE_TO_ACT_AS_PASSENGER;
                                // Online status is requested only when the fix passes the geo
                                // service's quality check and the user has the data the role
                                // needs; otherwise nothing is sent.
                                if(geoService.checkLocationQuality(location) && appUser.hasMinimalSetOfDataTo(abilityType)) {
                                    //set user as online
                                    App.getUserService().setAppUserOnline(new UpdateUserCallback() {

                                        @Override
                                        protected void onResponseError(RetrofitError error) {
                                            super.onResponseError(error);
                                            App.getUserService().setAppUserOfflineButDontCommit();
                                        }

                                        @Override
                                        protected void onFinishWithError() {
                                            super.onFinishWithError();
                                            Log.w(LocationRecever.LOG_TAG, "devtest::LocationRecever::onReceive::onFinish");
                                            App.getUserService().setAppUserOfflineButDontCommit();
                                        }

                                        @Override
                                        protected void onFinishWithSuccess() {
                                            super.onFinishWithSuccess();
                                            App.getUserService().setAppUserOnlineButDontCommit();
                                        }

                                    });

                                }
                            }

                        }

                    }
                }
            }
        } else {
            L.w("gps onReceive - no location has changed!");
        }

    }

    public boolean register() {
        return register(App.getAppContext());
    }

    public boolean register(Context context) {
        L.d("registering gps receiver...");
        // registerReceiver returns the sticky broadcast matching the filter, or null when there is
        // none, so false here only means no sticky intent came back; the receiver is registered
        // either way.
        Intent intent = context.registerReceiver(this, new IntentFilter());
        if(intent == null) {
            L.d("registering gps receiver...ERROR - null intent has been returned as result!");
            return false;
        } else {
            L.d("registering gps receiver...done");
        }
        return true;
    }

    public boolean unregister() {
        boolean wasSuccessfullyUnregistered = true;
        try {
            App.getAppContext().unregisterReceiver(this);
            L.d("gps receiver was successfully unregistered");
        } catch(IllegalArgumentException e) {
            wasSuccessfullyUnregistered = false;
            L.w("Can't unregister gps receiver - it is not registered!");
        }
        return wasSuccessfullyUnregistered;
    }

    /**
     * unregisters this receiver (if registered) and registers it again
     */
    public void initLocationReceiver() {
        // Unregistering first keeps the receiver from being registered twice, and a failed
        // unregister is ignored.
        unregister();
        register();
    }

}
