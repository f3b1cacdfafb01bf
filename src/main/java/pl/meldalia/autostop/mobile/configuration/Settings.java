/*
 * Holds the app's fixed tuning constants and serves settings read from an asset properties file.
 * On first use, the static block loads "local.properties" from the app assets into the shared
 * sLocalProperties. If that file cannot be read, it loads "local.properties.dist" instead. It then
 * applies the REST and Google override keys, swaps in the test server fields when in test mode,
 * and composes the final REST and image URLs once. Every public getter reads sLocalProperties on
 * each call through isPropertyNotEmpty, isPropertyTrue, getLocalStringProperty or a parse helper.
 * Getters return a default, null or false when no file loaded or a key is absent; tests can change
 * or reload the properties, but the composed URLs keep their first values.
 */
package pl.meldalia.autostop.mobile.configuration;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import pl.meldalia.autostop.mobile.App;

import retrofit.RestAdapter;

/**
 * Every member is static, so the loaded properties and the composed URLs are shared across the
 * whole process and read without an instance.
 */
public class Settings {

    private static final String LOG_TAG = Settings.class.getSimpleName();

    /**
     * Public so other code can refer to it; nothing inside this class reads it.
     */
    public static final String TEST_PACKAGE_CLASS = "pl.meldalia.autostop.mobile.test.Configuration";
    private static final String LOCAL_PROPERTIES_FILE_NAME = "local.properties";
    /**
     * The fallback asset, tried only when the primary file cannot be opened or read; the two names
     * differ only by the ".dist" suffix.
     */
    private static final String LOCAL_PROPERTIES_DIST_FILE_NAME = LOCAL_PROPERTIES_FILE_NAME
            + ".dist";

    /**
     * Shared state behind every getter; null when neither asset loaded, in which case every lookup
     * reports the key as absent. Each load replaces the whole object, so keys from the two files
     * never mix.
     */
    private static Properties sLocalProperties = null;

    public static final String LOGGING_MAIN_TAG = "";

    public static final int TIME_TO_DELAY_BEFORE_PERFORM_ACTION_AFTER_APP_WAS_BROUGHT_TO_FRONT = 1000;

    /** Default value */
    public static final int CLICKS_TO_EXIT = 2;

    /** Default value */
    public static final int CLICKS_TO_SHOW_BACK_TOAST = 1;

    public static final int TIME_BETWEEN_EXIT_APP = 1000;

    public static final long DELAY_TIME_TO_MOVE_APP_TO_BACK_IN_MS = 500;
    public static final long DELAY_TO_RESTORE_DESTINATION_MARKER = 2 * 1000;
    public static final long TIME_TO_REPEAT_CHECK_IF_APP_IS_ALIVE = 10 * 1000;
    public static final long TIME_TO_AVOID_OVERLAPPING_SYNC_REQUESTS = 2 * 1000;

    /** The rate to calculate route distance basing on geographical distance. */
    public static final float STREET_DIST_TO_GEO_DIST_RATIO = 1.5f;

    /** The time between back button click required to register exit point. */
    public static final int TIME_BETWEEN_BACK_CLICKS_TO_EXIT = 3500;

    // ------------------------------------
    // Map properties
    // ------------------------------------

    public static final int MAP_LOCATION_LINE_SIZE = 4;
    public static final int MAP_BOUNDING_BOX_PADDING = 100;

    public static final int CAMERA_INITIAL_ANIMATION_ZOOM = 12;
    public static final int CAMERA_INITIAL_ANIMATION_DURATION = 2000;
    public static final int CAMERA_INITIAL_ANIMATION_BEARING = 0;

    // ------------------------------------
    // Addressing and map marker positioning
    // ------------------------------------

    public static final int DISTANCE_TO_TEST_ARRIVING_AT_DESTINATION = 200; // meters
    public static final int REEXECUTE_ADDRESS_RESOLVER_TASK_AFTER_MS = 100;

    // ------------------------------------
    // GPS location update measurement properties
    // ------------------------------------

    /**
     * The desired interval for location updates. Inexact. Updates may be more
     * or less frequent.
     */
    public static final int DESIRED_INTERVAL_OF_LOCATION_UPDATES_IN_MS = 2 * 1000;
    /**
     * The fastest rate for active location updates. Exact. Updates will never
     * be more frequent than this value, but it may be less frequent.
     */
    public static final int FASTEST_INTERVALS_OF_LOCATION_UPDATES_IN_MS = 2 * 1000;

    /**
     * Minimal distance between location updates to test for route correction.
     */
    public static final int MIN_DISPLACEMENT_IN_METERS_BETWEEN_LOCATION_UPDATES = 20;

    /**
     * Minimal distance between consecutive route point in meters.
     */
    public static final int MIN_DISPLACEMENT_BETWEEN_ROUTE_POINTS = 50;

    /**
     * Minimal distance between location updates to start ETA measurement and
     * user address resolver.
     */
    public static final int MIN_LOCATION_CHANGE_TO_UPDATE_ETA_AND_ADDRESS = 100;

    // ------------------------------------
    // GPS accuracy
    // ------------------------------------

