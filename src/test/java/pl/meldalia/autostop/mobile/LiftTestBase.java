package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import pl.meldalia.crypto.MCrypt;

import static org.robolectric.Shadows.shadowOf;

/** The lift's two sides: the app on one, the other side's REST calls on the server, as its own app makes them. */
public abstract class LiftTestBase extends ServerTest {

    @Before
    public void resetServer() {
        sServer.reset();
        MainLoopTimeManager.getInstance().markResume();
    }

    /** The app's services are statics: each test starts as a new process would. */
    @After
    public void endProcess() throws Exception {
        if (App.getMainLooperHandler() != null) {
            App.getMainLooperHandler().quit();
        }
        java.lang.reflect.Method nullAll = App.class.getDeclaredMethod("nullAllAppData");
        nullAll.setAccessible(true);
        nullAll.invoke(null);
        for (String name : new String[] { "sReceiver", "mListeners" }) {
            Field field = pl.meldalia.autostop.mobile.networking.NetworkStateHolder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        org.joda.time.DateTimeUtils.setCurrentMillisSystem();
    }

    // ------------------------------------------------------------------

    /** The controller of the last activity that follow() created. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> sController;

    /** The activity that the given one started, created as the system would. */
    static <T extends Activity> T follow(final Activity from, final Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        Screen.waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        sController = Robolectric.buildActivity(type, next[0]).setup();
        Screen.idle();
        return type.cast(sController.get());
    }

    /** Starts the app and signs in with the form as passenger (1) or driver (2); answers the map. */
    static Activity signIn(String name, int role) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        tasks(false);
        Activity login = Screen.launch();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("haslo1");
        login.findViewById(role == 1 ? R.id.sign_in_with_passenger_button : R.id.sign_in_with_driver_button).performClick();
        return follow(login, MapActivity.class);
    }

    /** Waits for the app's call that sets the offer's status on the server. */
    static void awaitStatus(final int offerId, final int status) throws Exception {
        Screen.waitFor(() -> Api.status(offerId) == status);
    }

