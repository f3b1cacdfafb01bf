/*
 * Base for lift tests that run the app under Robolectric on one side and play the other user
 * through the server's REST paths on the other. Before each test the shared server is reset and
 * the main loop time manager is marked resumed. After each test the process state is ended and
 * Joda time goes back to the system clock. Static helpers set device conditions (GPS, mobile
 * network, task list), move the main looper's clock a second at a time, and find, rate and press
 * dialogs by their shown text. The nested Api builds Gson bodies for paths under /rest, and
 * createUser must come first because it gives the user object whose mId and mToken the other Api
 * calls read.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The lift's two sides: the app on one, the other side's REST calls on the server, as its own app makes them. */
public abstract class LiftTestBase extends AppSteps {

    /**
     * Runs before each test, so users and offers left by an earlier test are not seen by the next
     * one.
     */
    @Before
    public void resetServer() {
        sServer.reset();
        MainLoopTimeManager.getInstance().markResume();
    }

    /** The app's services are statics: each test starts as a new process would. */
    @After
    public void processEnds() throws Exception {
        // Process state ends first; then Joda time is restored, so a fixed time set by one test
        // does not carry into the next.
        endProcess();
        org.joda.time.DateTimeUtils.setCurrentMillisSystem();
    }

    // ------------------------------------------------------------------

    /** Starts the app and signs in with the form as passenger (1) or driver (2); answers the map. */
    static Activity signIn(String name, int role) throws Exception {
        // GPS is switched on in two places, the shadow's provider flag and the older
        // allowed-providers settings string, so a check by either route finds location on.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        // Puts the app's task alone in the task list before sign-in, so it is the foreground task.
        tasks(false);
        // Role 1 selects PASSENGER and any other value selects DRIVER, so role 3 also signs in as
        // a driver.
        return signIn(name, "haslo1", role == 1 ? PASSENGER : DRIVER);
    }

    /** Waits for the app's call that sets the offer's status on the server. */
    static void awaitStatus(final int offerId, final int status) throws Exception {
        // Each check fetches the whole offer list over HTTP, and it keeps polling until the status
        // matches.
        Screen.waitFor(() -> Api.status(offerId) == status);
    }

    /** The system's connectivity broadcast with the mobile network up or down. */
    static void network(boolean up) {
        android.net.ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // Both the detailed and the coarse state of the mobile network follow the flag.
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        // When the network is down, the active network is null rather than a disconnected mobile
        // network, so code that asks for the active network sees no connection.
        shadowOf(manager).setActiveNetworkInfo(up ? mobile : null);
        // The broadcast reaches the registered receivers, and the idle that follows runs what they
        // post.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle();
    }