    /**
     * Min accuracy in meters used to accept new locations, and the accuracy
     * initially required.
     */
    public static final int MIN_FIX_ACCURACY = 40;
    public static final int INITIAL_MINIMAL_FIX_ACCURACY_REQUIRED = 1000;
    public static final int MIN_DISPLACEMENT_IN_METERS_BETWEEN_LOCATION_UPDATES_TO_UPDATE_ADDRESS = 100;

    // ------------------------------------
    // User counters and identities
    // ------------------------------------

    /**
     * The default offer expiration counter.
     */
    public static final int DEFAULT_OFFER_EXPIRATION_COUNTER = 60;

    /**
     * The maximum seat number used for users seats counting and data encoding.
     */
    public static final int MAX_SEAT_NUMBER = 8;

    /** The anonymous user name prefix used for 'no user name' case. */
    public static final String ANONYMOUS_USER_PREFIX = "anonymous";

    /** Maximum number of login attempts. */
    public static final int MAX_NO_OF_LOGIN_ATTEMPTS = 10;

    /** Time between login attempts. */
    public static final int TIME_INTERVALS_BETWEEN_LOGIN_ATTEMPTS = 1000;

    // ------------------------------------
    // Rest API
    // ------------------------------------

    public static final int REST_API_CONNECTION_TIMEOUT = 500;
    public static final int REST_API_READ_TIMEOUT = 5000;
    public static final int DEFAULT_STATE_OF_BACK_BUTTON_CLICK = 1;
    public static final int MAX_NUMBER_OF_TASKS = 100;

    public static final int REST_OFFER_CREATE_CALLBACK_DEFAULT_RESEND_TIME_INTERVAL = 1 * 1000;
    public static final int REST_OFFER_CREATE_CALLBACK_DEFAULT_MAX_RESEND_COUNT = 180;

    public static final int REST_OFFER_UPDATE_CALLBACK_DEFAULT_RESEND_TIME_INTERVAL = 1 * 1000;
    public static final int REST_OFFER_UPDATE_CALLBACK_DEFAULT_MAX_RESEND_COUNT = 600;

    public static final int REST_APPUSER_SET_OFFLINE_CALLBACK_DEFAULT_RESEND_TIME_INTERVAL = 3 * 1000;
    public static final int REST_APPUSER_SET_OFFLINE_CALLBACK_DEFAULT_MAX_RESEND_COUNT = 200;

    public static final int REST_USER_UPDATE_CALLBACK_DEFAULT_RESEND_TIME_INTERVAL = 1 * 1000;
    public static final int REST_USER_UPDATE_CALLBACK_DEFAULT_MAX_RESEND_COUNT = 600;

    public static final int REST_GENERIC_CALLBACK_DEFAULT_RESEND_TIME_INTERVAL = 200;
    public static final int REST_GENERIC_CALLBACK_DEFAULT_MAX_RESEND_COUNT = 5;

    /**
     * Blank finals assigned exactly once at the end of the static block, after overrides and test
     * mode are resolved, so they reflect whichever server was chosen when the class was first
     * loaded.
     */
    public final static String REST_SERVER_API_URL;
    public final static String REST_SERVER_API_TEST_URL;
    /**
     * Mutable until the static block finishes; being public, a later write changes this field but
     * not the API and image URLs already composed from it.
     */
    public static String REST_SERVER_BASE_URL = "http://dev.server.example";
    private static String REST_SERVER_APP_URL = "rest";
    private static String REST_SERVER_IMAGES_DIR = "images";
    private final static String REST_SERVER_IMAGES_URL;
    public final static String REST_SERVER_PROFILE_IMAGES_DIR;
    public final static String REST_SERVER_VEHICLE_IMAGES_DIR;

    public static final String GOOGLE_DIRECTIONS_API_URL = "http://maps.googleapis.com/maps/api/directions/json?origin=";
    /** When set, calls to Google's web APIs go to this base instead of maps.googleapis.com. */
    private static String GOOGLE_API_BASE_URL = null;

    public static final String REST_SERVER_IMAGES_FORMAT_EXTENSION = ".jpg";
    public static final String LOCAL_IMAGES_FORMAT_EXTENSION = ".jpg";

    public static final String LOCAL_PROFILE_IMAGES_DIR = "/heyauto/images/profile";
    public static final String LOCAL_VEHICLE_IMAGES_DIR = "/heyauto/images/car";

    /**
     * Used only when App.isTestMode() is true; then these three replace the normal server fields
     * before the URLs are composed.
     */
    private static String TEST_REST_SERVER_BASE_URL = "http://test.server.example";
    private static String TEST_REST_SERVER_APP_URL = "rest";
    private static String TEST_REST_SERVER_IMAGES_DIR = "images";

    public static final String TRUSTED_USER_TOKEN_FOR_TESTS = "YOUR_TRUSTED_USER_TOKEN";

    // ------------------------------------
    // GPS default destination markers states
    // ------------------------------------

    /** The full visible marker alpha. */
    public static final float FULL_VISIBLE_ALPHA = 1f;

    /** The out of range marker alpha. */
    public static final float OUT_OF_RANGE_ALPHA = 0.3f;

    // ------------------------------------
    // GPS colours
    // ------------------------------------

