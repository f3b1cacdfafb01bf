/*
 * Wraps the Google Map hosted in the app's map fragment and drives its camera. The constructor
 * initializes Google Maps services. Only on success does it call initMap, which fetches the
 * GoogleMap, enables map layers, registers a tap listener, restores the saved destination and
 * schedules a camera set-up that retries on the main looper until the app user's location is
 * known. The remaining public methods move the camera to a user, to a stored center, or to bounds
 * that cover several markers, reaching collaborators through App's static accessors. State shared
 * between these paths is mMap, mCenterLocation and mIsCameraInitiallyZoomedIn. Camera methods
 * dereference mMap unchecked, so initMap must have found a map before they run.
 */
package pl.meldalia.autostop.mobile.map;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.place.PlaceDetail;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.UserInfoPanel;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * One instance is expected to be registered in App, because several methods call back through
 * App.getMapService() rather than using this instance directly.
 */
public class MapService {

    protected static final String LOG_TAG = MapService.class.getSimpleName();

    /**
     * Assigned true only in the constructor, after Maps services initialized and initMap left a
     * non-null map. No shown code resets it.
     */
    private boolean mWorking = false;
    /**
     * Set only by initiateCameraAndMarkers after the first camera animation. It ends the retry
     * loop in initMap and gates isAppUserLocationInitiated.
     */
    private boolean mIsCameraInitiallyZoomedIn = false;
    /**
     * Holds the center of the last bounds fitted by adjustMapViewToFitAllGivenLocations. While it
     * is null, moveCameraToCenterLocation falls back to the selected user.
     */
    private LatLng mCenterLocation = null;
    /**
     * Null until initMap obtains the map. getZoom, moveCameraToLocation and the click listener
     * set-up use it without a null check.
     */
    private GoogleMap mMap = null;

    public MapService() {
        /**
         * Initiate google maps services before doing anything else.
         */
        int errorCode = MapsInitializer.initialize(App.getAppContext());

        // On failure the user gets a toast, a log line and an error dialog. initMap is never
        // called, so mMap stays null and mWorking stays false.
        if (errorCode != ConnectionResult.SUCCESS) {

            String errorCode_MSG = null;

            // Turns the numeric result into its constant name for the messages. Any code not
            // listed is reported as UNKNOWN_ERROR.
            switch (errorCode) {
                case ConnectionResult.API_UNAVAILABLE:
                    errorCode_MSG = "API_UNAVAILABLE";
                    break;
                case ConnectionResult.CANCELED:
                    errorCode_MSG = "CANCELED";
                    break;
                case ConnectionResult.DEVELOPER_ERROR:
                    errorCode_MSG = "DEVELOPER_ERROR";
                    break;
                case ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED:
                    errorCode_MSG = "DRIVE_EXTERNAL_STORAGE_REQUIRED";
                    break;
                case ConnectionResult.INTERNAL_ERROR:
                    errorCode_MSG = "INTERNAL_ERROR";
                    break;
                case ConnectionResult.INTERRUPTED:
                    errorCode_MSG = "INTERRUPTED";
                    break;
                case ConnectionResult.INVALID_ACCOUNT:
                    errorCode_MSG = "INVALID_ACCOUNT";
                    break;
                case ConnectionResult.LICENSE_CHECK_FAILED:
                    errorCode_MSG = "LICENSE_CHECK_FAILED";
                    break;
                case ConnectionResult.NETWORK_ERROR:
                    errorCode_MSG = "NETWORK_ERROR";
                    break;
                case ConnectionResult.RESOLUTION_REQUIRED:
                    errorCode_MSG = "RESOLUTION_REQUIRED";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    errorCode_MSG = "SERVICE_DISABLED";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    errorCode_MSG = "SERVICE_INVALID";
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    errorCode_MSG = "SERVICE_MISSING";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    errorCode_MSG = "SERVICE_VERSION_UPDATE_REQUIRED";
                    break;
                case ConnectionResult.SIGN_IN_REQUIRED:
                    errorCode_MSG = "SIGN_IN_REQUIRED";
                    break;
                case ConnectionResult.TIMEOUT:
                    errorCode_MSG = "TIMEOUT";
                    break;
                default:
                    errorCode_MSG = "UNKNOWN_ERROR";
                    break;
            }

            Toast.makeText(App.getAppContext(), "MapsInitializer ERROR: " + errorCode_MSG, Toast.LENGTH_LONG).show();
            Log.e("mastest", "MapService::initMap, " + "MapsInitializer ERROR: " + errorCode_MSG);
            // The dialog needs the map fragment's activity, so App.getMyMapFragment() must already
            // be non-null on this error path.
            DialogBuilder.showAppErrorDialog(App.getMyMapFragment().getActivity(), "MapService, MapsInitializer ERROR: " + errorCode_MSG);
        } else {

            /** Once google services are initialized it's possible to init maps.
             */
            initMap();

            // The return value of initMap is ignored. Checking the field covers both ways initMap
            // fails, since mMap begins as null and stays null if the fragment is missing.
            if(mMap == null) {
                Log.e("mastest", "MapService::initMap" + ", ERROR: " + "mMap=null!!" + ", can't initialize MapService!!");
            } else {

                mWorking = true;
            }
        }
    }