    /** The device's task list: the app's task alone, or under the home screen. */
    static void tasks(boolean homeOnTop) {
        // The home task has id 1 and the launcher on top; the app's task has id 2 with MapActivity
        // on top.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.id = 1;
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        ActivityManager.RunningTaskInfo app = new ActivityManager.RunningTaskInfo();
        app.id = 2;
        app.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MapActivity.class);
        // The running-task list is read most recent first, so with homeOnTop the launcher is the
        // foreground task and the app sits behind it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(homeOnTop ? Arrays.asList(home, app) : Arrays.asList(app));
    }

    /** Lets time pass, a second at a time, until the condition holds. */
    static void until(java.util.concurrent.Callable<Boolean> condition, int maxSeconds) throws Exception {
        // The condition is checked before any time passes, so a condition that already holds costs
        // nothing. With maxSeconds 3 it is checked up to four times, and three seconds pass before
        // the AssertionError.
        for (int i = 0; !condition.call(); i++) {
            if (i >= maxSeconds) {
                // The message carries the latest dialog's texts, to show what the app was showing
                // when the wait ran out.
                throw new AssertionError("not within " + maxSeconds + " s; dialog: " + texts(ShadowDialog.getLatestDialog()));
            }
            passTime(1);
        }
    }

    /** The showing dialog that shows the text, or null. */
    static android.app.Dialog dialog(String text) {
        // getShownDialogs includes dialogs already dismissed, so isShowing filters them out, and
        // the first match wins.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The match is a substring of the list's toString, so part of a text is enough and a
            // search text can also span two neighbouring entries.
            if (dialog.isShowing() && texts(dialog).toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    static List<String> texts(android.app.Dialog dialog) {
        // A null dialog gives an empty list, so failure messages can still be built when no dialog
        // was ever shown.
        return dialog == null ? new java.util.ArrayList<String>() : Screen.texts(dialog.getWindow().getDecorView());
    }

    /** Gives the stars with the arrow key, as a user of the rating bar does. */
    static void rate(android.app.Dialog dialog, int stars) {
        // The first RatingBar in the dialog's view tree is used; a null label matches any.
        android.view.View bar = find(dialog.getWindow().getDecorView(), android.widget.RatingBar.class, null);
        for (int i = 0; i < stars; i++) {
            // Each right-arrow press raises the rating one step from the value the bar already
            // holds.
            bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        Screen.idle();
    }

    /** Presses the button with the label in the showing dialog that shows the text. */
    static void press(String dialogText, String button) {
        // Only the first showing dialog whose texts contain dialogText is searched for the button.
        android.app.Dialog dialog = dialog(dialogText);
        if (dialog == null) {
            throw new AssertionError("no dialog " + dialogText + "; latest: " + texts(ShadowDialog.getLatestDialog()));
        }
        android.view.View found = find(dialog.getWindow().getDecorView(), android.widget.Button.class, button);
        if (found == null) {
            throw new AssertionError("no button " + button + " in " + texts(dialog));
        }
        found.performClick();
        Screen.idle();
    }

    /** Lets the given seconds pass on the device's clock, one at a time, for its loops and timers. */
    static void passTime(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            // Advances the main looper's clock by one second and runs what falls due. The real 100
            // ms sleep gives other threads time to post their results, and the idle then runs
            // those results.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(100);
            Screen.idle();
        }
    }

    /** A location fix from the device's GPS. */
    static void fix(double lat, double lng) {
        // Accuracy 5 and time 0.
        locationFix(lat, lng, 5, 0);
    }

    /** The other side: the same REST calls as its own app. */
    static class Api {
        static JsonElement call(String method, String path, JsonObject body) throws Exception {
            // Every path gets the /rest prefix, a null body is sent as no body, and the answer
            // must parse as JSON.
            return JsonParser.parseString(http(method, "/rest" + path, body == null ? null : body.toString()));
        }

        static JsonArray offers(String who, int userId) throws Exception {
            // who names the query parameter, so the request is /offers?who=userId&onlyOpened=true.
            return call("GET", "/offers?" + who + "=" + userId + "&onlyOpened=true", null).getAsJsonArray();
        }

        static JsonObject offer(int offerId) throws Exception {
            // Scans the whole offer list for a matching mId and returns null if there is none.
            for (JsonElement offer : call("GET", "/offers", null).getAsJsonArray()) {
                if (offer.getAsJsonObject().get("mId").getAsInt() == offerId) {
                    return offer.getAsJsonObject();
                }
            }
            return null;
        }

        static int status(int offerId) throws Exception {
            // If the offer is missing, offer returns null and this call ends in a
            // NullPointerException.
            return offer(offerId).get("mStatus").getAsInt();
        }

        static JsonObject setStatus(JsonObject user, int offerId, int status) throws Exception {
            JsonObject offer = new JsonObject();
            offer.addProperty("mId", offerId);
            offer.addProperty("mStatus", status);
            // The body holds only mId and mStatus; the user's token goes in the query string.
            return call("POST", "/offers/" + offerId + "?mToken=" + user.get("mToken").getAsString(), offer).getAsJsonObject();
        }

        /** The passenger's app asks the driver for a lift from where the passenger is. */
        static int request(JsonObject passenger, JsonObject driver) throws Exception {
            JsonObject offer = new JsonObject();
            offer.addProperty("mOffererId", passenger.get("mId").getAsInt());
            offer.addProperty("mOffereeId", driver.get("mId").getAsInt());
            // The pickup point is the passenger's location as the server stores it, not as the app
            // holds it.
            JsonObject data = serverUser(passenger.get("mId").getAsInt());
            offer.add("mPickupLocLat", data.get("mLocLat"));
            offer.add("mPickupLocLng", data.get("mLocLng"));
            offer.addProperty("mDestLocLat", -1.0);
            offer.addProperty("mDestLocLng", -1.0);
            offer.addProperty("mStatus", 1);
            offer.addProperty("mExpirationCounter", 60);
            // Answers the mId that the server assigns to the new offer.
            return call("POST", "/offers", offer).getAsJsonObject().get("mId").getAsInt();
        }

        static void close(JsonObject user, int offerId) throws Exception {
            // The body is the offer as the server currently returns it.
            call("POST", "/offers/" + offerId + "/close?mToken=" + user.get("mToken").getAsString(), offer(offerId));
        }

        static void move(JsonObject user, double lat, double lng) throws Exception {
            update(user, "mLocLat", lat, "mLocLng", lng);
        }

        /** POST /users/{id} with the given keys and values. */
        static void update(JsonObject user, Object... keysAndValues) throws Exception {
            JsonObject update = new JsonObject();
            // The arguments come in key and value pairs, and Numbers stay JSON numbers while any
            // other value is sent as its string. For example, "mLocLat", 52.1, "mOnline", true
            // gives {"mLocLat":52.1,"mOnline":"true"}.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                if (value instanceof Number) {
                    update.addProperty((String) keysAndValues[i], (Number) value);
                } else {
                    update.addProperty((String) keysAndValues[i], String.valueOf(value));
                }
            }
            updateUser(user.get("mId").getAsInt(), user.get("mToken").getAsString(), update.toString());
        }

        /** Registers a user; with a role, signs in and goes online at the given place. Answers id and token. */
        static JsonObject createUser(String name, int role, double lat, double lng, String fullName) throws Exception {
            JsonObject user = new JsonObject();
            user.addProperty("mName", name);
            user.addProperty("mPassword", "haslo1");
            user.addProperty("mPhoneNo", "600100200");
            user.addProperty("mFullName", fullName);
            JsonObject result = call("POST", "/users", user).getAsJsonObject();
            // A lat of 0 only registers the user: no token is added, and role, online state and
            // location are not set, so calls that read mToken cannot use such a user.
            if (lat != 0) {
                // The token from the login answer is copied into the result, and later Api calls
                // read it from there.
                result.add("mToken", login(name, "haslo1", true).get("mToken"));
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
                // The add keeps a reference to driverParams, so these three flags, added
                // afterwards, are still in the serialized body.
                driverParams.addProperty("mLuggageAllowed", "true");
                driverParams.addProperty("mPetAllowed", "false");
                driverParams.addProperty("mSmokingAllowed", "false");
                JsonObject passengerParams = new JsonObject();
                passengerParams.addProperty("mWithPet", "false");
                passengerParams.addProperty("mWithLuggage", "false");
                update.add("mPassengerParams", passengerParams);
                // The update is authorised with the id from registration and the token that was
                // just copied in.
                updateUser(result.get("mId").getAsInt(), result.get("mToken").getAsString(), update.toString());
            }
            return result;
        }
    }
}
