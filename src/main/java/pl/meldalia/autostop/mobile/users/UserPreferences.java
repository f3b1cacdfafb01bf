/*
 * Keeps the app's persistent user state in one private SharedPreferences file: settings, login
 * choices, the serialized app user and db user, a cache of other users, place history, hint flags
 * and timing marks. Every method reads or writes through the shared mPrefs handle, so all
 * instances see the same data. User objects are stored as JSON strings, and several methods merge
 * that JSON with the live users held by App.getUserService(). Those methods return early or return
 * null or false until that service exists. Cached users are each stored under their own key, with
 * a string-set index of those keys, and both are kept in step through synchronous commits.
 */
package pl.meldalia.autostop.mobile.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.place.PlaceHistory;
import pl.meldalia.autostop.mobile.utils.L;

public class UserPreferences {

    private static final String LOG_TAG = UserPreferences.class.getSimpleName();
    private static final String LOGIN_METHOD_KEY = "login_method";
    public static final String LOGIN_METHOD_VIA_HEYAUTO = "login_method_via_heyauto";
    public static final String LOGIN_METHOD_VIA_GOOGLE = "login_method_via_google";
    public static final String LOGIN_METHOD_VIA_FACEBOOK = "login_method_via_facebook";
    public static final String LOGIN_METHOD_NONE = "login_method_none";
    /**
     * Keys for the serialized db user and app user; the two are written and read the same way but
     * kept apart so both can be restored.
     */
    private static final String DB_USER_KEY = "db_user";
    private static final String APP_USER_KEY = "app_user";
    /**
     * Prefix for per-user keys in the cache of other users: user id 42 is stored under "user_42",
     * and that full key string is what goes into the KEY_USERS_IDS_LIST index.
     */
    private static final String USER_BASE_KEY = "user_";
    private static final String LUT_KEY = "lut";
    private static final String PLACE_HISTORY = "place_history";

    /**
     * Sentinel meaning "never set"; it equals the -1 default used by getOfferExpirationCounter,
     * which initDefaultValues relies on.
     */
    public static final int INT_VALUE_NOT_DEFINED = -1;

    /**
     * The single backing store; every read and write in this class goes through it.
     */
    private SharedPreferences mPrefs = null;


    /**
     * Besides naming the preferences, this plus PREFERENCES_EXTENSION gives the on-disk file name
     * that getPrefsFileSize looks up.
     */
    private static final String PREFERENCES_NAME = "heyAUTO_userPrefs";
    private static final String OFFER_EXPIRATION_COUNTER = "offer_expiration_counter";
    private static final String DATA_SYNC_INITIAL_DELAY = "data_sync_initial_delay";
    private static final String DATA_SYNC_INTERVAL = "data_sync_interval";
    private static final String REMEMBER_CREDENTIALS_AFTER_LOGIN = "remember_credentials_after_login";
    private static final String REMEMBER_ROLE = "remember_role";
    private static final String PREFERENCES_EXTENSION = ".xml";
    /**
     * Holds a string set of the "user_<id>" keys currently cached, so the cached users can be
     * listed without scanning every key.
     */
    private static final String KEY_USERS_IDS_LIST = "key_users_ids_list";
    private static final String LAST_APP_INSTANCE_ID_KEY = "LAST_APP_INSTANCE_ID_KEY";
    private static final String KEY_SETUP_DRIVER_PARAMS = "KEY_SETUP_DRIVER_PARAMS_";
    private static final String KEY_LAST_USED_LOGIN_NAME = "KEY_LAST_LOGIN_NAME";
    private static final String KEY_DRIVER_DESTINATION_HINT_SHOW_AGAIN = "KEY_DRIVER_DESTINATION_HINT_SHOW_AGAIN";
    private static final String KEY_PASSENGER_DESTINATION_HINT_SHOW_AGAIN = "KEY_PASSENGER_DESTINATION_HINT_SHOWN_AGAIN";
    private static final String KEY_ANONYMOUS_PASSENGER_DESTINATION_HINT_SHOW_AGAIN = "KEY_ANONYMOUS_PASSENGER_DESTINATION_HINT_SHOW_AGAIN";
    private static final String KEY_START_TIME = "KEY_START_TIME";
    private static final String KEY_PAUSED_AT_TIME = "KEY_PAUSED_AT_TIME";