    public boolean isWorking() {

        return mWorking;
    }

    public boolean isInitiated() {

        return mMap != null;
    }

    /**
     * True only after the camera has been zoomed in once and the app user still has a location. A
     * location arriving before the first camera set-up is not enough.
     */
    public boolean isAppUserLocationInitiated() {

        return mIsCameraInitiallyZoomedIn && App.getUserService().getAppUser().getLocation() != null;
    }

    /**
     * Returns false when the map fragment is missing or when getMap yields no map. Returns true
     * once the map is configured, even though the camera set-up it schedules may still be pending.
     */
    public boolean initMap() {

        boolean success;
        L.d("devtest::initilizing Map...");

        MyMapFragment fragment = App.getMyMapFragment();

        if(fragment == null) {
            Log.e("mastest", "MapService::initMap" + ", ERROR: " + "myMapFragment=null!" + ", can't initialize " + "Map!");
            success = false;
        } else {

            // Loading map.
            FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
            // Looks up the MapFragment declared under R.id.map in the fragment's activity. getMap
            // can return null when the map is not ready, which the next check handles by returning
            // false early.
            mMap = ((MapFragment) fragmentManager.findFragmentById(R.id.map)).getMap();
            if (mMap == null) {
                return false;
            }
            mMap.setMyLocationEnabled(true);
            mMap.setBuildingsEnabled(true);
            mMap.setIndoorEnabled(true);
            // Must run after mMap is assigned, because the listener is installed on mMap.
            setOnMapClickListener();

            L.d("devtest::initilized mMap=" + mMap);

            //set appUsers destination
            if (App.getUserService().getAppUser().getDestAddress() != null) {
                // Rebuilds a PlaceDetail from the saved destination address and location so it can
                // be re-added as the app user's destination. getDestLocation must be non-null
                // whenever an address is set, because it is dereferenced without a check.
                PlaceDetail place = new PlaceDetail();
                place.setFormattedAddress(App.getUserService().getAppUser().getDestAddress());
                Location destLoc = App.getUserService().getAppUser().getDestLocation();
                PlaceDetail.Geometry geometry = new PlaceDetail.Geometry(destLoc.getLatitude(), destLoc.getLongitude());
                place.setGeometry(geometry);
                App.getUserService().addAppUserDestination(place, null);
            }

            // init camera and markers, retrying until the camera has been zoomed in or the map
            // activity finishes
            final Runnable initiateCameraAndMarkersTask = new Runnable() {
                @Override
                public void run() {
                    // Each run makes one attempt. If the camera is still not zoomed in and the map
                    // activity is not finishing, the task reposts itself 1000 ms later, so it
                    // keeps polling until a location appears.
                    initiateCameraAndMarkers();
                    if (!mIsCameraInitiallyZoomedIn && !App.getMapActivity().isFinishing()) {
                        L.d("devtest::could not initiate camera, delaing 1000ms...");
                        new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                    }
                }
            };

            // Skips scheduling when the camera was already zoomed in, for example when initMap
            // runs again. Otherwise the first attempt happens 1000 ms after initialization.
            if (!mIsCameraInitiallyZoomedIn) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { // delay init camera and markers
                    @Override
                    public void run() {
                        initiateCameraAndMarkersTask.run();
                    }
                }, 1000);
            }

