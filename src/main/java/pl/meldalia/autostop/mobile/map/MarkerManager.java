package pl.meldalia.autostop.mobile.map;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.DestinationUtils;
import pl.meldalia.autostop.mobile.utils.L;

public class MarkerManager {

    private static final String LOG_TAG = MarkerManager.class.getSimpleName();

    private boolean mWorking = false;
    private Marker mCurrentMarker = null;

    /**
     * Suppresses the lint hint to use SparseArray for Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, UserMarker> mMarkersMap = new HashMap<Integer, UserMarker>(); // user id - marker map
    /**
     * Key is map marker id. Several ids (main, selection, info and, for some passengers, luggage
     * and pet) map to one user id.
     */
    private HashMap<String, Integer> mUsersMap = new HashMap<String, Integer>(); // marker id - user id map
    private UserMarker mSelectedMarker = null;

    private boolean mDoShowTaxiDrivers = true;
    private boolean mDoShowHichHikeDrivers = true;

    /**
     * Constructor - prepares the manager if the map fragment exists and the
     * map service is initiated
     */
    public MarkerManager(){
        // mWorking stays false, and no click listener is registered, unless both the map fragment
        // and an initiated MapService exist.
        MyMapFragment mmf = App.getMyMapFragment();
        if( mmf == null ) {
            Log.e(LOG_TAG, "MarkerManager::Constructor, ERROR: myMapFragment=null!!, can't initialize MarkerManager!!");
        } else if ( App.getMapService() == null || App.getMapService().isInitiated() == false) {
            Log.e(LOG_TAG, "MarkerManager::Constructor, ERROR: MapService not initiated!!, can't initialize MarkerManager!!");
        } else {
            UserMarker.initDrawables();
            setOnMarkerClickListener();
            mWorking = true;
        }
    }

    /**
     *
     * @return true if this marker manager is ready for work, false otherwise
     */
    public boolean isWorking(){
        return mWorking;
    }

    /**
     *
     * @param userId UserId of user to have his marker removed
     */
    public void removeUserMarker(int userId) {
        Log.d(LOG_TAG, "devtest::MarkerManager::removeUserMarker removing marker for user with id=" + userId);
        UserMarker um = getMarkerByUser(userId);
        if (um == null) {
            L.w("WARNING: no marker to remove for userId=" + userId);
        } else {
            // Each map marker id registered in createUserMarker is unmapped before the UserMarker
            // itself is removed. Ids that were never set are skipped.
            if (um.getMainId() != null) {
                mUsersMap.remove(um.getMainId());
            }
            if (um.getSelectionId() != null) {
                mUsersMap.remove(um.getSelectionId());
            }
            if (um.getInfoId() != null) {
                mUsersMap.remove(um.getInfoId());
            }
            if (um.getLuggageId() != null) {
                mUsersMap.remove(um.getLuggageId());
            }
            if (um.getPetId() != null) {
                mUsersMap.remove(um.getPetId());
            }
            mMarkersMap.remove(userId);
            if (mSelectedMarker == um) {
                mSelectedMarker = null;
            }
            um.remove();
        }
    }

    /**
     * Shows markers of the listed users and hides the rest
     * @param userIdList ids of users whose markers are to be shown
     */
    public void showOnlyMarkersOfUsersFromList(List<Integer> userIdList) {
        // Users in userIdList that have no marker are ignored. List.contains is linear, so the
        // cost is markers times list size.
        Set<Integer> userIdSet = mMarkersMap.keySet();
        for(Integer userId: userIdSet) {
            if (userIdList.contains(userId)) {
                mMarkersMap.get(userId).setVisible(true);
            } else {
                mMarkersMap.get(userId).setVisible(false);
            }
        }
    }

    /**
     * When all the markers are to be shown
     */
    public void showAllUsersMarkers() {
        Set<Integer> userIdSet = mMarkersMap.keySet();
        for(Integer userId: userIdSet) {
            mMarkersMap.get(userId).setVisible(true);
        }
    }

    public boolean doShowTaxiDrivers() { return mDoShowTaxiDrivers; }
    public void setShowTaxiDrivers(boolean showThem) { mDoShowTaxiDrivers = showThem; }
    public boolean doShowHichHikeDrivers() { return mDoShowHichHikeDrivers; }
    public void setShowHichHikeDrivers(boolean showThem) { mDoShowHichHikeDrivers = showThem; }

