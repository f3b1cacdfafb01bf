package pl.meldalia.autostop.mobile;

import android.app.Activity;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import pl.meldalia.crypto.MCrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiftPassengerTest extends ServerTest {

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
    }

    /** J14, J16, J17 as passenger: the driver's app acts through the server. */
    @Test
    public void passengerRequestsConfirmsRidesAndRates() throws Exception {
        JsonObject driver = Api.createUser("kierowca1", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.update(driver, "mDestLocLat", 52.4000, "mDestLocLng", 21.0100);
        Api.createUser("pasazer1", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer1", 1);
        int offerId = requestLift(map, driver);
        assertTrue(texts(dialog("Oczekiwanie na akceptację kierowcy TAXI")).toString().matches("(?s).*ważna jest jeszcze przez:, 5\\d s\\..*"));

        Api.setStatus(driver, offerId, 3);
        until(() -> dialog("Kierowca Jan Kowalski zaakceptował Twoje zamówienie") != null, 6);
        press("Potwierdzenie przejazdu", "Potwierdź");
        awaitStatus(offerId, 6);
        press("Potwierdziłeś zamówienie", "OK");
        until(() -> Api.status(offerId) == 9, 2);

        // the driver comes within 200 m
        Api.move(driver, 52.2300, 21.0110);
        until(() -> dialog("Przyjazd kierowcy") != null, 20);
        assertEquals(12, Api.status(offerId));
        press("Przyjazd kierowcy", "Potwierdź");
        awaitStatus(offerId, 13);
        assertEquals(52.2297, Api.offer(offerId).get("mPickupLocLat").getAsDouble(), 1e-9);
        until(() -> dialog("Przejazd w toku") != null, 6);
        fix(52.2397, 21.0122);
        passTime(3);
        fix(52.2497, 21.0122);
        // 2.2 km for a hitch-hiking driver: 8 zł a start + 2.5 zł a km
        until(() -> texts(dialog("Przejazd w toku")).toString().matches("(?s).*trasa : +2[.,]2\\d km.*Opłata za przejazd: +13[.,]56 zł.*"), 6);
        press("Przejazd w toku", "ZAKOŃCZ PRZEJAZD");
        awaitStatus(offerId, 14);
        assertEquals(2.22, Api.offer(offerId).get("mDistCovered").getAsDouble(), 0.01);
        until(() -> dialog("Podsumowanie przejazdu") != null, 6);
        assertTrue(texts(dialog("Podsumowanie przejazdu")).toString().contains("Zapłać kierowcy za przejazd."));
        press("Podsumowanie przejazdu", "OK");
        rate(dialog("Ocena kierowcy"), 4);
        press("Ocena kierowcy", "POTWIERDŹ");
        until(() -> Api.offer(offerId).has("mDriverRating"), 2);
        assertEquals(4.0, Api.call("GET", "/users/" + driver.get("mId").getAsInt(), null).getAsJsonObject().get("mAvgRating").getAsDouble(), 0);

        // the driver rates too; the passenger's app then closes the offer
        JsonObject rated = Api.offer(offerId);
        rated.addProperty("mPassengerRating", 5);
        Api.call("POST", "/offers/" + offerId + "?mToken=" + driver.get("mToken").getAsString(), rated);
        until(() -> Api.status(offerId) == 100, 6);
        assertFalse(App.getOfferService().isAnyOfferOpen());
    }

    /** J14: cancel (4), a repeated request, expiry (5) and a busy driver. */
    @Test
    public void passengerCancelsRepeatsAndExpires() throws Exception {
        JsonObject driver = Api.createUser("kierowca2", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.createUser("pasazer2", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer2", 1);
        int first = requestLift(map, driver);
        press("Oczekiwanie na akceptację kierowcy", "Anuluj");
        awaitStatus(first, 4);
        assertEquals(null, dialog("Oczekiwanie na akceptację kierowcy"));
        Api.close(driver, first);

        // the same driver again: asked first, then a new request that runs out
        until(() -> !App.getOfferService().isAnyOfferOpen(), 6);
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 6);
        int second = Api.offers("mOffereeId", driver.get("mId").getAsInt()).get(0).getAsJsonObject().get("mId").getAsInt();
        assertTrue(second != first);
        passTime(60);
        assertEquals("Wygasła ważność Twojej oferty", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog("Oczekiwanie na akceptację kierowcy"));
        until(() -> Api.status(second) == 100, 6);

        // another passenger's lift keeps the driver busy
        JsonObject other = Api.createUser("pasazer3", 1, 52.2500, 21.0100, "Ewa Nowak");
        JsonObject request = new JsonObject();
        request.addProperty("mOffererId", other.get("mId").getAsInt());
        request.addProperty("mOffereeId", driver.get("mId").getAsInt());
        request.addProperty("mStatus", 1);
        request.addProperty("mExpirationCounter", 60);
        int busy = Api.call("POST", "/offers", request).getAsJsonObject().get("mId").getAsInt();
        Api.setStatus(driver, busy, 3);
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        until(() -> dialog("Kierowca jest zajęty") != null, 3);
        assertEquals(0, Api.offers("mOffererId", App.getUserService().getAppUserId()).size());
    }

    /** J14, J16 endings: the driver refuses (2), the passenger refuses (8), either cancels the pickup (10, 11). */
    @Test
    public void passengerAndDriverRefuseAndCancelPickup() throws Exception {
        JsonObject driver = Api.createUser("kierowca4", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.createUser("pasazer4", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer4", 1);
        int offerId = requestLift(map, driver);
        Api.setStatus(driver, offerId, 2);
        until(() -> dialog("Rezygnacja kierowcy") != null, 6);
        assertTrue(texts(dialog("Rezygnacja kierowcy")).toString().contains("Jan Kowalski\nodrzucił zamówienie."));
        press("Rezygnacja kierowcy", "OK");
        until(() -> Api.status(offerId) == 100, 1);

        int refused = requestAgain(map, driver);
        Api.setStatus(driver, refused, 3);
        until(() -> dialog("Potwierdzenie przejazdu") != null, 6);
        press("Potwierdzenie przejazdu", "Anuluj");
        awaitStatus(refused, 8);
        Api.close(driver, refused);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 6);

        int cancelled = toPickup(map, driver);
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.bbCancelLift).getVisibility());
        map.findViewById(R.id.bbCancelLift).performClick();
        Screen.idle();
        press("Anulowanie przyjazdu", "TAK");
        awaitStatus(cancelled, 10);
        passTime(5);
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.bbRequestLift).getVisibility());
        Api.close(driver, cancelled);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 6);

        int cancelledByDriver = toPickup(map, driver);
        Api.setStatus(driver, cancelledByDriver, 11);
        until(() -> dialog("Niestety kierowca:") != null, 6);
        assertTrue(texts(dialog("Niestety kierowca:")).toString().contains("Jan Kowalski\nanulował zamówienie."));
        until(() -> Api.status(cancelledByDriver) == 100, 1);
    }

    /** A new request to a driver asked before in this session; answers the offer's id. */
    static int requestAgain(Activity map, JsonObject driver) throws Exception {
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 6);
        return Api.offers("mOffereeId", driver.get("mId").getAsInt()).get(0).getAsJsonObject().get("mId").getAsInt();
    }

    /** Requests again, the driver accepts, the passenger confirms: both wait for the pickup (9). */
    static int toPickup(Activity map, JsonObject driver) throws Exception {
        int offerId = requestAgain(map, driver);
        Api.setStatus(driver, offerId, 3);
        until(() -> dialog("Potwierdzenie przejazdu") != null, 6);
        press("Potwierdzenie przejazdu", "Potwierdź");
        press("Potwierdziłeś zamówienie", "OK");
        awaitStatus(offerId, 9);
        return offerId;
    }

    /** Taps the driver's marker and "Zamów przejazd" on his panel; answers the offer's id once the waiting dialog shows. */
    static int requestLift(Activity map, JsonObject driver) throws Exception {
        final int driverId = driver.get("mId").getAsInt();
        fix(52.2297, 21.0122);
        until(() -> App.getMarkerManager().getMarkerByUser(driverId) != null, 10);
        tapMarker(driverId);
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        assertTrue(Screen.texts(map).contains("Wzywanie TAXI"));
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 6);
        JsonArray offers = Api.offers("mOffereeId", driverId);
        JsonObject offer = offers.get(offers.size() - 1).getAsJsonObject();
        assertEquals(1, offer.get("mStatus").getAsInt());
        return offer.get("mId").getAsInt();
    }

    // ------------------------------------------------------------------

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
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        Screen.idle();
        return activity;
    }

    /** Starts the app and signs in with the form as passenger (1) or driver (2); answers the map. */
    static Activity signIn(String name, int role) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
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
                user.add("mDriverParams", driverParams);
                update.add("mDriverParams", driverParams);
                update.add("mPassengerParams", new JsonObject());
                call("POST", "/users/" + result.get("mId").getAsInt() + "?mToken=" + result.get("mToken").getAsString(), update);
            }
            return result;
        }
    }
}