            success = true;
        }

        return success;
    }

    /**
     * Does nothing unless a map service is registered, the map activity is alive and the app user
     * has a location. Any of these failing leaves the flag false, so the retry loop tries again.
     */
    private void initiateCameraAndMarkers() {
        L.d("devtest::initiateCameraAndMarkers");
        L.d("devtest::initiateCameraAndMarkers::" + "; App.getMapService()=" + App.getMapService() + "; App.getMapActivity().isFinishing()=" + App.getMapActivity().isFinishing() + "; " + "App.getUserService().getAppUser().getLocation()=" + App.getUserService().getAppUser().getLocation());
        if (App.getMapService() != null && !App.getMapActivity().isFinishing()) {
            if (App.getUserService().getAppUser().getLocation() != null) {
                L.d("devtest::initiateCameraAndMarkers");
                App.getMapService().initialAnimateCameraToLocation();
                // The flag is set right after the animation starts. The retry task checks it to
                // stop reposting itself.
                mIsCameraInitiallyZoomedIn = true;

                // Draw appUsers icon on the map
                App.getUserService().createOrUpdateAppUserMapMarker();

                // Renew online users' markers
                App.getMarkerManager().renewAllOnlineUsersMarkers();
            }
        }
    }

    /**
     * Animates over 2000 ms to the app user's location at zoom 12 with north up, after closing the
     * location wait dialog. For a location of 52.23, 21.01 the camera targets LatLng(52.23,
     * 21.01).
     */
    public void initialAnimateCameraToLocation() {
        Location location = App.getUserService().getAppUser().getLocation();
        if(location == null) {
            L.e("ERROR: can't animate camera to initial position!!!" + " appUser's location == null");
        } else {
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            L.d("devtest::initialAnimateCameraToLocation::" + "lat=" + target.latitude + ";" + " lng=" + target.longitude);
            CameraPosition cameraPosition = CameraPosition.builder().target(target).zoom(12).bearing(0).build();

            App.getDialogManager().dismissDialog("LOCATION_WAIT_DIALOG_ID");

            // Acts on the map of the service registered in App, not necessarily this instance's
            // mMap.
            App.getMapService().getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        }
    }

    /**
     * Sets listener which hides the info panel and resets the selected user position upon tapping on the map.
     */
    private void setOnMapClickListener() {
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                if (App.getMyMapFragment().getUserInfoPanel() != null && App.getMyMapFragment().getUserInfoPanel().isVisible()) {
                    App.getMyMapFragment().getUserInfoPanel().hide();
                }
                // Runs on every tap, whether or not the info panel was visible.
                App.getDriversListManager().resetSelectedUserPos();

            }
        });
    }

    /**
     * Jumps the camera instantly, unlike the animated initial move. A null position is only
     * logged.
     */
    private void moveCameraToLocation(LatLng latLng) {
        if (latLng != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        } else {
            Log.e(LOG_TAG, "moveCameraToLocation, " + "location == NULL!!!");
        }
    }

    /**
     * Moves the camera so that all given locations are visible. The app state and current activity are only
     * checked for warnings, the method continues regardless.
     */
    private void adjustMapViewToFitAllGivenLocations(ArrayList<LatLng> locations) {
        if (App.getAppState() != 1) {
            L.w("App is not in foreground. Skipping method...");
        }
        if (App.getCurrentActivityName() != MapActivity.ID) {
            L.w("Map is not a current activity! Skipping method...");
        }

        // LatLngBounds.Builder.build throws when nothing was included. The destination caller
        // always adds at least the destination position.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng location : locations) {
            builder.include(location);
        }
        LatLngBounds boundsWithCenter = builder.build();
        LatLng centerOfBounds = boundsWithCenter.getCenter();
        // Storing the center lets moveCameraToCenterLocation return to this view later.
        App.getMapService().setCenterLocation(centerOfBounds);

        // Calculate zoom level using panel height.
        UserInfoPanel panel = App.getMyMapFragment().getUserInfoPanel();
        // The width comes from the info panel layout and the height from the panel's map height.
        // Both are converted from px to dp before the zoom calculation.
        int mapWidthPx = panel.getmInfoPanelLayout().getWidth();
        int mapHeightPx = panel.getMapHeight();
        int mapWidthDp = App.convertPx2Dp(App.getMyMapFragment().getActivity(), mapWidthPx);
        int mapHeightDp = App.convertPx2Dp(App.getMyMapFragment().getActivity(), mapHeightPx);
        int calculatedZoom = getBoundsZoomLevel(boundsWithCenter.northeast, boundsWithCenter.southwest, mapWidthDp, mapHeightDp);
        float currentZoomF = App.getMapService().getZoom();
        Log.v(LOG_TAG, "currentZoomF=" + App.getMapService().getZoom() + ", " + "currentZoomR=" + currentZoomF + ", " + "calculatedZoom=" + calculatedZoom);

        // The bounds are framed with 100 px of padding on every side.
        App.getMapService().getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(boundsWithCenter, 100));
    }

    /**
     * Collects every Google marker position of the app user's marker, plus the current destination
     * marker, and fits the camera to them. A missing context, user marker or destination is logged
     * and nothing moves.
     */
    public void adjustMapViewToShowAppUserAndHisDestinationLocation() {
        L.d("adjusting map view...");

        Context context = App.getMyMapFragment().getActivity();
        if (context == null) {
            L.e("context == null !!!");
        } else {
            UserMarker appUserMarker = App.getMarkerManager().getMarkerByUser(App.getUserService().getAppUserId());
            if (appUserMarker == null) {
                L.e("appUserMarker == null !!!");
            } else {
                Marker destinationMarker = DestinationSearchActivity.getCurrentDestination();
                if (destinationMarker != null) {
                    ArrayList<LatLng> appUserAndDestinationPositions = new ArrayList<>();
                    for (Marker googleMarker : appUserMarker.getGoogleMarkers()) {
                        appUserAndDestinationPositions.add(googleMarker.getPosition());
                    }
                    appUserAndDestinationPositions.add(destinationMarker.getPosition());
                    adjustMapViewToFitAllGivenLocations(appUserAndDestinationPositions);
                } else {
                    L.e("destination marker == null!!");
                }
            }
        }
    }

    /**
     * Fits the camera to every Google marker position of both users. If either UserMarker is
     * missing, the method logs and leaves the camera alone.
     */
    public void adjustMapViewToShowAppUserAndOtherUser(int userId) {
        Context context = App.getMyMapFragment().getActivity();
        if (context == null) {
            L.e("context == null !!!");
        } else {
            UserMarker appUserMarker = App.getMarkerManager().getMarkerByUser(App.getUserService().getAppUserId());
            UserMarker otherUserMarker = App.getMarkerManager().getMarkerByUser(userId);
            if (appUserMarker == null || otherUserMarker == null) {
                L.e("appUserMarker or otherUserMarker == null !!!");
            } else {

                ArrayList<LatLng> appUserAndOtherUserPositions = new ArrayList<>();
                for (Marker googleMarker : appUserMarker.getGoogleMarkers()) {
                    appUserAndOtherUserPositions.add(googleMarker.getPosition());
                }
                for (Marker googleMarker : otherUserMarker.getGoogleMarkers()) {
                    appUserAndOtherUserPositions.add(googleMarker.getPosition());
                }
                adjustMapViewToFitAllGivenLocations(appUserAndOtherUserPositions);
            }
        }
    }

    public void adjustMapViewToPanelHeight() {
        int slidingUpPanelHeight = App.getMyMapFragment().getUserInfoPanel().getSlidingUpPanelLayoutHeight();
        int mapHeight = App.getMyMapFragment().getUserInfoPanel().getMapHeight();
        // For example, a 1200 px sliding panel layout and a 900 px map give 300 px of bottom
        // padding. The map then treats the area above the panel as its visible region.
        int mapHeightPadding = slidingUpPanelHeight - mapHeight;
        App.getMapService().getMap().setPadding(0, 0, 0, mapHeightPadding);
    }

    private void moveCameraToSelectedUserLocation() {
        moveCameraToUserLocation(App.getMarkerManager().getSelectedUser());
    }

    public void moveCameraToUserLocation(User user) {
        if (user != null) {
            moveCameraToLocation(user.getLatLng());
        }
    }

    /**
     * Prefers the stored center. Without one it falls back to the selected user, and with neither
     * it leaves the camera unchanged.
     */
    public void moveCameraToCenterLocation() {
        if (mCenterLocation != null) {
            moveCameraToLocation(mCenterLocation);
        } else {
            if (App.getMarkerManager().getSelectedUser() != null) {
                moveCameraToSelectedUserLocation();
            }
        }
    }

    public void centerMapOnUserAndShowBasicInfo(User user) {
        if (user != null) {
            // The selected user is set first because moveCameraToCenterLocation may fall back to
            // it.
            App.getMarkerManager().setSelectedUser(user);
            App.getMyMapFragment().getUserInfoPanel().fillUserInfoPanelDataWithUser(user);
            // Opens the panel only to its anchor point with basic info.
            // centerMapOnUserAndShowFullInfo expands it fully instead.
            App.getMyMapFragment().getUserInfoPanel().expandPanel(App.getMyMapFragment().getUserInfoPanel().getAnchorPoint());
            App.getMyMapFragment().getUserInfoPanel().showBasicInfo();
            moveCameraToCenterLocation();
        }
    }

    public void centerMapOnUserAndShowFullInfo(User user) {
        if (user != null) {
            App.getMarkerManager().setSelectedUser(user);
            App.getMyMapFragment().getUserInfoPanel().fillUserInfoPanelDataWithUser(user);
            App.getMyMapFragment().getUserInfoPanel().expandPanel();
            moveCameraToCenterLocation();
        }
    }


    public GoogleMap getMap() {
        return mMap;
    }

    public void setCenterLocation(LatLng centerLocation) {
        this.mCenterLocation = centerLocation;
    }

    public LatLng getCenterLocation() {
        return mCenterLocation;
    }

    /**
     * Requires a successful initMap, since mMap is dereferenced directly.
     */
    public float getZoom() {
        return mMap.getCameraPosition().zoom;
    }