    public static final int INDICATOR_COLOR_FOR_OFFER_COMMIT_ERROR = 3;
    public static final int INDICATOR_COLOR_FOR_APP_USER_COMMIT_ERROR = 4;
    public static final int INDICATOR_COLOR_FOR_OFFERS_SYNC_ERROR = 3;
    public static final int INDICATOR_COLOR_FOR_USERS_SYNC_ERROR = 4;

    // ------------------------------------
    // Invisible properties
    // ------------------------------------

    // The release indicator flag key.
    private static final String RELEASE_FLAG_KEY = "release.flag";

    public static final String SVN_REVISION_KEY = "svn.revision";
    private static final String COMPILATION_SOURCE_ID = "compilation.source.id";

    /**
     * Read only in the static block; changing these keys later through setPropertyForTestsOnly
     * does not recompose the URLs.
     */
    private static final String REST_SERVER_BASE_URL_KEY = "rest.server.base.url";
    private static final String REST_SERVER_APP_URL_KEY = "rest.server.app.url";
    private static final String REST_SERVER_IMAGES_DIR_KEY = "rest.server.images.dir.url";
    private static final String GOOGLE_API_BASE_URL_KEY = "google.api.base.url";

    private static final String TEST_REST_SERVER_BASE_URL_KEY = "test.rest.server.base.url";
    private static final String TEST_REST_SERVER_APP_URL_KEY = "test.rest.server.app.url";
    private static final String TEST_REST_SERVER_IMAGES_DIR_KEY = "test.rest.server.images.dir.url";

    private static final String RETROFIT_LOG_LEVEL = "retrofit.log.level";
    private static final String DATA_SYNC_INTERVAL_KEY = "data.sync.interval";
    private static final String DATA_SYNC_INITIAL_DELAY_KEY = "data.sync.initial.delay";
    public static final String GPS_STATUS_TESTING_INTERVAL_KEY = "gps.status.testing.interval";
    /**
     * Returned by getGpsStatusTestingInterval when its key is missing or empty.
     */
    public static final int GPS_STATUS_TESTING_INTERVAL_DEFAULT = 30000; // ms

    private static final String SETTING_PHOTO_MAX_RESOLUTION = "setting.photo.max.resolution";
    private static final String SETTING_PHOTO_QUALITY = "setting.photo.quality";
    private static final String SETTING_PHOTO_PESONER_MAXSIZE = "setting.photo.person.maxsize";
    private static final String SETTING_PHOTO_VEHICLE_MAXSIZE = "setting.photo.vehicle.maxsize";
    private static final String SETTING_LANGUAGE_DEFAULT = "setting.language.default";
    public static final String SHOW_CONNECTION_INFO_TOAST = "show.internet.connection.info.toasts";
    public static final String BROKEN_CONNECTION_SCHEDULE_TIME = "show.internet.connection.error.after";
    public static final String TIME_TO_CLOSE_OFFER_AFTER_INTERNET_PROBLEM_OCCURS_KEY = "time.to.close.offer.after.internet.problem.occurs";
    public static final String MAP_DEBUG_INFO_MARKERS = "show.debug.pickup.info";
    private static final String GPS_LOCATION_SOURCE_KEY = "gps.location.source";
    /**
     * Compared case-sensitively with the trimmed property value by isGpsLocationFromDevice and
     * isGpsLocationFromDatabase.
     */
    private static final String GPS_LOCATION_SOURCE_VALUE_DEVICE = "DEVICE";
    private static final String GPS_LOCATION_SOURCE_VALUE_DATABASE = "DATABASE";
    public static final String HTTP_HEADER_DATE_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final Locale HTTP_HEADER_LOCALE = new Locale("en");
    public static final String HTTP_DATE_HEADER_NAME = "Date";

    public static final String REST_API_DATATIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Written in the same pattern as both datetime format constants, so it parses with either one.
     */
    public static final String LAST_SERVER_UPDATE_TIME_INITIAL_VALUE = "2000-01-01 00:00:00";
    public static final String LAST_SERVER_UPDATE_TIME_DATATIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The soft limit of initial share place cache list.
    private static final int MAX_RECENT_PLACE = 2;
    /**
     * Returned as-is by getMaxRecentPlace and getMaxFavorPlace; no property key overrides them.
     */
    private static final int MAX_FAVOR_PLACE = 3;
    /**
     * Default in seconds for getTimeToStopSyncFor: 3 * 60 = 180.
     */
    private static final int DEFAULT_TIME_TO_STOP = 3 * 60;

    // Sync period for offers (in ms).
    private static final long OFFER_SYNC_DEFAULT_INTERVAL = 5 * 1000;
    /**
     * Default for the user sync getters and their parser: 10 * 1000 = 10000, twice the offer
     * default.
     */
    private static final long USER_SYNC_DEFAULT_INTERVAL = 10 * 1000;
    /**
     * Each sync key has its own getter; a missing or empty value gives the matching default, and a
     * non-numeric one falls back to it with an error log.
     */
    private static final String OFFER_SYNC_INTERVAL_KEY_FOR_PASSANGER = "offer.sync.interval.for.passenger";
    private static final String OFFER_SYNC_INTERVAL_KEY_FOR_DRIVER = "offer.sync.interval.for.driver";
    private static final String OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY = "offer.sync.when.open.offer.interval.for.passenger";
    private static final String OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY = "offer.sync.when.open.offer.interval.for.driver";