    /**
     * Updates marker of the given user using UserMarker.update, which alters the existing Marker
     * instead of recreating it; the marker is renewed only when the user's subrole changed
     * @param userId UserId of user to have his marker updated
     */
    public void updateUserMarker(Integer userId) {
        L.d(LOG_TAG, "marker of user[" + userId + "] is going to be updated.");
        if( userId == null ) {
            Log.e(LOG_TAG, "::updateUserMarker - userId == null");
            return;
        }
        UserMarker um = getMarkerByUser(userId);
        // The app user is read from the user service directly rather than from the online users,
        // so the app user's marker can be updated even while offline (see the check below).
        User u = App.getUserService().getAppUserId().equals(userId) ? App.getUserService().getAppUser() : App.getUserService().getUserWithId(userId) ;
        if( u == null) {
            L.e( "updateUserMarker, ERROR: can't update user's marker - user(" + userId + ") is not in online users' map");
        } else if ( u.getLocation() == null) {
            L.e("updateUserMarker, ERROR: can't update user's marker - user(" + u.getId() + ") doesn't have location defined!!");
        } else if ( ( App.getUserService().getAppUserId().equals(userId) == false ) && ( u.isOnline() == false ) ){
            Log.e(LOG_TAG, "updateUserMarker, ERROR: can't update offline user(" + u.getId() + ")'s marker!!");
        } else if ( um != null ) {
            // A subrole change needs a new marker, because update() only alters the existing one.
            if ( um.getSubRoleType() == u.getSubRole() ) {
                um.update();
            } else {
                renewMarker(u); // subrole changed, so the marker has to be recreated
            }
        } else {
            L.e( "updateUserMarker, ERROR: can't update user's marker - user(" + u.getId() + ") doesn't have marker!!");
        }
    }

    /**
     * Removes and recreates markers of all online users that have a role
     */
    public void renewAllOnlineUsersMarkers(){
        // Only online users with a role get a marker. Each marker is removed and created anew.
        if (App.getUserService() == null) {
            L.w("can't update all drivers' markers - no UserService is initiated!");
        } else {
            Map<Integer,User> usersMap = App.getUserService().getOnlineUserList();
            for (Map.Entry<Integer, User> entity: usersMap.entrySet()) {
                User u = entity.getValue();
                if (u.getRole() != null) {
                    renewMarker(u);
                }
            }
        }
    }

    /**
     * Updates markers of all online users that have a role without recreating them
     */
    public void updateAllOnlineUsersMarkers(){
        // Same filter as renewAllOnlineUsersMarkers, but existing markers are only updated. Users
        // without a marker are logged and skipped by updateUserMarker.
        if (App.getUserService() == null) {
            L.w("can't update all drivers' markers - no UserService is initiated!");
        } else {
            Map<Integer,User> usersMap = App.getUserService().getOnlineUserList();
            for (Map.Entry<Integer, User> entity: usersMap.entrySet()) {
                User u = entity.getValue();
                if (u.getRole() != null) {
                    updateUserMarker(u.getId());
                }
            }
        }
    }