////////////////////////////////////
//////// Zoom calculation /////////
/////////////////////////////////

    /**
     * Calculates the zoom level at which the given bounds fit into a map of the given size.
     */
    public static int getBoundsZoomLevel(LatLng ne, LatLng sw, int mapWidthPx, int mapHeightPx) {

        // latRad yields half the Mercator ordinate, and the difference over π is the share of the
        // world's height the bounds cover.
        double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;
        double lngDiff = ne.longitude - sw.longitude;
        // A negative difference means the bounds cross the antimeridian. For example, ne at -170
        // and sw at 170 give -340, corrected to 20, a fraction of 20/360.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        // At zoom z the world is 256·2^z units wide, so z = log2(mapPx / 256 / fraction). A
        // 512-wide map showing half the world gives log2(512 / 256 / 0.5) = 2.
        double latZoom = zoom(mapHeightPx, 256.0, latFraction);
        double lngZoom = zoom(mapWidthPx, 256.0, lngFraction);

        // The smaller zoom makes both dimensions fit, capped at 21, then reduced by 1 and
        // truncated. For latZoom 10.7 and lngZoom 11.2 the result is 9. Identical corners give a
        // zero fraction and an infinite zoom, which ends up as 20.
        double zoom = Math.min(latZoom, lngZoom);
        zoom = Math.min(zoom, 21.0);
        return (int) (zoom - 1); // zoom correction to panel height
    }

    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        // Clamping to ±π keeps the poles finite. At latitude 90 the log is infinite, is clamped to
        // π, and π/2 is returned.
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    private static double zoom(double mapPx, double worldPx, double fraction) {
        // Dividing by log 2 converts the natural logarithm to a base-2 logarithm, one zoom level
        // per doubling of scale.
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }
}