    /**
     * Uses the application context and, unlike the Context constructor, also seeds default values,
     * so only this path sets the offer expiration counter on first use.
     */
    public UserPreferences() {
        mPrefs = App.getAppContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Must run after mPrefs is assigned, because it reads and writes through it.
        initDefaultValues();
        Log.d(LOG_TAG, "INIT: UserPreferences initiated");
    }

    /**
     * Opens the same preferences file through the given context but skips initDefaultValues, so
     * the offer expiration counter stays unset (-1) if no other code has written it.
     */
    public UserPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Log.d(LOG_TAG, "INIT: UserPreferences initiated");
    }

    /**
     * Writes 60 only when no value has ever been stored, so a counter that was set earlier is
     * never overwritten.
     */
    private void initDefaultValues() {
        int offerExpirationCounter = getOfferExpirationCounter();
        if (offerExpirationCounter == INT_VALUE_NOT_DEFINED) {
            putOfferExpirationCounter(60);
            Log.d(LOG_TAG, "initiating offerExpirationCounter => " + getOfferExpirationCounter());
        }
    }

    //##########################################################################################
    //methods for general purpose storing Strings
    //##########################################################################################
    public void storeString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // later reads here see the new value straight away.
        mPrefs.edit().putString(key, value).apply();
    }

    public String restoreString(String key) {
        return mPrefs.getString(key, null);
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }

    //##########################################################################################
    //methods for general purpose storing Integers
    //##########################################################################################
    public void storeInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Integer.MIN_VALUE is used as the "absent" marker, so a missing key and a stored
     * Integer.MIN_VALUE both come back as null; any other int, including 0 or -1, is returned as
     * is.
     */
    public Integer restoreInteger(String key) {
        Integer restoredVal = mPrefs.getInt(key, Integer.MIN_VALUE);
        if (restoredVal == Integer.MIN_VALUE) {
            restoredVal = null;
        }
        return restoredVal;
    }

    //##########################################################################################
    //store and get  last app instance id
    //##########################################################################################
    public void setLastAppInstanceId(int appInstanceId) {
        mPrefs.edit()
                .putInt(LAST_APP_INSTANCE_ID_KEY, appInstanceId)
                .apply();
    }

    public int getLastAppInstanceId() {
        // Returns 0 when no id has been stored, so callers cannot tell "never set" from an id of
        // 0.
        return mPrefs.getInt(LAST_APP_INSTANCE_ID_KEY, 0);
    }

    public void removeLastAppInstanceId() {
        mPrefs.edit().remove(LAST_APP_INSTANCE_ID_KEY).apply();
    }

    //##########################################################################################
    //store and restore lut
    //##########################################################################################
    public void storeLut(DateTime lut) {
        // Stored as text made with App.sDateTimeFormatter; restoreLut parses it with the same
        // formatter, so the two must stay in step or parsing will fail.
        mPrefs.edit()
                .putString(LUT_KEY, App.sDateTimeFormatter.print(lut))
                .apply();
    }

    /**
     * Returns null when nothing is stored, otherwise the DateTime parsed back from the stored
     * text.
     */
    public DateTime restoreLut() {

        DateTime time = null;
        String lut = mPrefs.getString(LUT_KEY, null);
        if (lut != null) {
            Log.d(LOG_TAG, "restoreLut: LUT has been restored with date = " + lut);
            time = App.sDateTimeFormatter.parseDateTime(lut);
        } else {
            Log.w(LOG_TAG, "restoreLut: no LUT is stored. First run??");
        }
        return time;
    }

    public void clearLut() {
        mPrefs.edit().remove(LUT_KEY).apply();
    }

    //##############################################################################################
    // method for storing handling appUser's data
    //##############################################################################################
    public void storeAppUser() {
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            return;
        }

        Log.d(LOG_TAG, "storing appUser to local storage...");
        //remove some fields in appUser in order to save some memory space
        User appUserToStore = new User();
        appUserToStore.updateFromUser(App.getUserService().getAppUser());
        appUserToStore.nullAppUserDataNotCommitableToStore();
        //Store appUser into local storage
        String appUserJson = appUserToStore.serializeToJson();
        mPrefs.edit().putString(APP_USER_KEY, appUserJson).apply();
    }

    /**
     * Same steps as storeAppUser, but for the service's db user under DB_USER_KEY; it also uses
     * nullAppUserDataNotCommitableToStore, so both users drop the same set of fields.
     */
    public void storeDbUser() {
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            return;
        }

        Log.d(LOG_TAG, "storing dbUser to local storage...");
        //remove some fields in dbUser in order to save some memory space
        User dbUserToStore = new User();
        dbUserToStore.updateFromUser(App.getUserService().getDbUser());
        dbUserToStore.nullAppUserDataNotCommitableToStore();
        //Store dbUser into local storage
        String dbUserJson = dbUserToStore.serializeToJson();
        mPrefs.edit().putString(DB_USER_KEY, dbUserJson).apply();
    }

    /**
     * Applies the same field stripping again after parsing, so the returned User holds only
     * storable fields even if the stored JSON had more.
     */
    public User getStoredAppUser() {
        User user = null;
        String appUserJson = mPrefs.getString(APP_USER_KEY, null);
        if (appUserJson == null) {
            Log.w(LOG_TAG, "getStoredAppUser: no appUser's json is stored. First run??");
        } else {
            user = User.createFromJson(appUserJson).nullAppUserDataNotCommitableToStore();
        }
        return user;
    }

    /**
     * Private counterpart of getStoredAppUser; only restoreDbUser reads the stored db user as an
     * object.
     */
    private User getStoredDbUser() {
        User user = null;
        String dbUserJson = mPrefs.getString(DB_USER_KEY, null);
        if (dbUserJson == null) {
            Log.w(LOG_TAG, "getStoredDbUser: no dbUser's json is stored. First run??");
        } else {
            user = User.createFromJson(dbUserJson).nullAppUserDataNotCommitableToStore();
        }
        return user;
    }

    //##############################################################################################
    //methods for operating on multiple users
    //##############################################################################################
    public void storeOnlineUser(User user) {
        User storedUser = restoreUserWithId(user.getId());
        if (storedUser == null) {
            storedUser = new User();
        }
        storedUser.updateFromUser(user);
        //set/remove some not-needed fields in order to save some memory space
        storedUser.nullOnlineUserDataNotCommitableToStore();
        Log.d(LOG_TAG, "storeUser, storing user[" + user.getId() + "]");
        Log.v(LOG_TAG, "= " + storedUser.toString());
        String userToStoreJson = storedUser.serializeToJson();
        String userIdKey = USER_BASE_KEY + user.getId();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(userIdKey, userToStoreJson);
        // commit() is synchronous and reports success, unlike apply(); the key is added to the
        // index only when the user was written, so the index never lists a user whose write
        // failed.
        boolean islUserPersisted = editor.commit();
        if(islUserPersisted){
            storeKeyInKeySet(userIdKey);
        }
    }

    /**
     * An empty stored string is treated like a missing one and gives null; no field stripping is
     * done on the way out.
     */
    public User restoreUserWithId(int userId) {
        String userIdKey = USER_BASE_KEY + userId;
        String userJsonData = mPrefs.getString(userIdKey, null);
        return !TextUtils.isEmpty(userJsonData) ? User.createFromJson(userJsonData) : null;
    }

    /**
     * Unlike storeAppUser, this merges the service's app user into the stored copy instead of a
     * blank User, and no stripping step runs after the merge before saving.
     */
    public void updateStoredAppUser() {
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            return;
        }

        // getStoredAppUser returns null when no JSON exists, so a new User is used as the base then.
        User storedAppUser = getStoredAppUser();
        if (storedAppUser == null) {
            storedAppUser = new User();
        }
        storedAppUser.updateFromUser(App.getUserService().getAppUser());
        String appUserJson = storedAppUser.serializeToJson();
        mPrefs.edit().putString(APP_USER_KEY, appUserJson).apply();

    }

    /**
     * On success it mutates and returns the service's own app user, filled from the stored JSON.
     * If nothing is stored it returns null and leaves the service's object untouched, even though
     * that object exists.
     */
    public User restoreAppUser() {
        User appUser;
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            appUser = null;
        } else {
            appUser = App.getUserService().getAppUser();
            User storedAppUser = getStoredAppUser();
            if (storedAppUser != null) {
                appUser.updateFromUser(storedAppUser);
            } else {
                Log.w(LOG_TAG, "restoreAppUser: stored appUser is null. First run??");
                appUser = null;
            }
        }
        return appUser;
    }

    /**
     * Mirrors restoreAppUser for the db user: the service's db user is updated in place from
     * storage, and null is returned when the service is missing or no db user JSON is stored.
     */
    public User restoreDbUser() {
        User dbUser;
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            dbUser = null;
        } else {
            dbUser = App.getUserService().getDbUser();
            User storedDbUser = getStoredDbUser();
            if (storedDbUser != null) {
                dbUser.updateFromUser(storedDbUser);
            } else {
                Log.w(LOG_TAG, "restoreDbUser: stored dbUser is null. First run??");
                dbUser = null;
            }
        }
        return dbUser;
    }

    public void clearAppUser() {
        L.wt("clear app user in preference");
        mPrefs.edit().remove(APP_USER_KEY).apply();
    }

    public void clearDbUser() {
        L.wt("clear db user in preference");
        mPrefs.edit().remove(DB_USER_KEY).apply();
    }

    /**
     * Returns the raw stored JSON as written, without parsing or stripping; null if absent.
     */
    public String getStoredAppUserJson() {
        return mPrefs.getString(APP_USER_KEY, null);
    }

    public String getStoredDbUserJson() {
        return mPrefs.getString(DB_USER_KEY, null);
    }

    //##############################################################################################
    //methods for operating on other common settings
    //##############################################################################################
    public void putOfferExpirationCounter(int id) {
        mPrefs.edit().putInt(OFFER_EXPIRATION_COUNTER, id).apply();
    }

    /**
     * Defaults to -1 (INT_VALUE_NOT_DEFINED) when unset, which is how initDefaultValues knows to
     * seed it.
     */
    public int getOfferExpirationCounter() {
        return mPrefs.getInt(OFFER_EXPIRATION_COUNTER, -1);
    }

    public void putDataSyncInterval(int interval) {
        mPrefs.edit().putInt(DATA_SYNC_INTERVAL, interval).apply();
    }

    /**
     * Returns -1 when no interval has been stored; the same default applies to the initial delay
     * below.
     */
    public int getDataSyncInterval() {
        return mPrefs.getInt(DATA_SYNC_INTERVAL, -1);
    }

    public void putDataSyncInitialDelay(int delay) {
        mPrefs.edit().putInt(DATA_SYNC_INITIAL_DELAY, delay).apply();
    }

    public int getDataSyncInitialDelay() {
        return mPrefs.getInt(DATA_SYNC_INITIAL_DELAY, -1);
    }

    public void setRememberCredentialsAfterLogin(boolean isUserToBeRememberedAferLogin){
        mPrefs.edit().putBoolean(REMEMBER_CREDENTIALS_AFTER_LOGIN, isUserToBeRememberedAferLogin).apply();
    }

    /**
     * Defaults to false, so credentials count as not remembered until set to true.
     */
    public boolean areCredentialsRememberedAfterLogin(){
        return mPrefs.getBoolean(REMEMBER_CREDENTIALS_AFTER_LOGIN, false);
    }

    //##############################################################################################
    //methods for operating on other common settings
    //##############################################################################################
    public void setRememberRole(boolean isRoleToBeRemembered){
        mPrefs.edit().putBoolean(REMEMBER_ROLE, isRoleToBeRemembered).apply();
    }

    public boolean isRoleRemembered(){
        return mPrefs.getBoolean(REMEMBER_ROLE, false);
    }

    /**
     * Falls back to LOGIN_METHOD_NONE when nothing has been saved; setLoginMethod accepts any
     * string, not only the LOGIN_METHOD_* constants.
     */
    public String getLoginMethod(){
        return mPrefs.getString(LOGIN_METHOD_KEY, LOGIN_METHOD_NONE);
    }

    public void setLoginMethod(String loginMethod){
        mPrefs.edit().putString(LOGIN_METHOD_KEY, loginMethod).apply();
    }

   // #############################################################################################
    // methods for place history
   // #############################################################################################

    public void savePlaceHistory(PlaceHistory history) {
        // The whole history is serialized with Gson as one JSON string and replaces whatever was
        // saved before.
        Gson gson = new Gson();
        String json = gson.toJson(history);
        mPrefs.edit().putString(PLACE_HISTORY, json).apply();
    }

    /**
     * When nothing has been saved the stored string is null, and Gson.fromJson returns null for a
     * null string, so callers must handle a null history.
     */
    public PlaceHistory getPlaceHistory(){
        Gson gson = new Gson();
        String json = mPrefs.getString(PLACE_HISTORY, null);
        PlaceHistory history = gson.fromJson(json, PlaceHistory.class);
        return history;
    }

    public void clearPlaceHistory(){
        mPrefs.edit().remove(PLACE_HISTORY).apply();
    }

    //##############################################################################################
    //methods for operating on multiple user objects
    //##############################################################################################

    public List<Integer> getStoredUserIdList() {
        Set<String> idSet = mPrefs.getStringSet(KEY_USERS_IDS_LIST, null);
        List<Integer> results = convertStrigSetToIntList(idSet);
        Collections.sort(results);
        return results;
    }

    /**
     * Adds one full "user_<id>" key to the index with a synchronous commit; the parameter is the
     * key itself, not a set.
     */
    private void storeKeyInKeySet(String keySet){
        // The default is an empty set, so on first use the index is created holding just this key.
        Set<String> idSet = mPrefs.getStringSet(KEY_USERS_IDS_LIST, new HashSet<String>());
        if(idSet != null){
            // the set returned by SharedPreferences must not be modified, so work on a copy
            idSet = new HashSet<>(idSet);
            idSet.add(keySet);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putStringSet(KEY_USERS_IDS_LIST, idSet);
            editor.commit();
        }
    }

    /**
     * Unlike storeKeyInKeySet, this does nothing when no index exists yet, because there is
     * nothing to remove from.
     */
    private void removeKeyInKeySet(String keySet){
        Set<String> idSet = mPrefs.getStringSet(KEY_USERS_IDS_LIST, null);
        if(idSet != null){
            // the set returned by SharedPreferences must not be modified, so work on a copy
            idSet = new HashSet<>(idSet);
            idSet.remove(keySet);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putStringSet(KEY_USERS_IDS_LIST, idSet);
            editor.commit();
        }
    }

    /**
     * Removes the "user_" prefix and parses the rest, so "user_15" gives 15; Integer.parseInt
     * throws NumberFormatException for any entry that does not leave a valid integer.
     */
    private List<Integer> convertStrigSetToIntList(Set<String> idSet) {
        ArrayList<Integer> results = new ArrayList<>();
        if (idSet != null) {
            for (String s : idSet) {
                String id = s.replace(USER_BASE_KEY, "");
                results.add(Integer.parseInt(id));
            }
            return results;
        } else {
            return results;
        }
    }

    /**
     * Builds the list in ascending id order; ids that are indexed but whose stored JSON is missing
     * or empty are skipped, so the result can be shorter than the id list.
     */
    public List<User> getStoredUsersList() {
        List<Integer> userIds = getStoredUserIdList();
        ArrayList<User> results = new ArrayList<>();
        for (int id : userIds) {
            User restoredUser = restoreUserWithId(id);
            if (restoredUser != null) {
                results.add(restoredUser);
            }
        }
        return results;
    }

    /**
     * Removes each indexed user with its own commit and then drops that key from the index; the
     * returned count includes only commits that reported success.
     */
    public int removeAllStoredUsers() {
        // Reading the index with a null default means the method returns 0 without writing
        // anything when no users were ever cached.
        Set<String> idSet = mPrefs.getStringSet(KEY_USERS_IDS_LIST, null);
        SharedPreferences.Editor editor = mPrefs.edit();
        int removeCounter = 0;
        if (idSet != null) {
            for (String idKey : idSet) {
                editor.remove(idKey);
                boolean isUserRemoved = editor.commit();
                if (isUserRemoved) {
                    removeKeyInKeySet(idKey);
                    removeCounter++;
                }
            }
            return removeCounter;
        } else {
            return removeCounter;
        }
    }
    /**
     * Removes the user's JSON with a synchronous commit and only then removes its key from the
     * index, returning whether that commit succeeded.
     */
    public boolean removeUserWithId(int userId) {
        String userIdKey = USER_BASE_KEY + userId;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(userIdKey);
        boolean isUserRemoved = editor.commit();
        if(isUserRemoved){
            removeKeyInKeySet(userIdKey);
        }
        return isUserRemoved;
    }

    //##############################################################################################
    //other methods
    //##############################################################################################
    public Long getPrefsFileSize() {

        String preferencesPathFormatter = App.getFromStrings(R.string.preferences_path);
        String applicationPackage = App.getAppContext().getPackageName();
        String preferenceFilePath = String.format(preferencesPathFormatter,
                applicationPackage, PREFERENCES_NAME + PREFERENCES_EXTENSION);
        File preferenceFile = new File(preferenceFilePath);

        return preferenceFile != null && preferenceFile.exists() ? preferenceFile.length() : null;
    }

    /**
     * Clears the image loader's memory and disk caches; it does not touch the preferences file.
     */
    public void clearImagesData() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * Stores one flag per id under "KEY_SETUP_DRIVER_PARAMS_" plus the id, so marks for different
     * ids do not overwrite each other.
     */
    public void markSetupDriverParams(int id, boolean mark) {
        mPrefs.edit().putBoolean(KEY_SETUP_DRIVER_PARAMS + id, mark).apply();
    }

    public boolean isDriverParamsSet(int id) {
        // Returns false for any id that was never marked.
        return mPrefs.getBoolean(KEY_SETUP_DRIVER_PARAMS + id, false);
    }

    public void storeLastUsedLoginName(String loginName) {
        mPrefs.edit().putString(KEY_LAST_USED_LOGIN_NAME, loginName).apply();
    }

    public String getLastUsedLoginName() {
        return mPrefs.getString(KEY_LAST_USED_LOGIN_NAME, null);
    }

    /**
     * The flag key ends with the current app user's id, so each user on the device dismisses the
     * hint separately; nothing is written while the user service is missing.
     */
    public void markDriverDestinationHintToNotShowAgain() {
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
        } else {
            mPrefs.edit().putBoolean(KEY_DRIVER_DESTINATION_HINT_SHOW_AGAIN + App.getUserService().getAppUserId(), false).apply();
        }
    }

    /**
     * Defaults to true, so the hint is shown until it is marked. When the user service is missing
     * it returns false, meaning the hint is not shown.
     */
    public boolean shouldDriverDestinationHintBeShownAgain() {
        boolean shouldHintBeShownAgain;
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            shouldHintBeShownAgain = false;
        } else {
            shouldHintBeShownAgain = mPrefs.getBoolean(KEY_DRIVER_DESTINATION_HINT_SHOW_AGAIN + App.getUserService().getAppUserId(), true);
        }
        return shouldHintBeShownAgain;
    }

    /**
     * Same per-user keying as the driver hint, using the passenger key prefix; nothing is written
     * without the user service.
     */
    public void markPassengerDestinationHintToNotShowAgain() {
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
        } else {
            mPrefs.edit().putBoolean(KEY_PASSENGER_DESTINATION_HINT_SHOW_AGAIN + App.getUserService().getAppUserId(), false).apply();
        }
    }

    /**
     * Same rules as shouldDriverDestinationHintBeShownAgain: true until marked for this app user
     * id, false when the user service is missing.
     */
    public boolean shouldPassengerDestinationHintBeShownAgain() {
        boolean shouldHintBeShownAgain;
        if (App.getUserService() == null) {
            Log.e(LOG_TAG, "UserService hasn't been created yet!");
            shouldHintBeShownAgain = false;
        } else {
            shouldHintBeShownAgain = mPrefs.getBoolean(KEY_PASSENGER_DESTINATION_HINT_SHOW_AGAIN + App.getUserService().getAppUserId(), true);
        }
        return shouldHintBeShownAgain;
    }

    /**
     * Uses one fixed key with no user id appended, so a single flag covers every anonymous session
     * on the device.
     */
    public void markAnonymousPassengerDestinationHintToNotShowAgain() {
        mPrefs.edit().putBoolean(KEY_ANONYMOUS_PASSENGER_DESTINATION_HINT_SHOW_AGAIN, false).apply();
    }

    public boolean shouldAnonymousPassengerDestinationHintBeShownAgain() {
        return mPrefs.getBoolean(KEY_ANONYMOUS_PASSENGER_DESTINATION_HINT_SHOW_AGAIN, true);
    }

    /**
     * Records the current wall-clock time in milliseconds; calling it again replaces the previous
     * start time.
     */
    public void markStart() {
        mPrefs.edit().putLong(KEY_START_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Returns the caller's defaultValue when no start has been marked or after clearStartTime has
     * run.
     */
    public long getStartTime(long defaultValue) {
        return mPrefs.getLong(KEY_START_TIME, defaultValue);
    }

    public void clearStartTime() {
        mPrefs.edit().remove(KEY_START_TIME).apply();
    }

    /**
     * Stores whatever timestamp the caller gives, so its unit must match what the reader of
     * getPausedAtTime expects.
     */
    public void storePausedAtTime(long pausedAt) {
        mPrefs.edit().putLong(KEY_PAUSED_AT_TIME, pausedAt).apply();
    }

    /**
     * Returns the caller's defaultValue when no pause time has been stored.
     */
    public long getPausedAtTime(long defaultValue) {
        return mPrefs.getLong(KEY_PAUSED_AT_TIME, defaultValue);
    }
}