    /** The system's connectivity broadcast with the mobile network up or down. */
    static void network(boolean up) {
        android.net.ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(up ? mobile : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle();
    }

    /** The device's task list: the app's task alone, or under the home screen. */
    static void tasks(boolean homeOnTop) {
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.id = 1;
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        ActivityManager.RunningTaskInfo app = new ActivityManager.RunningTaskInfo();
        app.id = 2;
        app.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MapActivity.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(homeOnTop ? Arrays.asList(home, app) : Arrays.asList(app));
    }

    /** Lets time pass, a second at a time, until the condition holds. */
    static void until(java.util.concurrent.Callable<Boolean> condition, int maxSeconds) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i >= maxSeconds) {
                throw new AssertionError("not within " + maxSeconds + " s; dialog: " + texts(ShadowDialog.getLatestDialog()));
            }
            passTime(1);
        }
    }

    /** The showing dialog that shows the text, or null. */
    static android.app.Dialog dialog(String text) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog).toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    static List<String> texts(android.app.Dialog dialog) {
        List<String> texts = new java.util.ArrayList<String>();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(android.view.View view, List<String> texts) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static android.view.View find(android.app.Dialog dialog, Class<?> type) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (type.isInstance(view)) {
                return view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** Gives the stars with the arrow key, as a user of the rating bar does. */
    static void rate(android.app.Dialog dialog, int stars) {
        android.view.View bar = find(dialog, android.widget.RatingBar.class);
        for (int i = 0; i < stars; i++) {
            bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        Screen.idle();
    }

    /** Presses the button with the label in the showing dialog that shows the text. */
    static void press(String dialogText, String button) {
        android.app.Dialog dialog = dialog(dialogText);
        if (dialog == null) {
            throw new AssertionError("no dialog " + dialogText + "; latest: " + texts(ShadowDialog.getLatestDialog()));
        }
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(button)) {
                view.performClick();
                Screen.idle();
                return;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no button " + button + " in " + texts(dialog));
    }

    /** Lets the given seconds pass on the device's clock, one at a time, for its loops and timers. */
    static void passTime(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(100);
            Screen.idle();
        }
    }

    /** Taps the user's marker on the map. */
    static void tapMarker(int userId) throws Exception {
        GoogleMap map = App.getMapService().getMap();
        Field listener = GoogleMap.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        Marker marker = App.getMarkerManager().getMarkerByUser(userId).getGoogleMarkers().get(0);
        ((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
        Screen.idle();
    }

    /** A location fix from the device's GPS. */
    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Screen.idle();
    }

    /** The other side: the same REST calls as its own app. */
    static class Api {
        static String base() throws Exception {
            java.util.Properties properties = new java.util.Properties();
            java.io.FileInputStream in = new java.io.FileInputStream("src/main/assets/local.properties");
            properties.load(in);
            in.close();
            return properties.getProperty("rest.server.base.url") + "/rest";
        }

        static JsonElement call(String method, String path, JsonObject body) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null || method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write((body == null ? "" : body.toString()).getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JsonParser().parse(bytes.toString("UTF-8"));
        }

        static JsonArray offers(String who, int userId) throws Exception {
            return call("GET", "/offers?" + who + "=" + userId + "&onlyOpened=true", null).getAsJsonArray();
        }

        static JsonObject offer(int offerId) throws Exception {
            for (JsonElement offer : call("GET", "/offers", null).getAsJsonArray()) {
                if (offer.getAsJsonObject().get("mId").getAsInt() == offerId) {
                    return offer.getAsJsonObject();
                }
            }
            return null;
        }

        static int status(int offerId) throws Exception {
            return offer(offerId).get("mStatus").getAsInt();
        }

        static JsonObject setStatus(JsonObject user, int offerId, int status) throws Exception {
            JsonObject offer = new JsonObject();
            offer.addProperty("mId", offerId);
            offer.addProperty("mStatus", status);
            return call("POST", "/offers/" + offerId + "?mToken=" + user.get("mToken").getAsString(), offer).getAsJsonObject();
        }

        /** The passenger's app asks the driver for a lift from where the passenger is. */
        static int request(JsonObject passenger, JsonObject driver) throws Exception {
            JsonObject offer = new JsonObject();
            offer.addProperty("mOffererId", passenger.get("mId").getAsInt());
            offer.addProperty("mOffereeId", driver.get("mId").getAsInt());
            JsonObject data = call("GET", "/users/" + passenger.get("mId").getAsInt(), null).getAsJsonObject();
            offer.add("mPickupLocLat", data.get("mLocLat"));
            offer.add("mPickupLocLng", data.get("mLocLng"));
            offer.addProperty("mDestLocLat", -1.0);
            offer.addProperty("mDestLocLng", -1.0);
            offer.addProperty("mStatus", 1);
            offer.addProperty("mExpirationCounter", 60);
            return call("POST", "/offers", offer).getAsJsonObject().get("mId").getAsInt();
        }

        static void close(JsonObject user, int offerId) throws Exception {
            call("POST", "/offers/" + offerId + "/close?mToken=" + user.get("mToken").getAsString(), offer(offerId));
        }

        static void move(JsonObject user, double lat, double lng) throws Exception {
            update(user, "mLocLat", lat, "mLocLng", lng);
        }

        /** POST /users/{id} with the given keys and values. */
        static void update(JsonObject user, Object... keysAndValues) throws Exception {
            JsonObject update = new JsonObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                if (value instanceof Number) {
                    update.addProperty((String) keysAndValues[i], (Number) value);
                } else {
                    update.addProperty((String) keysAndValues[i], String.valueOf(value));
                }
            }
            call("POST", "/users/" + user.get("mId").getAsInt() + "?mToken=" + user.get("mToken").getAsString(), update);
        }

        /** Registers a user; with a role, signs in and goes online at the given place. Answers id and token. */
        static JsonObject createUser(String name, int role, double lat, double lng, String fullName) throws Exception {
            JsonObject user = new JsonObject();
            user.addProperty("mName", name);
            user.addProperty("mPassword", "haslo1");
            user.addProperty("mPhoneNo", "600100200");
            user.addProperty("mFullName", fullName);
            JsonObject result = call("POST", "/users", user).getAsJsonObject();
            if (lat != 0) {
                JsonObject login = call("POST", "/login?mName=" + name + "&mPass=" + URLEncoder.encode(new MCrypt().encrypt("haslo1"), "UTF-8")
                        + "&forceLogin=true", null).getAsJsonObject();
                result.add("mToken", login.get("mToken"));
                JsonObject update = new JsonObject();
                update.addProperty("mRole", role);
                update.addProperty("mOnline", "true");
                update.addProperty("mLocLat", lat);
                update.addProperty("mLocLng", lng);
                update.addProperty("mDestLocLat", -1.0);
                update.addProperty("mDestLocLng", -1.0);
                JsonObject driverParams = new JsonObject();
                driverParams.addProperty("mCostPerKmDayTime", 2.5f);
                driverParams.addProperty("mCostPerKmNightTime", 3.5f);
                driverParams.addProperty("mCostPerStart", 8f);
                driverParams.addProperty("mCostPerWaitingHour", 36f);
                driverParams.addProperty("mAvailableSeatsCount", 4);
                driverParams.addProperty("mPickupRadiusInTaxiMode", 50);
                driverParams.addProperty("mPickupRadiusInHitchHikingMode", 3);
                update.add("mDriverParams", driverParams);
                driverParams.addProperty("mLuggageAllowed", "true");
                driverParams.addProperty("mPetAllowed", "false");
                driverParams.addProperty("mSmokingAllowed", "false");
                JsonObject passengerParams = new JsonObject();
                passengerParams.addProperty("mWithPet", "false");
                passengerParams.addProperty("mWithLuggage", "false");
                update.add("mPassengerParams", passengerParams);
                call("POST", "/users/" + result.get("mId").getAsInt() + "?mToken=" + result.get("mToken").getAsString(), update);
            }
            return result;
        }
    }
}
