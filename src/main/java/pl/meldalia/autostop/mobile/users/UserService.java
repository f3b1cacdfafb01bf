/*
 * Keeps the app user's live data beside a copy last matched with the server, and sends the server
 * only the fields that differ, storing the app user locally once an update is sent. Periodic syncs
 * fetch nearby users of the opposite role changed since the last server timestamp. Each returned
 * user is merged into an in-memory online map that also drives map markers, the drivers list, the
 * info panel and local storage; users missing from a response are dropped from that map. The rest
 * checks whether a passenger and a driver are within lift range and hands image and address/ETA
 * text work to helper APIs.
 */
package pl.meldalia.autostop.mobile.users;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.map.UserMarker;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.place.PlaceDetail;
import pl.meldalia.autostop.mobile.restapi.GenericCallback;
import pl.meldalia.autostop.mobile.restapi.RestoreAppAndDbUserFromDbCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.restapi.UserRestApi;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.LocationUtils;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserService {
    // LOG ///////
    private static final String LOG_TAG = UserService.class.getSimpleName() + App.getAppInstanceLogTag();

    /**
     * Selectors for isDriverInHitchHikePickupRadius: DESTINATION_POINT compares destination
     * coordinates, and START_POINT or any other value compares current coordinates.
     */
    public static final int START_POINT = 0;
    public static final int DESTINATION_POINT = 1;

    /**
     * Used only to measure how many digits an anonymous name carries; the pattern always formats
     * to 17 characters, and the fixed English locale keeps that output plain ASCII digits.
     */
    private final SimpleDateFormat mAnonymousUserDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", new Locale("en"));

    /**
     * Set only in the constructor, and only when all three APIs report that they work; nothing
     * resets it later.
     */
    private boolean mWorking = false;

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * A null argument is ignored and the previous timestamp is kept, so this can never clear the
     * value; use clearLastServerUpdateTime for that.
     */
    public void setLastServerUpdateTime(DateTime lut) {
        if (lut != null) {
            mLastServerUpdateTime = lut;
        }
    }

    public DateTime getLastServerUpdateTime() {
        return mLastServerUpdateTime;
    }

    public void clearLastServerUpdateTime() {
        // Returns to the same baseline the field starts with, so the next getUsers call is sent
        // the earliest timestamp rather than the last LUT header.
        mLastServerUpdateTime = App.sDateTimeFormatter.parseDateTime("2000-01-01 00:00:00");
        Log.d(LOG_TAG, "mLastServerUpdateTime=" + App.sDateTimeFormatter.print(mLastServerUpdateTime));
    }

    private UserRestApi mUserRestApi = null;

    public UserRestApi getRestApi() {
        return mUserRestApi;
    }

    private ImageDownloadApi mImageDownloadApi = null;

    public ImageDownloadApi getImageDownloadApi() {
        return mImageDownloadApi;
    }

    private ImageUploadApi mImageUploadApi = null;

    public ImageUploadApi getImageUploadApi() {
        return mImageUploadApi;
    }

    /*
     * Real data that represents appUser, it is sent and synced with server
     */
    private User mAppUser = new User();

    /*
     * This is a copy of mAppUser that was updated from server, to know when user has something to send to server
     * it is sometimes called "db user" in the code
     */
    private User mDbUser = new User();

    /**
     * Sent as the "changed since" argument of each getUsers call and replaced by the LUT response
     * header after every successful sync; it starts at the baseline until the first response
     * arrives.
     */
    private DateTime mLastServerUpdateTime = App.sDateTimeFormatter.parseDateTime("2000-01-01 00:00:00");

    /*
     * List of other users in the proximity
     */
    private HashMap<Integer, User> mOnlineUserMap = new HashMap<>();

    /*
     * Time of last synchronization of users with server
     */
    private long mLastSyncTime = 0;

    /*
     * If a list with users IDs is being set then the following getUsers() API Method call
     * will be limited to provided users IDs
     */
    private List<Integer> mUserIdsSyncFilter = null;

    ///// constructor

    public UserService() {
        // All collaborators are created eagerly here, so the getters and the inserter fields are
        // set before any other method runs.
        mUserRestApi = new UserRestApi();
        mImageUploadApi = new ImageUploadApi();
        mImageDownloadApi = new ImageDownloadApi();
        mAsyncAddressInserter = new AsyncAddressInserter();
        mAsyncDestAddressInserter = new AsyncDestAddressInserter();
        mAsyncEtaInserter = new AsyncEtaInserter();

        // The service still exists when this check fails; callers are expected to consult
        // isWorking() before relying on it.
        if (mUserRestApi != null && mUserRestApi.isWorking()
                && mImageUploadApi != null && mImageUploadApi.isWorking()
                && mImageDownloadApi != null && mImageDownloadApi.isWorking()) {
            mWorking = true;
            Log.d(LOG_TAG, "INIT: UserService initiated");
        } else {
            Log.e(LOG_TAG, "INIT ERROR: UserService NOT initiated!!");
        }
    }

    ///// app user data

    public boolean restoreAppUserFromPrefs() {
        // Returns true only when the prefs store exists and its restore returns non-null; any
        // change to the in-memory users happens inside the prefs code, not here.
        return App.getUserPrefs() != null && App.getUserPrefs().restoreAppUser() != null;
    }

    public void restoreAppAndDbUserFromDb(RestoreAppAndDbUserFromDbCallback cb) {
        // Returns at once; the outcome reaches the caller only through the callback.
        mUserRestApi.restoreAppAndDbUserFromDb(cb);
    }

    public boolean restoreDbUserFromPrefs() {
        return App.getUserPrefs() != null && App.getUserPrefs().restoreDbUser() != null;
    }

    public Integer getAppUserRole() {
        // The field starts as an empty User and is replaced by a new User on clear, so in practice
        // this returns that user's role, which can still be null before login data exists.
        return mAppUser != null ? mAppUser.getRole() : null;
    }

    public Integer getAppUserId() {
        return mAppUser != null ? mAppUser.getId() : null;
    }

    public Integer getOppositeRoleToAppUser() {
        Integer oppositeRole = null;
        // The switch unboxes the role, so the app user must have a non-null role. Passenger maps
        // to 2 and driver to 1, matching the rest of this class, where role 2 is handled as driver
        // and 1 as passenger; any other role leaves null. The result filters the getUsers request
        // in syncUsersWithDb.
        switch (getAppUserRole()) {
            case User.ROLE_PASSENGER:
                oppositeRole = 2;
                break;
            case User.ROLE_DRIVER:
                oppositeRole = 1;
                break;
        }
        return oppositeRole;
    }

    public User getAppUser() {
        return mAppUser;
    }

    public User getDbUser() {
        return mDbUser;
    }

    public boolean commitAppUser(UpdateUserCallback cb) {
        // Both users are dumped as JSON only outside release builds, so the sent diff can be
        // reconstructed from the logs while debugging.
        if (!Settings.isRelease()) {
            Log.d(LOG_TAG, "commitAppUser(UpdateUserCallback cb)::mDbUser=" + mDbUser.serializeToJson());
            Log.d(LOG_TAG, "commitAppUser(UpdateUserCallback cb)::mAppUser=" + mAppUser.serializeToJson());
        }
        // When nothing differs from mDbUser no request is made, false is returned and local
        // storage is not rewritten. mDbUser itself is never changed here.
        if (!sendAppUserUpdateToServer(cb)) {
            return false;
        }
        /*
         * the update has been sent to server, so store current app user data to local storage
         */
        App.getUserPrefs().storeAppUser();
        return true;
    }

    /**
     * Commit appUser to server and update it in local storage
     *
     * @return true if appUser has any data to commit and the update has been sent to server
     */
    public boolean commitAppUser() {
        return commitAppUser(new UpdateUserCallback());
    }

    /*
     * UPDATE - if there is a marker on the map for app user then it will be updated with new data
     */
    public void updateAppUserMapMarker() {
        // With no MarkerManager the call only logs a warning and does nothing.
        if (App.getMarkerManager() == null) {
            L.w("can't update appUser's marker - no MarkerManager is initiated!");
            return;
        }
        App.getMarkerManager().updateUserMarker(getAppUserId());
    }

    /*
     * CREATE - if there is no marker on the map for app user then a new one will be created
     */
    public void createOrUpdateAppUserMapMarker() {
        if (App.getMarkerManager() == null) {
            L.w("can't create/update appUser's marker - no MarkerManager is initiated!");
            return;
        }
        // A marker lookup by the app user's id decides between creating a marker and updating the
        // existing one, so calling this repeatedly never adds a second marker through this path.
        if (App.getMarkerManager().getMarkerByUser(getAppUserId()) == null) {
            L.d("appUser's marker is going to be created");
            App.getMarkerManager().createUserMarker(getAppUser());
        } else {
            L.d("appUser's marker is going to be updated");
            App.getMarkerManager().updateUserMarker(getAppUserId());
        }
    }

    public boolean areThereAnyChangesToAppUserToCommit() {
        // Runs the full diff, including its logging, on every call; only the presence of a diff
        // matters, not its contents.
        User appUserDataToSend = getAppUserDataThatDiffersFromDbUser();
        if (appUserDataToSend == null) {
            return false;
        }
        return true;
    }

    private User getAppUserDataThatDiffersFromDbUser() {
        // The result holds only the app user's fields that differ from mDbUser, so it is a partial
        // User and not a full copy.
        User diffDataToSend = mAppUser.getUserDataThatDiffersFrom(mDbUser);

        // Fields the server must not receive are nulled before the emptiness test, so a change
        // limited to such fields counts as nothing to send.
        diffDataToSend.nullAppUserDataNotCommitableToServer();

        // Emptiness is judged on the serialized JSON: only output of exactly "{}" means nothing to
        // send. For example, a changed destination gives a non-empty object, and that diff is what
        // reaches updateAppUser.
        if (diffDataToSend.serializeToJson().equals("{}")) {
            diffDataToSend = null;
            Log.d(LOG_TAG, "getAppUserDataThatDiffersFromDbUser - nothing to update!");
        } else {
            Log.d(LOG_TAG, "getAppUserDataThatDiffersFromDbUser - data to update: " + diffDataToSend.toString());
        }
        return diffDataToSend;
    }

    /**
     * Send update request only for those appUser's fields which differ from the ones stored in mDbUser
     */
    private boolean sendAppUserUpdateToServer(UpdateUserCallback cb) {
        // This recomputes the diff rather than reusing an earlier one, so fields changed between
        // the check and the send are included.
        User appUserDataToSend = getAppUserDataThatDiffersFromDbUser();
        if (appUserDataToSend == null) {
            Log.d(LOG_TAG, "sendAppUserUpdateToServer - nothing to update!");
            return false;
        }
        mUserRestApi.updateAppUser(appUserDataToSend, cb);
        return true;
    }

    public void sendAppUserUpdateToServer() {
        Log.d(LOG_TAG, "sendAppUserUpdateToServer, sending update to appUser...");
        // The boolean result is dropped, so callers of this overload cannot tell whether anything
        // was sent.
        sendAppUserUpdateToServer(new UpdateUserCallback());
    }

    public boolean setAppUserOffline(UpdateUserCallback cb) {
        boolean success = false;

        Log.i(LOG_TAG, "devtest::UserService::setAppUserOffline");

        // Both flags are set before committing and stay false even when the commit returns false.
        // If the user was already offline on the server, the diff is empty, nothing is sent and
        // the UI refresh below is skipped.
        if (mAppUser != null) {
            mAppUser.setActive(false);
            mAppUser.setOnline(false);
            success = commitAppUser(cb);
            if (success) {
                performActionsNeededWhenUserGoesOffline();
            }
        } else {
            L.w("appUser == null!! Can't put him offline!!");
        }
        return success;
    }

    public boolean setAppUserOffline() {
        return setAppUserOffline(new UpdateUserCallback());
    }

    public void setAppUserOfflineButDontCommit() {
        // Changes only the app user, so mDbUser still differs and the next commit will send the
        // offline state to the server.
        mAppUser.setOnline(false);
        mAppUser.setActive(false);
        performActionsNeededWhenUserGoesOffline();
    }

    public void setAppAndDbUserOfflineButDontCommit() {
        // The flags are set on both users, so they never appear in a diff and a later commit will
        // not send them; use this when the server side is already known to be offline.
        mAppUser.setOnline(false);
        mAppUser.setActive(false);
        mDbUser.setOnline(false);
        mDbUser.setActive(false);
        performActionsNeededWhenUserGoesOffline();
    }

    private void performActionsNeededWhenUserGoesOffline() {
        User appUser = App.getUserService().getAppUser();
        // Nothing is redrawn unless the app user has enough data to log in as either a passenger
        // or a driver.
        if (appUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_PASSENGER) == false &&
                appUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_DRIVER) == false) {
            L.d(LOG_TAG, "devtest::appUser does not have required data to perform actions");
        } else {
            if (App.getMyMapFragment() != null && App.getMarkerManager() != null) {
                // The try block covers only the work done while both the map fragment and the
                // MarkerManager exist; the drivers list and info panel are refreshed only inside
                // it.
                try {
                    App.getMarkerManager().updateAllOnlineUsersMarkers();
                    if (App.getDriversListManager() != null) {
                        App.getDriversListManager().redraw();
                    }
                    if (App.getMyMapFragment() != null && App.getMyMapFragment().getUserInfoPanel() != null && !App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                        App.getMyMapFragment().getUserInfoPanel().refresh();
                    }
                } catch (IllegalStateException e) {
                    L.i(LOG_TAG, "IllegalStateException 1::probably called not on the main thread, it happens when setting appUser offline during exit or logout, that is why I put this try catch block. It should not cause any problems");
                }
            }
        }
    }

    public boolean setAppUserOnline(UpdateUserCallback cb) {
        boolean success = false;

        Log.i(LOG_TAG, "devtest::UserService::setAppUserOnline");

        if (mAppUser != null) {
            mAppUser.setActive(true);
            // As when going offline, the flags stay set even if the commit finds nothing to send,
            // and then the UI refresh is skipped.
            mAppUser.setOnline(true);
            success = commitAppUser(cb);
            if (success) {
                performActionsNeededWhenUserGoesOnline();
            }
        } else {
            L.w("appUser == null!! Can't put him online!!");
        }
        return success;
    }

    public boolean setAppUserOnline() {
        return setAppUserOnline(new UpdateUserCallback());
    }

    public void setAppUserOnlineButDontCommit() {
        // mDbUser is left as it was, so the online state remains pending for the next commit.
        mAppUser.setOnline(true);
        mAppUser.setActive(true);
        performActionsNeededWhenUserGoesOnline();
    }

    private void performActionsNeededWhenUserGoesOnline() {
        User appUser = App.getUserService().getAppUser();
        if (appUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_PASSENGER) == false &&
                appUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_BE_LOGGED_IN_AS_DRIVER) == false) {
            L.d(LOG_TAG, "devtest::appUser does not have required data to perform actions");
        } else {
            // Unlike the offline path, there is no try/catch here, and the drivers list and info
            // panel are refreshed even when the map fragment or MarkerManager is missing.
            if (App.getMyMapFragment() != null && App.getMarkerManager() != null) {
                App.getMarkerManager().updateAllOnlineUsersMarkers();
            }
            if (App.getDriversListManager() != null) {
                App.getDriversListManager().redraw();
            }
            if (App.getMyMapFragment() != null && App.getMyMapFragment().getUserInfoPanel() != null && !App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                App.getMyMapFragment().getUserInfoPanel().refresh();
            }
        }
    }

    public void prepareForAppUserRoleSwitch() {
        Log.d(LOG_TAG, "devtest::prepareForAppUserRoleSwitch");
        // Syncing stops before the timestamps are cleared, so the next sync, for the new role,
        // starts from the baseline with an empty online map instead of merging users of the old
        // opposite role.
        App.stopSyncingLocalDataWithServer();
        App.getUserService().clearLastServerUpdateTime();
        App.getUserPrefs().clearLut();
        // Empties only the in-memory map; removeAllOnlineUsers does nothing else.
        removeAllOnlineUsers();
    }

    ///// other user data

    public void setUsersSyncFilter(List<Integer> userIdList) {
        // The list is kept by reference and passed to every getUsers call until
        // removeUsersSyncFilter sets it back to null, so later changes to the caller's list affect
        // later syncs.
        mUserIdsSyncFilter = userIdList;
    }

    public void removeUsersSyncFilter() {
        mUserIdsSyncFilter = null;
    }

    /**
     * Synchronize users properities and also online/offline statuses with server
     */
    public void syncUsersWithDb() {
        // Stamped when the request starts, before any response and even if the request then fails.
        mLastSyncTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "devtest::syncUsersWithDb::mLastServerUpdateTime::" + App.sDateTimeFormatter.print(mLastServerUpdateTime));
        // The request carries the last server timestamp, the role opposite to the app user's, and
        // the optional id filter; the app user must therefore have a role when this runs.
        mUserRestApi.getUsers(mLastServerUpdateTime, true, getOppositeRoleToAppUser(), mUserIdsSyncFilter, new Callback<List<User>>() {
            @Override
            public void failure(RetrofitError error) {
                // Failure sets the sync indicator to 2 and success sets it to 1; a failure changes
                // neither the timestamp nor the online map.
                App.setUsersSyncIndicator(2);
                Log.e(LOG_TAG, "UserService::syncUsersWithDb error: " + error.getUrl());
                if (Settings.isShowDebugUsersSyncInfo()) {
                    Toast.makeText(App.getAppContext(), "Users sync ERROR", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success(List<User> userList, Response response) {
                App.setUsersSyncIndicator(1);

                boolean anyUserWasUpdated = false;
                if (userList != null) {
                    for (User userData : userList) {
                        // Null entries are skipped, and so is the app user's own id, so the server
                        // can never overwrite mAppUser through this path.
                        if (userData == null) {
                            Log.d(LOG_TAG, "UserService::syncUsersWithDb, ERROR: userData == null!!! skipping...");
                            continue;
                        }
                        if (userData.getId().equals(mAppUser.getId())) {
                            Log.d(LOG_TAG, "UserService::syncUsersWithDb, ERROR: trying to sync appUser!!! skipping...");
                            continue;
                        }
                        Log.d(LOG_TAG, "UserService::syncUsersWithDb, syncing userId(" + userData.getId() + ") = " + userData.toString());
                        processSyncedUser(userData);
                        // A record with only an id just confirms that the user is still present;
                        // only records carrying more data count as an update for the debug toast.
                        if (!userData.hasOnlyId()) {
                            anyUserWasUpdated = true;
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "UserService::syncUsersWithDb, no users have been synced");
                }

                // all not returned id's (users that are now offline) are removed from the list
                for (User user : getOfflineUserList(userList)) {
                    removeOnlineUser(user.getId());
                }

                // The next sync asks only for changes after this header value, and the value is
                // stored so it survives a restart.
                mLastServerUpdateTime = App.sDateTimeFormatter.parseDateTime(RetrofitRestApi.getResponseHeaderParamValue("LUT", response));
                App.getUserPrefs().storeLut(mLastServerUpdateTime);

                if (Settings.isShowDebugUsersSyncInfo()) {
                    if (anyUserWasUpdated) {
                        Toast.makeText(App.getAppContext(), "Users sync: all users updated", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(App.getAppContext(), "Users sync: nothing to update", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns the live map, not a copy; anything a caller does to it changes the service's online
     * users directly.
     */
    public HashMap<Integer, User> getOnlineUserList() {
        return mOnlineUserMap;
    }

    public User getUserWithId(int userId) {
        User user;
        // Lookup order is app user, then online map, then local storage. A user restored from
        // storage is returned but not put back into the map; for example, a user removed at the
        // last sync is still found here through storage, yet isUserOnline stays false for that id.
        if (mAppUser.getId() != null && userId == mAppUser.getId()) {
            user = mAppUser;
        } else
        {
            user = mOnlineUserMap.get(userId);
            if (user == null) {
                // try to restore from local storage
                user = App.getUserPrefs().restoreUserWithId(userId);
                if (user != null) {
                    Log.d(LOG_TAG, "getUserWithId, retrieved user[" + userId + "] from local storage");
                    Log.v(LOG_TAG, " = " + user.toString());
                } else {
                    Log.d(LOG_TAG, "getUserWithId, no user[" + userId + "] in memory or local storage!");
                }
            } else {
                Log.d(LOG_TAG, "getUserWithId, retrieved user[" + userId + "] from memory");
                Log.v(LOG_TAG, " = " + user.toString());
            }
        }
        return user;
    }

    public User getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(int userId) {
        User user;
        // Same lookup order as getUserWithId, with one extra step for users that come only from
        // storage.
        if (mAppUser.getId() != null && userId == mAppUser.getId()) {
            user = mAppUser;
        } else
        {
            user = mOnlineUserMap.get(userId);
            if (user == null) {
                // try to restore from local storage
                user = App.getUserPrefs().restoreUserWithId(userId);
                if (user != null) {
                    Log.d(LOG_TAG, "getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary, retrieved user[" + userId + "] from local storage");
                    Log.v(LOG_TAG, " = " + user.toString());
                    /**
                     *  An online user restored from local storage is put back into memory as online user,
                     *  which also creates his marker.
                     */
                    if (user.isOnline()) {
                        // createOnlineUser puts the user into the map, creates a marker, may add
                        // the user to the drivers list and stores them again, so a later lookup
                        // finds them in memory.
                        createOnlineUser(user); // no need for variable, it's already in memory
                    }
                } else {
                    Log.d(LOG_TAG, "getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary, no user[" + userId + "] in memory or local storage!");
                }
            } else {
                Log.d(LOG_TAG, "getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary, retrieved user[" + userId + "] from memory");
                Log.v(LOG_TAG, " = " + user.toString());
            }
        }
        return user;
    }

    /**
     * Create a new online user basing on the user data that is passed
     *
     * @param newUser - user that is going to be used to create a new user on the list of online users
     * @return created user
     */
    private User createOnlineUser(User newUser) {
        // The caller must pass a user with an id, since the id becomes the map key and the marker
        // key.
        Log.d(LOG_TAG, "createOnlineUser, creating new online user[" + newUser.getId() + "]");
        Log.d(LOG_TAG, "createOnlineUser, creating new online newUser = " + newUser.toString());

        // A duplicate id replaces the earlier entry and is only logged; marker creation and
        // storage still go ahead for the new object.
        if (mOnlineUserMap.put(newUser.getId(), newUser) != null) {
            Log.e(LOG_TAG, "createOnlineUser, error while creating new online user[" + newUser.getId() + "]. User already exists on the list!!!");
        }

        if (App.getMarkerManager() != null) {
            App.getMarkerManager().createUserMarker(newUser);
        } else {
            L.e(LOG_TAG, "devtest::MarkerManager is null!");
        }

        // Only role 2 users enter the drivers list, and only while its refresh is enabled; users
        // of other roles or with no role still get a map entry and a marker.
        if (App.isEnabledRefreshDriversList() && newUser.getRole() != null && newUser.getRole().intValue() == 2) {
            App.getDriversListManager().addOnlineUser(newUser);
        }

        // Storing here lets getUserWithId find this user in storage after they leave the map.
        App.getUserPrefs().storeOnlineUser(newUser);

        return newUser;
    }

    /**
     * Update online user's data with new data received from server
     *
     * @param onlineUserToUpdate - reference to an user on the map of online users that is to be upadted with new data
     * @param fromUserData       - new user data that is used to update its counterpart
     */
    public void updateOnlineUser(User onlineUserToUpdate, User fromUserData) {
        // fromUserData is a partial record: each non-null field below triggers its own refresh,
        // and fields left null cause no UI work.
        Log.d(LOG_TAG, "updateOnlineUser, updating user[" + fromUserData.getId() + "]");
        Log.d(LOG_TAG, "updateOnlineUser, fromUserData = " + fromUserData.toString());

        // With no MarkerManager nothing is merged at all, not even the data, so the user keeps the
        // old values until a later sync.
        if (App.getMarkerManager() == null) {
            L.e(LOG_TAG, "MarkerManager is NULL!");
        } else {
            // The merge must come first, because the distance check below reads the user's new
            // location, not the one in fromUserData.
            onlineUserToUpdate.updateFromUser(fromUserData);
            App.getUserPrefs().storeOnlineUser(onlineUserToUpdate);

            // A non-null role in the delta is treated as a role change; the marker is rebuilt for
            // it, and a switch to role 1 also takes the user out of the drivers list.
            if (fromUserData.getRole() != null) {
                Log.d(LOG_TAG, "updateOnlineUser, role of user[" + fromUserData.getId() + "] has changed and his marker is going to be deleted and recreated with new role.");
                App.getMarkerManager().renewMarker(onlineUserToUpdate);
                if (fromUserData.getRole().intValue() == 1 && App.isEnabledRefreshDriversList()) {
                    App.getDriversListManager().removeUser(onlineUserToUpdate.getId());
                }
            }

            if (fromUserData.getLocation() != null) {
                // A reference point limits how often cached text is thrown away. If the user has
                // moved 150 m since the reference, the reference moves, and ETA and address are
                // cleared and their views refreshed; after 60 m they are kept. The first location
                // seen only sets the reference.
                if (onlineUserToUpdate.getPreviousReferenceLocation() != null) {
                    float distanceFromPreviousReferenceLocationInMeters = onlineUserToUpdate.getLocation().distanceTo(onlineUserToUpdate.getPreviousReferenceLocation());
                    if (distanceFromPreviousReferenceLocationInMeters > 100.0F) {
                        onlineUserToUpdate.setPreviousReferenceLocation(onlineUserToUpdate.getLocation());

                        // if old ETA value was loaded and is being currently displayed then remove it and perform a refresh
                        onlineUserToUpdate.setEta(null);
                        updateRegisteredViewsForEtaInsert(onlineUserToUpdate.getId());

                        // old address now becomes useless and needs to be reset
                        onlineUserToUpdate.setAddress(null);
                        updateRegisteredViewsForAddressInsert(onlineUserToUpdate.getId());
                    }
                } else {
                    onlineUserToUpdate.setPreviousReferenceLocation(onlineUserToUpdate.getLocation());
                }

                // The info-panel blocks in this method need the map fragment and info panel to
                // exist, and a displayed id to be set while the panel is expanded; the panel is
                // refreshed only when it shows this user.
                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() &&
                        App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }

                Log.d(LOG_TAG, "location changed, marker of user[" + fromUserData.getId() + "]  is going to be updated.");
                App.getMarkerManager().updateUserMarker(onlineUserToUpdate.getId());
            }

            if (fromUserData.getPassengerParams() != null) {
                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }

                Log.d(LOG_TAG, "PassengerParams changed, marker of user[" + fromUserData.getId() + "]  is going to be updated.");
                App.getMarkerManager().updateUserMarker(onlineUserToUpdate.getId());
            }

            if (fromUserData.getDriverParams() != null) {
                Log.d(LOG_TAG, "DriverParams changed, marker of user[" + fromUserData.getId() + "]  is going to be updated.");
                App.getMarkerManager().updateUserMarker(onlineUserToUpdate.getId());

                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }
            }

            if (fromUserData.getDestLocation() != null) {
                // A new destination makes the cached destination address stale, so it is cleared
                // and the views registered for this user are refreshed.
                onlineUserToUpdate.setDestAddress(null);
                updateRegisteredViewsForDestAddressInsert(onlineUserToUpdate.getId());

                Log.d(LOG_TAG, "dest location changed, marker of user[" + fromUserData.getId() + "]  is going to be updated.");
                App.getMarkerManager().updateUserMarker(onlineUserToUpdate.getId());

                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }
            }

            if (fromUserData.getUserPhotoVersion() != null) {
                // Removing the cached photo when its version changes makes the next display fetch
                // the new image.
                mImageDownloadApi.removeUserProfilePhotoFromCache(fromUserData.getId());
                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }
            }

            if (fromUserData.getVehiclePhotoVersion() != null) {
                mImageDownloadApi.removeUserVehiclePhotoFromCache(fromUserData.getId());
                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed() && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().equals(onlineUserToUpdate.getId())) {
                    App.getMyMapFragment().getUserInfoPanel().refresh(onlineUserToUpdate);
                }
            }

            // The role is checked after the merge, so a user who has just become role 2 is updated
            // in the drivers list in the same pass.
            if (App.isEnabledRefreshDriversList() && onlineUserToUpdate.getRole() != null && onlineUserToUpdate.getRole().intValue() == 2) {
                App.getDriversListManager().updateOnlineUser(onlineUserToUpdate, fromUserData);
            }

            // A second store saves the ETA, address and reference-location changes made after the
            // first store.
            App.getUserPrefs().storeOnlineUser(onlineUserToUpdate);
        }
    }

    public void removeOnlineUser(int userId) {
        // Marker and drivers-list removal run even when the id was not in the map, and the
        // MarkerManager, drivers list and map fragment must all exist.
        Log.d(LOG_TAG, "devtest::UserService::removeOnlineUser removing online user with id=" + userId);

        User removedUser = mOnlineUserMap.remove(userId);
        App.getMarkerManager().removeUserMarker(userId);

        App.getDriversListManager().removeUser(userId);
        // The info panel is hidden only if it is showing this user; null panels and null displayed
        // ids are checked here.
        if (App.getMyMapFragment().getUserInfoPanel() != null && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId() != null && App.getMyMapFragment().getUserInfoPanel().getDisplayedUserId().intValue() == userId) {
            Log.d(LOG_TAG, "devtest::UserService::removeOnlineUser hiding info panel for user with id=" + userId);
            App.getMyMapFragment().getUserInfoPanel().hide();
        }

        // The removed user stays in storage marked offline, so lookups can still restore them, and
        // processSyncedUser sets them online again if the server returns them.
        if (removedUser != null) {
            removedUser.setOnline(false);
            App.getUserPrefs().storeOnlineUser(removedUser);
        }

    }

    private void processSyncedUser(User userData) {
        if (userData == null) {
            Log.e(LOG_TAG, "processSyncedUser, processing synced user NULL DATA");
            return;
        }
        // look for the user in memory or in local storage
        User userBeingSynced = getUserWithId(userData.getId());

        /**
         * A known user that is not marked as online is set online again,
         * unless the synced data explicitly marks him as offline
         */
        L.d(LOG_TAG, "devtest::userBeingSynced=" + userBeingSynced);
        // A known user whose online flag is null or false is set online again and stored, unless
        // the synced record explicitly says offline. This happens even when the MarkerManager
        // check below stops the method.
        if (userBeingSynced != null && (userBeingSynced.isOnline() == null || userBeingSynced.isOnline() == false)) {
            if (userData.isOnline() == null || userData.isOnline() == true) {
                userBeingSynced.setOnline(true);
                App.getUserPrefs().storeOnlineUser(userBeingSynced);
                Log.w(LOG_TAG, ""); // for test
            }
        }

        // Without a MarkerManager nothing else is done for this user, so map membership only
        // changes once markers can be drawn.
        if (App.getMarkerManager() == null) {
            L.e(LOG_TAG, "MarkerManager is NULL!");
            return;
        }

        // user has only id data, so it hasn't changed his location or his status
        if (userData.hasOnlyId() && isUserOnline(userData.getId())) {
            UserMarker userMarker = App.getMarkerManager().getMarkerByUser(userData.getId());
            if (userMarker == null)  // check marker itself
            {
                if (userBeingSynced != null) {
                    // marker is GONE and should be created and added to map
                    L.d(LOG_TAG, "marker of user[" + userData.getId() + "]  IS GONE and is going to be recreated.");
                    App.getMarkerManager().renewMarker(userBeingSynced);
                    // The drivers list is re-filled together with the marker, whatever the user's
                    // role.
                    App.getDriversListManager().addOnlineUser(userBeingSynced);
                } else if (Settings.isShowDebugUsersSyncInfo()) {
                    Log.d(LOG_TAG, "Error::processSyncedUser User with id=" + userData.getId() + " has only id but no other user data is stored locally");
                    Toast.makeText(App.getAppContext(), "Error::processSyncedUser User with id=" + userData.getId() + " has only id but no other user data is stored locally",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d(LOG_TAG, "processSyncedUser, processing synced user[" + userData.getId() + "], nothing to update");
            }
            return;
        }

        Log.d(LOG_TAG, "processSyncedUser, processing synced user[" + userData.getId() + "]...");
        // Three cases: an unknown id is created from the record itself; a user known only from
        // storage is recreated from the stored data and then merged with the record; a user
        // already in the map is simply merged. For example, an id-only record for a user held only
        // in storage is recreated and merged with an empty delta.
        if (userBeingSynced == null) {
            // user is not on the list of users in range, he should be added there
            userBeingSynced = createOnlineUser(userData); // create user for future use
        } else if (!isUserOnline(userData.getId())) {
            userBeingSynced = createOnlineUser(userBeingSynced);
            updateOnlineUser(userBeingSynced, userData);
        } else {
            updateOnlineUser(userBeingSynced, userData);
        }

        // Incomplete data is only logged or toasted; the user stays in the map with whatever data
        // arrived.
        if (userBeingSynced.getRole() != null) {
            User.UserAbilityType abilityType;
            if (userBeingSynced.getRole().intValue() == 2) {
                abilityType = User.UserAbilityType.ABLE_TO_ACT_AS_DRIVER;
            } else {
                abilityType = User.UserAbilityType.ABLE_TO_ACT_AS_PASSENGER;
            }
            if (userBeingSynced.hasMinimalSetOfDataTo(abilityType) == false) {
                Log.d(LOG_TAG, "processSyncedUser::User with id=" + userBeingSynced.getId() + " because of some bugs has incomplete data: " + userBeingSynced.toString());
                if (Settings.isShowDebugUsersSyncInfo()) {
                    Toast.makeText(App.getAppContext(),
                            "User with id=" + userBeingSynced.getId() + " because of some bugs has incomplete data: " + userBeingSynced.toString(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (Settings.isShowDebugUsersSyncInfo()) {
                    Toast.makeText(App.getAppContext(),
                            "User [" + userBeingSynced.getFullName() + "] with id=" + userBeingSynced.getId() + " synced: " + userData.toString(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns list of offline users, provided only essential data to purge them from the list of online users
     */
    private List<User> getOfflineUserList(List<User> newOnlineUserList) {
        List<User> list;
        // When the response list is null, every current online user counts as offline. An empty
        // list has the same effect, since its map is empty.
        if (newOnlineUserList == null) {
            list = convertUserMapToList(mOnlineUserMap);
        } else {
            // entriesOnlyOnLeft keeps the ids that are in the map but not in the response. For
            // example, map ids {3, 5, 8} and response ids [5] give users 3 and 8; differing values
            // under a shared id do not count.
            MapDifference<Integer, User> diff = Maps.difference(mOnlineUserMap, convertUserListToMap(newOnlineUserList));
            list = convertUserMapToList(diff.entriesOnlyOnLeft());
        }
        return list;
    }

    private List<User> convertUserMapToList(Map<Integer, User> userMap) {
        List<User> userList;
        // Null in gives null out; otherwise the result is a new ArrayList of the map's values, in
        // the map's iteration order.
        if (userMap == null) {
            userList = null;
        } else {
            userList = new ArrayList<>();
            for (int userId : userMap.keySet()) {
                userList.add(userMap.get(userId));
            }
        }
        return userList;
    }

    public void removeAllOnlineUsers() {
        // Markers, the drivers list and stored users are left as they are.
        mOnlineUserMap.clear();
    }

    private Map<Integer, User> convertUserListToMap(List<User> userList) {
        Map<Integer, User> userMap;
        if (userList == null) {
            userMap = null;
        } else {
            userMap = new HashMap<>();
            for (User user : userList) {
                // Null entries are dropped; if two entries share an id, the later one wins.
                if (user == null) {
                    continue;
                }
                userMap.put(user.getId(), user);
            }
        }
        return userMap;
    }

    ////// useful extras

    public boolean hasAppUserLoginData() {
        // False when mAppUser is null, before the ability check runs.
        return (mAppUser != null && mAppUser.hasMinimalSetOfDataTo(User.UserAbilityType.ABLE_TO_LOG_IN));
    }

    public boolean hasAppUserMinimalSetOfDataTo(User.UserAbilityType abilityType) {
        return mAppUser.hasMinimalSetOfDataTo(abilityType);
    }

    public boolean hasDbUserMinimalSetOfDataTo(User.UserAbilityType abilityType) {
        return mDbUser.hasMinimalSetOfDataTo(abilityType);
    }

    public void addAppUserDestination(final PlaceDetail result, final Place place) {
        // A null result or a missing app user returns silently without touching the stored
        // destination.
        if (result == null)
            return;
        final User appUser = App.getUserService().getAppUser();
        if (appUser == null)
            return;

        // Old destination data is cleared before the new coordinates are set, so the earlier
        // destination marker and saved data do not outlive the change.
        PlaceUtils.removeDestinationData();

        final Double lat = result.getGeometry().getLocation().getLat();
        final Double lng = result.getGeometry().getLocation().getLng();
        appUser.setDestLocation(lat, lng);

        // The map, list and marker steps below run only inside the success callback, and
        // commitAppUser hands the callback on only when there is a diff to send; if the new
        // destination matches mDbUser, none of them run.
        App.getUserService().commitAppUser(new UpdateUserCallback() {
            @Override
            public void onFinishWithSuccess() {
                super.onFinishWithSuccess();

                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                    App.getMyMapFragment().getUserInfoPanel().refresh();
                }
                App.getMarkerManager().updateAllOnlineUsersMarkers();
                if (App.getDriversListManager() != null) {
                    App.getDriversListManager().redraw();
                }

                // The app user is read again when the callback fires, rather than reusing the one
                // captured when the request was made.
                final User appUser = App.getUserService().getAppUser();

                Marker marker;
                // With no Place given, a SEARCH place is built from the detail result's address
                // and id so the destination can still be labelled and saved.
                if (place == null) {
                    final Place place = new Place();
                    place.setPlaceType(PlaceType.SEARCH);
                    place.setDescription(result.getFormattedAddress());
                    place.setPlaceId(result.getId());

                    marker = PlaceUtils.addDestinationOnMap(App.getMapService().getMap(),
                            new LatLng(lat, lng), place.getDescription());
                    appUser.setDestAddress(place.getDescription());
                    App.getUserPrefs().storeAppUser();
                    DestinationSearchActivity.saveCurrentPlace(place);
                } else {
                    marker = PlaceUtils.addDestinationOnMap(App.getMapService().getMap(),
                            new LatLng(lat, lng), place.getDescription());
                    appUser.setDestAddress(place.getDescription());
                    App.getUserPrefs().storeAppUser();
                    DestinationSearchActivity.saveCurrentPlace(place);
                    DestinationSearchActivity.saveCurrentDestination(marker);

                    // The role is unboxed here, so this branch needs a non-null app-user role;
                    // role 2 gets the driver message and role 1 the passenger message.
                    if (appUser.getRole().intValue() == 2) {
                        Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.info_for_driver_about_going_into_hitchhike_mode), Toast.LENGTH_LONG).show();
                    } else if (appUser.getRole().intValue() == 1) {
                        Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.info_for_passenger_about_going_into_hitchhike_mode), Toast.LENGTH_LONG).show();
                    }
                }

                App.getMyMapFragment().removeInfoOnTheMapAboutHitchHike();

                // Runs in both branches, so the marker just added is always the one saved as the
                // current destination.
                DestinationSearchActivity.saveCurrentDestination(marker);
                App.getActionBarManager().updateActionBar();

                /**
                 * Recreates AppUser's marker.
                 */
                App.getMarkerManager().renewMarker(appUser);
                App.getMapService().adjustMapViewToShowAppUserAndHisDestinationLocation();
            }
        });
    }

    public void removeAppUserDestination() {
        // Clearing the destination location makes it part of the diff, so the commit normally
        // sends the removal to the server.
        PlaceUtils.removeDestinationData();
        mAppUser.setDestLocation(null);
        commitAppUser(new UpdateUserCallback() {
            @Override
            public void onFinishWithSuccess() {
                super.onFinishWithSuccess();

                if (!App.getMyMapFragment().getUserInfoPanel().isPanelCollapsed()) {
                    App.getMyMapFragment().getUserInfoPanel().refresh();
                }
                App.getMarkerManager().updateAllOnlineUsersMarkers();
                if (App.getDriversListManager() != null) {
                    App.getDriversListManager().redraw();
                }
            }
        });
        // Unlike adding a destination, the action bar update and marker rebuild run straight away,
        // without waiting for the server's answer.
        App.getActionBarManager().updateActionBar();
        User appUser = App.getUserService().getAppUser();

        /**
         * Recreates AppUser's marker.
         */
        App.getMarkerManager().renewMarker(appUser);
    }

    private boolean areUsersWithinTaxiPickupRadius(int passengerId, int driverId) {
        // Both users are found through getUserWithId, so either may come from memory or from
        // storage; any missing user, role mismatch, location or radius gives false.
        User driver = getUserWithId(driverId);
        User passenger = getUserWithId(passengerId);

        if (driver == null || driver.getRole().intValue() != 2 || driver.getLocation() == null || driver.getDriverParams() == null || driver.getDriverParams().getPickupRadiusInTaxiMode() == null) {
            return false;
        }

        if (passenger == null || passenger.getRole().intValue() != 1 || passenger.getLocation() == null) {
            return false;
        }

        boolean userIsInPickupRadius = true;

        float distanceBetweenUserAndTaxi = passenger.getLocation().distanceTo(driver.getLocation());
        // The radius is stored in km and converted to metres to match Location.distanceTo. For
        // example, a radius of 3 becomes 3000 m, so a passenger 2500 m away is in range and one
        // 3200 m away is not.
        Integer taxiPickupRadius = driver.getDriverParams().getPickupRadiusInTaxiMode().intValue() * 1000; // pickupRadius - must be converted from km to meters
        L.d(LOG_TAG, "devtest::checking user[id=" + driverId + "] distanceBetweenUserAndTaxi=" + distanceBetweenUserAndTaxi + " taxiPickupRadius=" + taxiPickupRadius);
        userIsInPickupRadius = (distanceBetweenUserAndTaxi <= taxiPickupRadius);

        return userIsInPickupRadius;
    }

    private boolean isDriverInTaxiPickupRadius(int driverId) {
        // Checks the app user against a driver looked up by id; role 1 users, missing driver
        // params, missing locations or a missing taxi radius all give false.
        User checkingUser = getUserWithId(driverId);
        User appUser = getAppUser();

        if (checkingUser == null || checkingUser.getRole().intValue() == 1 || checkingUser.getDriverParams() == null) {
            return false;
        }

        if (checkingUser.getLocation() == null || appUser.getLocation() == null) {
            return false;
        }

        if (checkingUser.getDriverParams().getPickupRadiusInTaxiMode() == null || appUser.getLatLng() == null) {
            return false;
        }

        // Positions are built as latitude/longitude PointF pairs, and the radius is converted with
        // LocationUtils.calculateKmToRadians before the comparison.
        PointF driverCurrentPosition = new PointF(checkingUser.getLocLat().floatValue(), checkingUser.getLocLng().floatValue());
        PointF userCurrentPosition = new PointF(appUser.getLocLat().floatValue(), appUser.getLocLng().floatValue());
        double radiusInRadians = LocationUtils.calculateKmToRadians(checkingUser.getDriverParams().getPickupRadiusInTaxiMode());
        float distanceBetweenUserAndTaxi = LocationUtils.getDistanceBetweenTwoPoints(userCurrentPosition, driverCurrentPosition);
        L.d(LOG_TAG, "checking user[id: " + driverId + " ] distanceBetweenUserAndTaxi: "
                + distanceBetweenUserAndTaxi + " radiusInRadians : " + radiusInRadians);
        return (distanceBetweenUserAndTaxi <= radiusInRadians);
    }

    private boolean areUsersWithinHitchHikeRange(int passengerId, int driverId) {
        // Both users need a valid destination as well as a location, and the driver needs a
        // hitch-hiking radius; anything missing gives false.
        User driver = getUserWithId(driverId);
        User passenger = getUserWithId(passengerId);

        if (driver == null || driver.getRole().intValue() != 2 || driver.getLocation() == null || driver.isDestLocationValid() == false ||
                driver.getDriverParams() == null || driver.getDriverParams().getPickupRadiusInHitchHikingMode() == null) {
            return false;
        }

        if (passenger == null || passenger.getRole().intValue() != 1 || passenger.getLocation() == null || passenger.isDestLocationValid() == false) {
            return false;
        }

        boolean userIsInRange = true;
        float driverDistanceWithoutHitchhike = driver.getLocation().distanceTo(driver.getDestLocation());
        // The detour route is driver to passenger, passenger to passenger's destination, then on
        // to the driver's destination; the direct route runs straight from the driver to the
        // driver's destination.
        float driverDistanceWithHitchhike =
                driver.getLocation().distanceTo(passenger.getLocation()) +
                        passenger.getLocation().distanceTo(passenger.getDestLocation()) +
                        passenger.getDestLocation().distanceTo(driver.getDestLocation());
        Integer hitchHikeRange = driver.getDriverParams().getPickupRadiusInHitchHikingMode().intValue() * 1000;
        L.d(LOG_TAG, "devtest::checking user[id=" + driverId + "] driverDistanceWithoutHitchhike=" + driverDistanceWithoutHitchhike +
                " driverDistanceWithHitchhike=" + driverDistanceWithHitchhike
                + " hitchHikeRange=" + hitchHikeRange);

        // the additional distance is taken with a 50% reserve
        float additionalDistanceIfTakingPassenger = (driverDistanceWithHitchhike - driverDistanceWithoutHitchhike) * 1.5f;
        userIsInRange = (additionalDistanceIfTakingPassenger <= hitchHikeRange);
        return userIsInRange;
    }

    private boolean isHitchHikeWithDriverPossible(int driverId) {
        // The driver must be within the hitch-hiking radius at both the start point and the
        // destination point; both checks always run.
        boolean isStartPointInRange = isDriverInHitchHikePickupRadius(driverId, START_POINT);
        boolean isDestinationPointInRange = isDriverInHitchHikePickupRadius(driverId, DESTINATION_POINT);

        return isStartPointInRange && isDestinationPointInRange;
    }

    private boolean isDriverInHitchHikePickupRadius(int driverId, int point) {
        User checkingUser = getUserWithId(driverId);
        User appUser = getAppUser();

        // Any role other than 1 is accepted as a driver here, including a null-free role other
        // than 2.
        if (checkingUser == null || checkingUser.getRole().intValue() == 1 || checkingUser.getDriverParams() == null) {
            return false;
        }

        // Both destinations must be valid for either point to be tested, even the start-point
        // check.
        if (checkingUser.isDestLocationValid() == false || appUser.isDestLocationValid() == false) {
            return false;
        }

        if (checkingUser.getDriverParams().getPickupRadiusInHitchHikingMode() == null) {
            return false;
        }

        PointF driverPoint;
        PointF userPoint;
        switch (point) {
            case DESTINATION_POINT:
                driverPoint = new PointF(checkingUser.getDestLocLat().floatValue(), checkingUser.getDestLocLng().floatValue());
                userPoint = new PointF(appUser.getDestLocLat().floatValue(), appUser.getDestLocLng().floatValue());
                break;
            case START_POINT:
            default:
                driverPoint = new PointF(checkingUser.getLocLat().floatValue(), checkingUser.getLocLng().floatValue());
                userPoint = new PointF(appUser.getLocLat().floatValue(), appUser.getLocLng().floatValue());
                break;

        }

        // The driver's point is the centre of the circle, with the km radius converted by
        // LocationUtils, and the app user's matching point is the one tested.
        double radiusInRadians = LocationUtils.calculateKmToRadians(checkingUser.getDriverParams().getPickupRadiusInHitchHikingMode());
        boolean isPointsInRange = LocationUtils.isPointInCircle(driverPoint, radiusInRadians, userPoint);
        L.d(LOG_TAG, "checking user[id: " + driverId + " ] isPointsInRange: " + isPointsInRange + " radiusInRadians : " + radiusInRadians);
        return isPointsInRange;
    }

    /**
     * @param passenger
     * @param driver
     * @return true if two users are within lift range
     */
    public boolean areUsersWithinLiftRange(User passenger, User driver) {
        boolean isUserInRange = false;
        // The driver's driving mode picks the range rule; any other mode is logged and the pair is
        // reported out of range.
        switch (driver.getDrivingMode()) {
            case User.DRIVING_MODE_TAXI:
                isUserInRange = areUsersWithinTaxiPickupRadius(passenger.getId(), driver.getId());
                L.d(LOG_TAG, "devtest::DRIVING_MODE_TAXI within pickup radius -> " + isUserInRange);
                break;
            case User.DRIVING_MODE_HITCH_HIKE:
                isUserInRange = areUsersWithinHitchHikeRange(passenger.getId(), driver.getId());
                L.d(LOG_TAG, "devtest::DRIVING_MODE_HITCH_HIKE within range -> " + isUserInRange);
                break;
            default:
                L.e(LOG_TAG, "devtest:: SHOULD NOT HAPPEN!");
                break;
        }
        return isUserInRange;
    }

    /**
     * User is available for the appUser if he is in his lift range.
     */
    public boolean isUserAvailable(User user) {
        L.d(LOG_TAG, "devtest::checking if user=" + user.getId() + " is available");

        User appUser = App.getUserService().getAppUser();

        // The app user is always available to themselves, even while offline.
        if (user.getId().equals(appUser.getId())) {
            L.e(LOG_TAG, "devtest::user is app user -> true");
            return true;
        }

        // The app user's online flag is unboxed, so it must be non-null here.
        if (!appUser.isOnline()) {
            L.e(LOG_TAG, "devtest::appUser is offline -> false");
            return false;
        }

        User passenger;
        User driver;

        // The other user's role fixes the pairing: role 2 makes the app user the passenger, role 1
        // makes the app user the driver. The app user's own role is checked later by the range
        // methods; for example, two drivers fail the passenger-role test and give false.
        if (user.getRole().intValue() == 2) {
            passenger = appUser;
            driver = user;
        } else if (user.getRole().intValue() == 1) {
            passenger = user;
            driver = appUser;
        } else {
            L.e(LOG_TAG, "devtest:wrong role!!");
            return false;
        }

        return areUsersWithinLiftRange(passenger, driver);
    }

    /**
     * Clears app user data and db user data
     */
    public void clearAppUserAndDbUserData() {
        L.wt("clear app user and db user");
        if (mAppUser.getId() != null) {
            // Photos are evicted while the old id is still known, because replacing the user below
            // loses it.
            App.getUserService().removeUserProfilePhotoFromCache(mAppUser.getId());
            App.getUserService().removeUserVehiclePhotoFromCache(mAppUser.getId());
        }
        // Fresh User objects replace both users, so every later diff starts from two empty users;
        // the stored copies and both forms of the server timestamp are cleared as well, so the
        // next sync starts from the baseline.
        mAppUser = new User();
        App.getUserPrefs().clearAppUser();
        mDbUser = new User();
        App.getUserPrefs().clearDbUser();
        App.getUserPrefs().clearLut();
        clearLastServerUpdateTime();
    }

    public boolean isAppUser(int userId) {
        return getAppUser().getId() == userId;
    }

    public boolean isAppUserAnonymous() {
        // A user with no name is never treated as anonymous.
        if (getAppUser().getName() == null) {
            return false;
        }
        return isUserNameOfAnonymousUser(this.getAppUser().getName());
    }

    public boolean isUserNameOfAnonymousUser(final String name) {
        // The digit count comes from formatting the current time with the fixed pattern, giving
        // 17. The regex then accepts "anonymous" followed by 17 to 19 digits, so 16 digits or any
        // letters after the prefix fail.
        String sampleDateString = getAnonymousUserDateFormat().format(new Date());
        return name.matches("^anonymous\\d{" + sampleDateString.length() + "," + (sampleDateString.length() + 2) + "}$");
    }

    public boolean isUserOnline(int userId) {
        // Online here means present in the in-memory map, not the user's isOnline flag; a user
        // held only in storage is never online by this test.
        return (mOnlineUserMap.get(userId) != null);
    }

    ///////// image ops

    public void setUserVehiclePhoto(int userId, ImageView imageView) {
        // The image methods pass straight through to the download and upload APIs created in the
        // constructor.
        getImageDownloadApi().setUserVehiclePhoto(userId, imageView);
    }

    public void setUserProfilePhoto(int userId, ImageView imageView) {
        getImageDownloadApi().setUserProfilePhoto(userId, imageView);
    }

    public void removeUserProfilePhotoFromCache(int userId) {
        getImageDownloadApi().removeUserProfilePhotoFromCache(userId);
    }

    public void removeUserVehiclePhotoFromCache(int userId) {
        getImageDownloadApi().removeUserVehiclePhotoFromCache(userId);
    }

    public void uploadProfileImage(Bitmap bitmap, File imageFileFolder, int userId, GenericCallback<RetrofitRestApi.Result> cb) {
        getImageUploadApi().uploadProfileImage(bitmap, imageFileFolder, userId, cb);
    }

    public void uploadVehicleImage(Bitmap bitmap, File imageFileFolder, int userId, GenericCallback<RetrofitRestApi.Result> cb) {
        getImageUploadApi().uploadVehicleImage(bitmap, imageFileFolder, userId, cb);
    }

    //////// async inserters

    private AsyncAddressInserter mAsyncAddressInserter;

    private AsyncDestAddressInserter mAsyncDestAddressInserter;

    private AsyncEtaInserter mAsyncEtaInserter;

    public void resetEtaForAllOnlineUsers() {
        // Iterates the live map and changes only values, never keys, so no entry is added or
        // removed during the loop.
        Iterator<Map.Entry<Integer, User>> iterator = getOnlineUserList().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, User> pair = iterator.next();
            User user = pair.getValue();

            // reset ETA - old data becomes useless
            user.setEta(null);
            updateRegisteredViewsForEtaInsert(user.getId());
        }
        Log.d(LOG_TAG, "::onReceive::devtest - Etas for all online users reseted");
    }

    public void registerViewForEtaInsert(TextView viewToRegister, Integer userId, String defaultText) {
        Log.d(LOG_TAG, "registerViewForEtaInsert::devtest");
        // ETA views are registered for any user, with no role check, unlike the address inserters
        // below.
        mAsyncEtaInserter.registerViewForInsert(viewToRegister, userId, defaultText);
    }

    public void unregisterViewFromEtaInsert(TextView viewToUnregister) {
        mAsyncEtaInserter.unregisterViewFromInsert(viewToUnregister);
    }

    public void unregisterAllViewsWithParentFromEtaInsert(ViewParent parentView) {
        mAsyncEtaInserter.unregisterAllViewsWithParentFromInsert(parentView);
    }

    public void unregisterAllViewsFromEtaInsert() {
        mAsyncEtaInserter.unregisterAllViewsFromInsert();
    }

    public void updateRegisteredViewsForEtaInsert(Integer userId) {
        mAsyncEtaInserter.updateRegisteredViews(userId);
    }

    // address

    public void registerViewForAddressInsert(TextView viewToRegister, Integer userId, String defaultText) {
        // When the app user has role 1, only their own address views are registered and other
        // users' views are silently ignored; with any other role every user's views are accepted.
        // The app user's role and id must both be non-null.
        if (getAppUserRole().intValue() == 1 && !getAppUserId().equals(userId)) {
            return;
        }

        mAsyncAddressInserter.registerViewForInsert(viewToRegister, userId, defaultText);
    }

    public void unregisterViewFromAddressInsert(TextView viewToUnregister) {
        mAsyncAddressInserter.unregisterViewFromInsert(viewToUnregister);
    }

    public void unregisterAllViewsWithParentFromAddressInsert(ViewParent parentView) {
        mAsyncAddressInserter.unregisterAllViewsWithParentFromInsert(parentView);
    }

    public void unregisterAllViewsFromAddressInsert() {
        mAsyncAddressInserter.unregisterAllViewsFromInsert();
    }

    public void updateRegisteredViewsForAddressInsert(Integer userId) {
        // Applies the same role rule as registration, so a role 1 app user never triggers address
        // refreshes for other users.
        if (getAppUserRole().intValue() == 1 && !getAppUserId().equals(userId)) {
            return;
        }

        mAsyncAddressInserter.updateRegisteredViews(userId);
    }

    public void registerViewForDestAddressInsert(TextView viewToRegister, Integer userId, String defaultText) {
        // Destination-address views follow the same rule: a role 1 app user registers only their
        // own.
        if (getAppUserRole().intValue() == 1 && !getAppUserId().equals(userId)) {
            return;
        }

        mAsyncDestAddressInserter.registerViewForInsert(viewToRegister, userId, defaultText);
    }

    public void unregisterViewFromDestAddressInsert(TextView viewToUnregister) {
        mAsyncDestAddressInserter.unregisterViewFromInsert(viewToUnregister);
    }

    public void unregisterAllViewsWithParentFromDestAddressInsert(ViewParent parentView) {
        mAsyncDestAddressInserter.unregisterAllViewsWithParentFromInsert(parentView);
    }

    public void unregisterAllViewsFromDestAddressInsert() {
        mAsyncDestAddressInserter.unregisterAllViewsFromInsert();
    }

    public void updateRegisteredViewsForDestAddressInsert(Integer userId) {
        // The same guard is applied to destination-address refreshes, including the ones
        // updateOnlineUser triggers when a user's destination changes.
        if (getAppUserRole().intValue() == 1 && !getAppUserId().equals(userId)) {
            return;
        }

        mAsyncDestAddressInserter.updateRegisteredViews(userId);
    }

    /**
     * The shared formatter is also what isUserNameOfAnonymousUser uses to work out the expected
     * digit count.
     */
    public SimpleDateFormat getAnonymousUserDateFormat() {
        return mAnonymousUserDateFormat;
    }

    /**
     * Milliseconds since the epoch at which the last sync request began, not when it finished; 0
     * until the first sync.
     */
    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    protected void setLastSyncTime(long mLastSyncTime) {
        this.mLastSyncTime = mLastSyncTime;
    }
}