    private static final String USER_SYNC_INTERVAL_KEY_FOR_PASSANGER = "user.sync.interval.for.passenger";
    private static final String USER_SYNC_INTERVAL_KEY_FOR_DRIVER = "user.sync.interval.for.driver";

    private static final String USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY = "user.sync.when.open.offer.interval.for.passenger";
    private static final String USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY = "user.sync.when.open.offer.interval.for.driver";

    // ------------------------------------
    // Debug properties
    // ------------------------------------

    private static final String SHOW_DEBUG_OFFERS_SPECIAL_EVENTS_KEY = "show.debug.offers.special.events";
    private static final String SHOW_DEBUG_SYNC_OFFERS_INFO_KEY = "show.debug.sync.offers.info";
    private static final String SHOW_DEBUG_SYNC_USERS_INFO_KEY = "show.debug.sync.users.info";
    private static final String SHOW_DEBUG_INFO_IN_NOTYFICATIONS_KEY = "show.debug.info.in.notyfications";
    private static final String SHOW_DEBUG_REST_CALLBACK_ERROR_KEY = "show.debug.rest.callback.error";
    private static final String SHOW_DEBUG_INFO_ON_USER_PHOTO_LONG_CLICK_KEY = "show.debug.info.on.user.photo.long.click";
    private static final String SHOW_OFFERS_DEBUG_INFO_ON_LOGO_LONG_CLICK_KEY = "show.offers.debug.info.on.logo.long.click";
    private static final String SHOW_DEBUG_INFO_IN_MENU = "show.debug.info.in.menu";
    private static final String SHOW_DEBUG_INFO_KEY = "show.debug.info";
    private static final String SHOW_OFFER_DEBUG_INFO_IN_DIALOGS = "show.offer.debug.info.in.dialogs";
    private static final String SHOW_OFFERS_DEBUG_INFO_ON_BACK_BUTTON = "show.offers.debug.info.on.back.button";
    private static final String SHOW_DEBUG_RESURRECT_INFO = "show.debug.resurrect.info";

    private static final String ENABLE_DRIVERS_LIST_ANIMATION = "setting.enable.drivers.list.animation";

    // ------------------------------------
    // Shared constants and default values
    // ------------------------------------

    public static final Integer DRIVER_PARAMS_DEFAULT_VALUE_DRIVING_MODE = null;

    public static final int DRIVER_PARAMS_DEFAULT_VALUE_PICKUP_RADIUS_IN_HITCH_HIKING_MODE = 3;
    public static final int DRIVER_PARAMS_DEFAULT_VALUE_PICKUP_RADIUS_IN_TAXI_MODE = 50;
    public static final int DRIVER_PARAMS_DEFAULT_VALUE_CURRENT_VEHICLE_NO = 0;
    public static final int DRIVER_PARAMS_DEFAULT_VALUE_AVAILABLE_SEATS_COUNT = 4;

    public static final float DRIVER_PARAMS_DEFAULT_VALUE_COST_PER_START = 6.1f;
    public static final float DRIVER_PARAMS_DEFAULT_VALUE_COST_PER_KM_DAY_TIME = 2.2f;
    public static final float DRIVER_PARAMS_DEFAULT_VALUE_COST_PER_KM_NIGHT_TIME = 3.3f;
    public static final float DRIVER_PARAMS_DEFAULT_VALUE_COST_PER_WAITING_HOUR = 36;

    public static final boolean DRIVER_PARAMS_DEFAULT_VALUE_LUGGAGE_ALLOWED = true;
    public static final boolean DRIVER_PARAMS_DEFAULT_VALUE_PET_ALLOWED = false;
    public static final boolean DRIVER_PARAMS_DEFAULT_VALUE_SMOKING_ALLOWED = false;

    public static final boolean PASSENGER_PARAMS_DEFAULT_VALUE_WITH_PET = false;
    public static final boolean PASSENGER_PARAMS_DEFAULT_VALUE_WITH_LUGGAGE = false;