    /**
     * Creates and shows user's marker
     * @param u user to have marker created
     * @return UserMarker created for given user
     */
    public UserMarker createUserMarker(User u) {
        // Stays null, and nothing is mapped, when the user already has a marker, has no location,
        // or is offline and is not the app user.
        UserMarker tnm = null;
        UserMarker oldMarker = getMarkerByUser(u.getId());
        if ( oldMarker != null ) {
            L.e("createUserMarker, ERROR: user(" + u.getId() + ")'s marker alredy exists!!");
        } else if ( u.getLocation() == null ) {
            L.e("createUserMarker, ERROR: can't create user's marker - user(" + u.getId() + ") doesn't have location defined!!");
        } else if ( ( u.isOnline() == false ) && ( App.getUserService().getAppUserId().equals(u.getId()) == false ) ){
            L.e("createUserMarker, ERROR: can't create offline user(" + u.getId() + ")'s marker!!");
        } else {
            tnm = new UserMarker(u);
            // Every map marker making up this UserMarker is mapped to the same user id, so a click
            // on any part of it resolves to that user in getUserByMarkerId.
            mUsersMap.put(tnm.getMainId(), u.getId());
            Log.d(LOG_TAG, "MarkerManager::createUserMarker, added mapping 1(markerId=" + tnm.getMainId() + " => userId=" + u.getId() + ")");
            mUsersMap.put(tnm.getSelectionId(), u.getId());
            Log.d(LOG_TAG, "MarkerManager::createUserMarker, added mapping 2(markerId=" + tnm.getSelectionId() + " => userId=" + u.getId() + ")");
            mUsersMap.put(tnm.getInfoId(), u.getId());
            Log.d(LOG_TAG, "MarkerManager::createUserMarker, added mapping 3(markerId=" + tnm.getInfoId() + " => userId=" + u.getId() + ")");
            // Luggage and pet ids are mapped only for role 1 with passenger params. getRole() is
            // dereferenced here, so the user's role must be non-null; renewAllOnlineUsersMarkers
            // only passes users with a role.
            if ( u.getRole().equals(1) && (u.getPassengerParams() != null) ){
                mUsersMap.put(tnm.getLuggageId(), u.getId());
                Log.d(LOG_TAG, "MarkerManager::createUserMarker, added mapping 4(markerId=" + tnm.getLuggageId() + " => userId=" + u.getId() + ")");
                mUsersMap.put(tnm.getPetId(), u.getId());
                Log.d(LOG_TAG, "MarkerManager::createUserMarker, added mapping 5(markerId=" + tnm.getPetId() + " => userId=" + u.getId() + ")");
            }
            mMarkersMap.put(u.getId(), tnm);
        }
        return tnm;
    }

    /**
     *
     * @return the user with currently selected marker on the map
     */
    public User getSelectedUser(){
        // The user service may rebuild the user from local storage if it is no longer online.
        return mSelectedMarker != null ? App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(mSelectedMarker.getUserId()) : null;
    }

    /**
     *
     * @return marker currently selected on the map
     */
    public UserMarker getSelectedMarker(){
        return mSelectedMarker;
    }

    public Marker getCurrentMarker(){
        return mCurrentMarker;
    }

    private void turnOffSelectedMarker(){
        if ( mSelectedMarker != null ) {
            Log.d(LOG_TAG, "turnOffSelectedMarker, turning off currently selected marker");
            mSelectedMarker.setSelected(false);
            mSelectedMarker = null;
        } else {
            Log.w(LOG_TAG, "turnOffSelectedMarker, there is no marker selected but turnOffSelectedMarker command was issued!");
        }
    }

    /**
     * Sets selected marker if fail just dismisses selection
     * @param um UserMarker to be selected
     */
    public void setSelectedMarker(UserMarker um){
        // Selecting the marker that is already selected changes nothing. Passing null clears the
        // current selection.
        if ( um != null ) {
            // do nothing if what is already selected is to be selected again
            if ( mSelectedMarker != um ) {
                // The old marker is switched off before the new one, so at most one marker shows
                // as selected.
                turnOffSelectedMarker();
                um.setSelected(true);
                mSelectedMarker = um;
            }
        } else {
            Log.e(LOG_TAG, "setSelectedMarker, marker == null!! can't select this marker!");
            turnOffSelectedMarker();
        }
    }

    /**
     * Sets given user's marker as selected
     * @param u User to have his marker selected
     */
    public void setSelectedUser(User u) {
        if (u != null) {
            // A user without a marker gets null here, which clears the selection.
            UserMarker um = getMarkerByUser(u.getId());
            setSelectedMarker(um);
        } else {
            Log.e(LOG_TAG, "setSelectedUser, user == null!! can't select his marker!");
            setSelectedMarker(null);
        }
    }

    /**
     *
     * @param userId User id to get his UserMarker
     * @return UserMarker for given user
     */
    public UserMarker getMarkerByUser(int userId) {return mMarkersMap.get(userId);}

    /**
     * Looks up the user mapped to the given marker id
     * @param markerId markerId to get his user
     * @return User bound to markerId, or null if there is none
     */
    public User getUserByMarkerId(String markerId) {
        Log.d(LOG_TAG, "MarkerManager::getUserByMarkerId, markerId=" + markerId);
        // Null when the marker id was never mapped or its user's marker was removed.
        Integer uId = mUsersMap.get(markerId);
        User u = null;
        if (uId != null) {
            u = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(uId);
        } else {
            Log.e(LOG_TAG, "getUserByMarkerId: no user with given markerId!!");
        }
        return u;
    }