    static {
        Log.d(LOG_TAG, "INIT, Settings: static block init");

        // The primary asset is tried first; the .dist asset is read only when that load returns
        // false, and its content then defines sLocalProperties alone.
        if (loadPropertiesFromFile(LOCAL_PROPERTIES_FILE_NAME) == false) {
            loadPropertiesFromFile(LOCAL_PROPERTIES_DIST_FILE_NAME);
        }

        // override REST API configuration
        if (sLocalProperties != null) {
            if (isPropertyNotEmpty(REST_SERVER_BASE_URL_KEY))
                REST_SERVER_BASE_URL = getLocalStringProperty(REST_SERVER_BASE_URL_KEY);

            if (isPropertyNotEmpty(REST_SERVER_APP_URL_KEY))
                REST_SERVER_APP_URL = getLocalStringProperty(REST_SERVER_APP_URL_KEY);

            if (isPropertyNotEmpty(REST_SERVER_IMAGES_DIR_KEY))
                REST_SERVER_IMAGES_DIR = getLocalStringProperty(REST_SERVER_IMAGES_DIR_KEY);

            // Stays null when the key is absent, which makes getGoogleApiUrl return its argument
            // unchanged.
            if (isPropertyNotEmpty(GOOGLE_API_BASE_URL_KEY))
                GOOGLE_API_BASE_URL = getLocalStringProperty(GOOGLE_API_BASE_URL_KEY);

            if (isPropertyNotEmpty(TEST_REST_SERVER_BASE_URL_KEY))
                TEST_REST_SERVER_BASE_URL = getLocalStringProperty(TEST_REST_SERVER_BASE_URL_KEY);

            if (isPropertyNotEmpty(TEST_REST_SERVER_APP_URL_KEY))
                TEST_REST_SERVER_APP_URL = getLocalStringProperty(TEST_REST_SERVER_APP_URL_KEY);

            if (isPropertyNotEmpty(TEST_REST_SERVER_IMAGES_DIR_KEY))
                TEST_REST_SERVER_IMAGES_DIR = getLocalStringProperty(TEST_REST_SERVER_IMAGES_DIR_KEY);
        }

        // Runs after the overrides, so the test.* values, or their initializer defaults, replace
        // any rest.server.* values from the file.
        if (App.isTestMode()) {
            Log.d(LOG_TAG, "TEST MODE");
            REST_SERVER_BASE_URL = TEST_REST_SERVER_BASE_URL;
            REST_SERVER_APP_URL = TEST_REST_SERVER_APP_URL;
            REST_SERVER_IMAGES_DIR = TEST_REST_SERVER_IMAGES_DIR;
        } else {
            Log.d(LOG_TAG, "NORMAL MODE");
        }

        // Example: base B and app path "rest" give "B/rest", and the test URL becomes
        // "B/rest/users/test". No slash is trimmed, so a base ending in "/" produces a double
        // slash.
        REST_SERVER_API_URL = REST_SERVER_BASE_URL + "/" + REST_SERVER_APP_URL;
        REST_SERVER_API_TEST_URL = REST_SERVER_API_URL + "/users/test";

        // Images hang off the base URL, not the API path: base B with dir "images" gives
        // "B/images/profile" and "B/images/car".
        REST_SERVER_IMAGES_URL = REST_SERVER_BASE_URL + "/" + REST_SERVER_IMAGES_DIR;
        REST_SERVER_PROFILE_IMAGES_DIR = REST_SERVER_IMAGES_URL + "/profile";
        REST_SERVER_VEHICLE_IMAGES_DIR = REST_SERVER_IMAGES_URL + "/car";
    }