    /**
     * Returns null for markers not created by this manager, e.g. destination markers.
     */
    public Integer getUserIdFromMarker(Marker m) {return mUsersMap.get(m.getId());}

    /**
     * Centers the map on the marker's user and reselects him, or shows the
     * "it is me" info bubble when the marker belongs to the app user
     * @param marker Marker to get his User and set him as selected
     */
    public void selectMarkerOnMap(Marker marker) {
        if (marker == null) {
            Log.e(LOG_TAG, "selectMarkerOnMap: given marker == null!!");
            return;
        }
        User u = getUserByMarkerId(marker.getId());
        if (u == null) {
            Log.e(LOG_TAG, "selectMarkerOnMap: no user with given markerId!!");
            return;
        }
        // For other users, the map is centred on them and they are reselected in the drivers list.
        // The app user's own marker only shows the "it is me" bubble instead.
        if (!u.getId().equals(App.getUserService().getAppUserId())) {
            App.getMapService().setCenterLocation(u.getLatLng());
            App.getMapService().centerMapOnUserAndShowBasicInfo(u);
            App.getDriversListManager().reselectUser(u);
        } else {
            UserMarker um = App.getMarkerManager().getMarkerByUser(u.getId());
            // 5000 is passed as the bubble's display duration.
            um.showItIsMeInfoBubble(5000);
        }
    }

    private void setOnMarkerClickListener(){
        App.getMapService().getMap().setOnMarkerClickListener(
            new GoogleMap.OnMarkerClickListener() {
                // Returning true consumes the click, so GoogleMap skips its default handling
                // (moving the camera and opening the info window); that is why the two destination
                // branches below call showInfoWindow themselves.
                @Override public boolean onMarkerClick(Marker marker) {

                    // Stored for every clicked marker, including destination markers that map to
                    // no user.
                    mCurrentMarker = marker;

                    selectMarkerOnMap(marker);

                    if (DestinationSearchActivity.getCurrentDestination() != null &&
                            marker.getId().equals(DestinationSearchActivity.getCurrentDestination().getId())) {
                        marker.showInfoWindow();
                        DestinationUtils.showDialogWhenChoseDestinationMarker(App.getMapActivity(), DestinationSearchActivity.getCurrentPlace());
                    }

                    if (DestinationSearchActivity.getTmpDestination() != null &&
                            marker.getId().equals(DestinationSearchActivity.getTmpDestination().getId())) {
                        marker.showInfoWindow();
                        DestinationUtils.showDialogWhenChoseTmpMarker(App.getMapActivity(), DestinationSearchActivity.getTmpPlace());
                    }

                    return true;
                }
            }
        );
    }


    /**
     * Removes user's marker and creates new one - if you want to force marker to be re-instantiated in map
     * @param user User to have his marker removed and recreated
     */
    public void renewMarker(User user) {
        // Removal has to come first, because createUserMarker refuses to create a marker for a
        // user who still has one.
        boolean wasSelected = mSelectedMarker != null && mSelectedMarker == getMarkerByUser(user.getId());
        removeUserMarker(user.getId());
        UserMarker renewedMarker = createUserMarker(user);
        if (wasSelected && renewedMarker != null) {
            setSelectedMarker(renewedMarker);
        }
    }


    /**
     * Shared static shapes drawn on the map. clearMap resets the flag and removes every shape that
     * was set.
     */
    public static class DebugMapMarkers {
        public static Circle CURRENT_LOCATION_CIRCLE;
        public static Circle DESTINY_LOCATION_CIRCLE;
        public static Circle DRICER_DESTINY_LOCATION_CIRCLE;
        public static Polyline DRIVER_LINE;
        public static Polyline APP_USER_LINE;

        public static boolean IS_MARKERS_SHOWN;

        public static void clearMap(){
            IS_MARKERS_SHOWN = false;
            if (CURRENT_LOCATION_CIRCLE != null) CURRENT_LOCATION_CIRCLE.remove();
            if (DESTINY_LOCATION_CIRCLE != null) DESTINY_LOCATION_CIRCLE.remove();
            if (DRICER_DESTINY_LOCATION_CIRCLE != null) DRICER_DESTINY_LOCATION_CIRCLE.remove();
            if (DRIVER_LINE != null) DRIVER_LINE.remove();
            if (APP_USER_LINE != null) APP_USER_LINE.remove();
        }
    }
}