    /**
     * Load local properties configuration from the given asset file to
     * {@link Properties} object. On failure the local properties are cleared.
     * 
     * @return true if the properties are loaded, false otherwise
     */
    private static boolean loadPropertiesFromFile(String propertiesFile) {
        // Needs App.getAppContext() to be usable, because the static block calls this on the first
        // use of Settings.
        Resources resources = App.getAppContext().getResources();
        AssetManager assetManager = resources.getAssets();
        boolean flag = false;

        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(propertiesFile);

            // A fresh Properties object is assigned before loading; if the read fails partway, the
            // catch resets it to null, so no partial state survives.
            sLocalProperties = new Properties();
            sLocalProperties.load(inputStream);
            Log.d(LOG_TAG, "The local properties are loaded from file <" + propertiesFile + ">");
            flag = true;
        } catch (IOException e) {
            // A missing asset or read error clears the shared properties and returns false, so the
            // caller can try the .dist file; if both fail, every getter sees null.
            sLocalProperties = null;
            Log.w(LOG_TAG, "There is no local properties file=" + propertiesFile);
            e.printStackTrace();
        } finally {
            // The close sits in finally so the stream is released on success and on failure; a
            // close error is only logged and does not change the returned flag.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Cannot close local properties file=" + propertiesFile);
                }
            }
        }

        return flag;
    }

    /** Returns the Google web API url with its http(s)://maps.googleapis.com part swapped for GOOGLE_API_BASE_URL, if set. */
    public static String getGoogleApiUrl(String url) {
        // The anchored regex with escaped dots swaps only a leading http or https maps host and
        // keeps the path and query; other URLs pass through unchanged. The base is used as a
        // replaceFirst replacement string, so a "$" or backslash in it is read as a group
        // reference or escape.
        return GOOGLE_API_BASE_URL == null ? url : url.replaceFirst("^https?://maps\\.googleapis\\.com", GOOGLE_API_BASE_URL);
    }

    /** Set property for test configuration only. */
    public static void setPropertyForTestsOnly(String name, String value) {
        // Writes straight into the shared properties, so later getter calls see the value at once.
        // It needs a loaded file, since sLocalProperties is null otherwise, and it leaves the URLs
        // composed in the static block unchanged.
        sLocalProperties.setProperty(name, value);
    }

    /**
     * Restore properties from the configuration files, for tests only.
     */
    public static void restorePropertiesFromFileForTestsOnly() {
        // Reloading replaces the whole object and discards every value set through
        // setPropertyForTestsOnly; if both assets fail, the properties become null.
        if (loadPropertiesFromFile(LOCAL_PROPERTIES_FILE_NAME) == false) {
            loadPropertiesFromFile(LOCAL_PROPERTIES_DIST_FILE_NAME);
        }
    }

    /**
     * This is the guard every getter uses before reading a value; it checks the raw length without
     * trimming.
     */
    public static boolean isPropertyNotEmpty(String key) {
        return sLocalProperties != null && sLocalProperties.containsKey(key)
                && sLocalProperties.getProperty(key).length() > 0;
    }

    /**
     * Needs the exact, case-sensitive text "true": "TRUE" gives false here, while
     * getMapDebugInfo's Boolean.parseBoolean would accept it.
     */
    public static boolean isPropertyTrue(String key) {
        return sLocalProperties != null
                && sLocalProperties.containsKey(key)
                && sLocalProperties.getProperty(key).length() > 0
                && sLocalProperties.getProperty(key).equals("true");
    }

    /**
     * Returns null when no file is loaded or the key is missing, otherwise the value trimmed of
     * surrounding whitespace; unlike isPropertyNotEmpty, it does not reject an empty value.
     */
    public static String getLocalStringProperty(String propertyName) {
        String result = null;
        if (sLocalProperties != null) {
            result = sLocalProperties.getProperty(propertyName);
            if (result != null)
                return result.trim();
        }

        return result;
    }

    /**
     * Returns int, so the Integer from getIntegerValue is unboxed. The key must be set, because an
     * absent key yields null and unboxing throws NullPointerException; the same holds for the
     * other int getters here.
     */
    public static int getSettingPhotoMaxResolution() {
        return getIntegerValue(SETTING_PHOTO_MAX_RESOLUTION);
    }

    public static int getTimeToCloseOfferAfterInternetProblemOccurs() {
        return getIntegerValue(TIME_TO_CLOSE_OFFER_AFTER_INTERNET_PROBLEM_OCCURS_KEY);
    }

    public static int getSettingPhotoVehicleMaxsize() {
        return getIntegerValue(SETTING_PHOTO_VEHICLE_MAXSIZE);
    }

    public static int getSettingPhotoQuality() {
        return getIntegerValue(SETTING_PHOTO_QUALITY);
    }

    /**
     * Falls back to 0 when the key is missing or empty.
     */
    public static Integer getDataSyncInitialDelay() {
        return getIntegerValue(DATA_SYNC_INITIAL_DELAY_KEY, 0);
    }

    public static int getSettingPhotoPersonMaxsize() {
        return getIntegerValue(SETTING_PHOTO_PESONER_MAXSIZE);
    }

    /**
     * Returns Integer, so null signals an absent key and callers must handle it.
     */
    public static Integer getNetworkMsgSheduleTime() {
        return getIntegerValue(BROKEN_CONNECTION_SCHEDULE_TIME);
    }

    /**
     * Null when the key is absent, unlike the initial delay, which defaults to 0.
     */
    public static Integer getDataSyncInterval() {
        return getIntegerValue(DATA_SYNC_INTERVAL_KEY);
    }

    public static Integer getGpsStatusTestingInterval() {
        return getIntegerValue(GPS_STATUS_TESTING_INTERVAL_KEY, GPS_STATUS_TESTING_INTERVAL_DEFAULT);
    }

    /**
     * Returns the trimmed value, or null when the key is missing or empty.
     */
    public static String getLanguageDefault() {
        if (isPropertyNotEmpty(SETTING_LANGUAGE_DEFAULT))
            return getLocalStringProperty(SETTING_LANGUAGE_DEFAULT);
        else
            return null;
    }

    public static boolean isEnableDriverListAnimation() {
        return isPropertyTrue(ENABLE_DRIVERS_LIST_ANIMATION);
    }

    // ------------------------------------
    // Private domain
    // ------------------------------------

    private static Integer getIntegerValue(String key) {
        // Null means the key is missing or empty.
        Integer intValue = null;
        if (isPropertyNotEmpty(key) == true) {
            String value = sLocalProperties.getProperty(key);
            // Trims before parsing, so " 30" and "30 " both give 30. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException out of the calling getter, unlike the
            // sync parsers, which catch it.
            intValue = Integer.valueOf(value.trim());
            if (intValue == null) {
                intValue = null;
            }
        }
        return intValue;
    }

    private static Integer getIntegerValue(String key, Integer defaultValue) {
        Integer value = getIntegerValue(key);
        // Example: key absent with default 30000 gives 30000, and "15000" gives 15000. Only null
        // triggers the default; a malformed number still throws.
        return (value == null) ? defaultValue : value;
    }

    // ------------------------------------
    // Flags and indicators
    // ------------------------------------

    /**
     * Check if the build is official or development version.
     */
    public static boolean isRelease() {
        // Counts as release only when "release.flag" is exactly "true"; a missing file or key
        // counts as a development build.
        return isPropertyTrue(RELEASE_FLAG_KEY);
    }

    /**
     * Each flag getter below returns false unless its key holds exactly "true", so with no
     * properties file every debug display is off.
     */
    public static boolean isShowDebugInfoOnUserPhotoLongClick() {
        return isPropertyTrue(SHOW_DEBUG_INFO_ON_USER_PHOTO_LONG_CLICK_KEY);
    }

    public static boolean isShowOffersDebugInfoOnLogoLongClick() {
        return isPropertyTrue(SHOW_OFFERS_DEBUG_INFO_ON_LOGO_LONG_CLICK_KEY);
    }

    public static boolean isShowDebugInfoInMenu() {
        return isPropertyTrue(SHOW_DEBUG_INFO_IN_MENU);
    }

    public static boolean isShowOfferDebugInfoInDialogs() {
        return isPropertyTrue(SHOW_OFFER_DEBUG_INFO_IN_DIALOGS);
    }

    public static boolean isShowOffersDebugInfoOnBackButton() {
        return isPropertyTrue(SHOW_OFFERS_DEBUG_INFO_ON_BACK_BUTTON);
    }

    public static boolean isShowDebugResurrectInfo() {
        return isPropertyTrue(SHOW_DEBUG_RESURRECT_INFO);
    }

    public static boolean isShowDebugInfo() {
        return isPropertyTrue(SHOW_DEBUG_INFO_KEY);
    }

    public static boolean isShowDebugUsersSyncInfo() {
        return isPropertyTrue(SHOW_DEBUG_SYNC_USERS_INFO_KEY);
    }

    public static boolean isShowDebugOffersSyncInfo() {
        return isPropertyTrue(SHOW_DEBUG_SYNC_OFFERS_INFO_KEY);
    }

    public static boolean isShowDebugOffersSpecialEvents() {
        return isPropertyTrue(SHOW_DEBUG_OFFERS_SPECIAL_EVENTS_KEY);
    }

    public static boolean isShowDebugInfoInNotyfications() {
        return isPropertyTrue(SHOW_DEBUG_INFO_IN_NOTYFICATIONS_KEY);
    }

    public static boolean isShowDebugRestCallbackError() {
        return isPropertyTrue(SHOW_DEBUG_REST_CALLBACK_ERROR_KEY);
    }

    public static boolean showConnectionInfoToast() {
        return isPropertyTrue(SHOW_CONNECTION_INFO_TOAST);
    }

    // ------------------------------------
    // GPS location source
    // ------------------------------------

    private static String getGpsLocationSource() {
        // Returns the trimmed source name, or null when the key is missing or empty.
        if (isPropertyNotEmpty(GPS_LOCATION_SOURCE_KEY))
            return getLocalStringProperty(GPS_LOCATION_SOURCE_KEY);
        else
            return null;
    }

    public static boolean isGpsLocationFromDevice() {
        // Device is the default: this is true when the key is unset or empty, otherwise only for
        // the exact text "DEVICE" after trimming, so "device" gives false.
        return !isPropertyNotEmpty(GPS_LOCATION_SOURCE_KEY)
                || getGpsLocationSource().equals(GPS_LOCATION_SOURCE_VALUE_DEVICE);
    }

    public static boolean isGpsLocationFromDatabase() {
        // Needs the key set to "DATABASE". With the key unset, the device check gives true and
        // this gives false; a value such as "FILE" makes both false.
        return ((getGpsLocationSource() != null) && getGpsLocationSource().equals(
                GPS_LOCATION_SOURCE_VALUE_DATABASE));
    }

    // ------------------------------------
    // Shared preference values
    // ------------------------------------

    public static int getMaxRecentPlace() {
        // Fixed values; no property can change them.
        return MAX_RECENT_PLACE;
    }

    public static int getMaxFavorPlace() {
        return MAX_FAVOR_PLACE;
    }

    public static long getOfferSyncPeriodForPassenger() {
        // Example: key unset gives 5000, "3000" gives 3000, and "3 s" fails to parse and gives
        // 5000 with an error log.
        long period = OFFER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(OFFER_SYNC_INTERVAL_KEY_FOR_PASSANGER)) {
            // Reads the raw value without trimming, so trailing whitespace makes Long.parseLong
            // fail and the default is used.
            String value = sLocalProperties.getProperty(OFFER_SYNC_INTERVAL_KEY_FOR_PASSANGER);
            period = parseOfferPeriodStringValue(value);
        }
        return period;
    }

    public static long getOfferSyncPeriodForDriver() {
        long period = OFFER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(OFFER_SYNC_INTERVAL_KEY_FOR_DRIVER)) {
            String value = sLocalProperties.getProperty(OFFER_SYNC_INTERVAL_KEY_FOR_DRIVER);
            period = parseOfferPeriodStringValue(value);
        }
        return period;
    }

    private static long parseOfferPeriodStringValue(String offerPeriodStringValue) {
        // Starts at the offer default so a parse failure returns it; the exception is logged, not
        // rethrown.
        long period = OFFER_SYNC_DEFAULT_INTERVAL;
        try {
            period = Long.parseLong(offerPeriodStringValue);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return period;
    }

    public static long getUserSyncPeriodForPassenger() {
        // Same scheme as the offer getters, but defaults to 10000 and parses through
        // parseUserPeriodStringValue.
        long period = USER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(USER_SYNC_INTERVAL_KEY_FOR_PASSANGER)) {
            String value = sLocalProperties.getProperty(USER_SYNC_INTERVAL_KEY_FOR_PASSANGER);
            period = parseUserPeriodStringValue(value);
        }
        return period;
    }

    /**
     * Boolean.parseBoolean accepts "true" in any letter case and treats anything else as false, so
     * "TRUE" enables this flag although isPropertyTrue would reject it.
     */
    public static boolean getMapDebugInfo() {
        boolean showDebugInfo = false;
        if (isPropertyNotEmpty(MAP_DEBUG_INFO_MARKERS)) {
            String value = sLocalProperties.getProperty(MAP_DEBUG_INFO_MARKERS);
            showDebugInfo = Boolean.parseBoolean(value);
        }
        return showDebugInfo;
    }

    public static long getUserSyncPeriodForDriver() {
        long period = USER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(USER_SYNC_INTERVAL_KEY_FOR_DRIVER)) {
            String value = sLocalProperties.getProperty(USER_SYNC_INTERVAL_KEY_FOR_DRIVER);
            period = parseUserPeriodStringValue(value);
        }
        return period;
    }

    /**
     * The open-offer user variants share the user default; each reads its own key.
     */
    public static long getUserSyncWhenOpenOfferPeriodForPassenger() {
        long period = USER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY)) {
            String value = sLocalProperties
                    .getProperty(USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY);
            period = parseUserPeriodStringValue(value);
        }
        return period;
    }

    public static long getUserSyncWhenOpenOfferPeriodForDriver() {
        long period = USER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY)) {
            String value = sLocalProperties
                    .getProperty(USER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY);
            period = parseUserPeriodStringValue(value);
        }
        return period;
    }

    /**
     * The open-offer offer variants share the offer default of 5000; each reads its own key.
     */
    public static long getOfferSyncWhenOpenOfferPeriodForPassenger() {
        long period = OFFER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY)) {
            String value = sLocalProperties
                    .getProperty(OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_PASSENGER_KEY);
            period = parseOfferPeriodStringValue(value);
        }
        return period;
    }

    public static long getOfferSyncWhenOpenOfferPeriodForDriver() {
        long period = OFFER_SYNC_DEFAULT_INTERVAL;
        if (isPropertyNotEmpty(OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY)) {
            String value = sLocalProperties
                    .getProperty(OFFER_SYNC_WHEN_OPEN_OFFER_INTERVAL_FOR_DRIVER_KEY);
            period = parseOfferPeriodStringValue(value);
        }
        return period;
    }

    /**
     * Compares the trimmed value exactly with four names; unknown or lowercase text such as
     * "basic" falls to FULL, as does an unset key, so logging stays full unless a lower level is
     * spelled exactly.
     */
    public static RestAdapter.LogLevel getRetrofilLogLevel() {
        RestAdapter.LogLevel logLevel;
        if (isPropertyNotEmpty(RETROFIT_LOG_LEVEL)) {
            String value = getLocalStringProperty(RETROFIT_LOG_LEVEL);
            logLevel = value.equals("FULL") ? RestAdapter.LogLevel.FULL : value.equals("BASIC") ? RestAdapter.LogLevel.BASIC
                    : value.equals("HEADERS") ? RestAdapter.LogLevel.HEADERS : value.equals("NONE") ? RestAdapter.LogLevel.NONE
                            : RestAdapter.LogLevel.FULL;
        } else {
            logLevel = RestAdapter.LogLevel.FULL;
        }
        return logLevel;
    }

    private static long parseUserPeriodStringValue(String userPeriodStringValue) {
        // Starts at the user default of 10000, returned when parsing fails; the error is logged,
        // not thrown.
        long period = USER_SYNC_DEFAULT_INTERVAL;
        try {
            period = Long.parseLong(userPeriodStringValue);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return period;
    }

    /**
     * The caller supplies the key; the value is trimmed and then parsed as seconds. Example: "90"
     * gives 90, while an unset key or "abc" gives 180.
     */
    public static int getTimeToStopSyncFor(String key) {
        int timeToStopSyncInSeconds = DEFAULT_TIME_TO_STOP;
        if (isPropertyNotEmpty(key)) {
            String value = sLocalProperties.getProperty(key);
            timeToStopSyncInSeconds = parseDefaultTimeToStopSync(value.trim());
        }
        return timeToStopSyncInSeconds;
    }

    private static int parseDefaultTimeToStopSync(String stringValue) {
        // Starts at 180 so a NumberFormatException returns the default after logging.
        int timeToStopSyncInSeconds = DEFAULT_TIME_TO_STOP;
        try {
            timeToStopSyncInSeconds = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return timeToStopSyncInSeconds;
    }

    public static String getCompilationSourceId() {
        // Returns the raw, untrimmed value, or the fixed text "Not defined!!" when the key is
        // unset or empty.
        return (isPropertyNotEmpty(COMPILATION_SOURCE_ID)) ? sLocalProperties
                .getProperty(COMPILATION_SOURCE_ID) : "Not defined!!";
    }

}
