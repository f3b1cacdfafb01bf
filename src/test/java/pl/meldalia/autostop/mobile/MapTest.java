/*
 * Robolectric tests of the map screen as seen by a passenger and by a driver: markers for online
 * users of the other role, info panels, calls, ETA and availability. Other users are made over
 * plain HTTP by otherUser, which registers them, takes a token and sends role, online state,
 * location and extra JSON. The app user signs in through the UI, and fixes carrying increasing
 * times drive the own position. Marker and map state are read by reflection from the map's fields.
 * waitFor and pass move the main looper 200 ms at a time with short real sleeps for server
 * answers, and StreetGeocoder replaces Geocoder in the test whose Config names it.
 */
package pl.meldalia.autostop.mobile;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import pl.meldalia.autostop.mobile.map.UserMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen: own position, online users of the other role, their info panels. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends FreshProcess {

    /**
     * Profile, driver params and vehicle for a driver; otherUser adds role, online state and
     * location on top of it.
     */
    static final String DRIVER_A = "{\"mFullName\":\"Adam Driver\",\"mDriverParams\":{\"mCostPerKmDayTime\":2.5,\"mCostPerKmNightTime\":3.5,"
            + "\"mCostPerStart\":5.0,\"mCostPerWaitingHour\":30.0,\"mAvailableSeatsCount\":3,\"mPickupRadiusInTaxiMode\":20,"
            + "\"mPickupRadiusInHitchHikingMode\":5,\"mLuggageAllowed\":\"true\",\"mPetAllowed\":\"false\",\"mSmokingAllowed\":\"false\"},"
            + "\"mVehicle\":{\"mMake\":\"Skoda\",\"mModel\":\"Octavia\",\"mColor\":\"red\",\"mYear\":2010,\"mRegistrationNo\":\"WA 12345\"}}";

    @Test
    public void passengerSeesOnlineDriversAndTheirInfoPanel() throws Exception {
        int driverA = otherUser("drivera", 2, 52.2400, 21.0100, DRIVER_A);
        // Two ratings through two separate offers give the 4.5 average that the panel shows.
        rate(driverA, 4);
        rate(driverA, 5);
        int driverB = otherUser("driverb", 2, 52.2200, 21.0300, "{}");
        // A passenger, the same role as the signed-in user, so no marker is expected for her.
        int passengerB = otherUser("passb", 1, 52.2310, 21.0110, "{}");
        register("pass1", "secret1", "600100200");
        locationSwitch(true);

        MapActivity map = signIn("pass1", "secret1", R.id.sign_in_with_passenger_button);
        // Until the first fix, the map shows the geolocation-wait dialog.
        waitFor(() -> dialogShowing(map.getString(R.string.msg_dialog_geolocation_wait)) != null);

        fix(52.2297, 21.0122, 10);
        waitFor(() -> dialogShowing(map.getString(R.string.msg_dialog_geolocation_wait)) == null);
        waitFor(() -> marker(driverA) != null && marker(driverB) != null && marker(me()) != null);
        assertNull(marker(passengerB));

        tap(marker(driverA));
        TextView eta = (TextView) map.findViewById(R.id.tvETA);
        // The expected ETA comes from the same directions path the app calls, rounded the same
        // way.
        String expectedEta = String.valueOf(etaMinutes(52.2400, 21.0100, 52.2297, 21.0122));
        waitFor(() -> eta.getText().toString().equals(expectedEta));
        List<String> texts = Screen.texts(map);
        assertTrue(texts.containsAll(Arrays.asList("Adam Driver", "4.5", "2", "2.5", "3.5", "5.0", "30.0")));
        map.findViewById(R.id.ibtnCarDataTab).performClick();
        texts = Screen.texts(map);
        assertTrue(texts.containsAll(Arrays.asList("Skoda Octavia", "2010", "red", "WA 12345", "3")));
        // his rules: luggage yes, smoking and pets no
        assertEquals(R.drawable.ic_allowed, shadowOf(map.findViewById(R.id.rlLuggageAllowed).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_not_allowed, shadowOf(map.findViewById(R.id.rlSmokingAllowed).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_not_allowed, shadowOf(map.findViewById(R.id.rlPetAllowed).getBackground()).getCreatedFromResId());

        tapMap();
        assertFalse(App.getMyMapFragment().getUserInfoPanel().isVisible());

        // the own marker says "it is me" for 5 s
        tap(marker(me()));
        UserMarker own = App.getMarkerManager().getMarkerByUser(me());
        Marker bubble = ReflectionHelpers.getField(own, "mInfo");
        assertTrue(ReflectionHelpers.<Boolean>getField(bubble, "mVisible"));
        assertFalse(App.getMyMapFragment().getUserInfoPanel().isVisible());
        // 5200 ms is just past the 5 s the bubble stays open.
        pass(5200);
        assertFalse(ReflectionHelpers.<Boolean>getField(bubble, "mVisible"));

        // driver B goes offline: the next user sync drops his marker
        JsonObject offline = new JsonObject();
        offline.addProperty("mOnline", "false");
        // The driver's own token authorises the update, as his app would.
        update(driverB, "driverb", offline);
        waitFor(() -> marker(driverB) == null);
        assertTrue(marker(driverA) != null);

        // driver A, selected, sets a destination: his marker is renewed and stays selected
        tap(marker(driverA));
        // The old marker object is kept to prove a new one replaces it.
        Marker taxi = marker(driverA);
        update(driverA, "drivera", json("{\"mDestLocLat\":52.4064,\"mDestLocLng\":16.9252}"));
        waitFor(() -> marker(driverA) != null && marker(driverA) != taxi);
        assertTrue(App.getMarkerManager().getMarkerByUser(driverA).isSelected());
    }

    @Test
    @Config(shadows = MapTest.StreetGeocoder.class)
    public void driverSeesPassengersWithPickupAndDestination() throws Exception {
        // Keys use the shadow's four-decimal "lat,lng" form.
        StreetGeocoder.ADDRESSES.put("52.2310,21.0110", new String[] { "Marszalkowska 10", "Warszawa" });
        StreetGeocoder.ADDRESSES.put("52.4064,16.9252", new String[] { "Rynek 1", "Poznan" });
        int passenger = otherUser("passc", 1, 52.2310, 21.0110, "{\"mFullName\":\"Ewa Passenger\",\"mDestLocLat\":52.4064,"
                + "\"mDestLocLng\":16.9252,\"mPassengerParams\":{\"mWithLuggage\":\"true\",\"mWithPet\":\"false\"}}");
        int otherDriver = otherUser("driverd", 2, 52.2320, 21.0120, "{}");
        // No address is stored for this pickup, so every lookup for it goes unanswered.
        int nowhere = otherUser("passn", 1, 52.2305, 21.0115, "{}");
        int driver = register("driver1", "secret7", "600100700");
        locationSwitch(true);
        MapActivity map = signIn("driver1", "secret7", R.id.sign_in_with_driver_button);
        // a driver who has not set his params is asked to
        assertTrue(dialogShowing(map.getString(R.string.dialog_title_driver_params)) != null);
        fix(52.2297, 21.0122, 10);
        waitFor(() -> marker(passenger) != null && marker(nowhere) != null && marker(me()) != null);
        assertNull(marker(otherDriver));
        // her luggage shows on her marker, no pet
        UserMarker badges = App.getMarkerManager().getMarkerByUser(passenger);
        // The luggage and pet badges are separate markers inside the user marker, read by
        // reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(badges, "mLuggage"), "mVisible"));
        assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(badges, "mPet"), "mVisible"));
        // online as a driver: passengers' apps get him in their user sync
        waitFor(() -> http("GET", "/rest/users?mId=" + passenger + "&lut=2000-01-01%2000:00:00&mOnline=true&mRole=2", null)
                .contains("\"mId\":" + driver + ","));

        tap(marker(passenger));
        TextView pickup = (TextView) map.findViewById(R.id.tvPickupAddress);
        TextView destination = (TextView) map.findViewById(R.id.tvDestAddress);
        waitFor(() -> pickup.getText().toString().equals("Marszalkowska 10, Warszawa")
                && destination.getText().toString().equals("Rynek 1, Poznan"));
        assertTrue(Screen.texts(map).contains("Ewa Passenger"));
        // a pickup where no address is found: the unknown-address text, not asked for again
        tap(marker(nowhere));
        waitFor(() -> pickup.getText().toString().equals(map.getString(R.string.unknown_address)));
        // An unchanged count after two seconds shows the unanswered pickup is not looked up again.
        int asked = StreetGeocoder.sUnanswered;
        pass(2000);
        assertEquals(asked, StreetGeocoder.sUnanswered);
        tapMap();
        assertFalse(App.getMyMapFragment().getUserInfoPanel().isVisible());
    }

    @Test
    public void callButtonCallsTheDriver() throws Exception {
        int driver = otherUser("drivere", 2, 52.2400, 21.0100, DRIVER_A);
        register("pass6", "secret6", "600100800");
        locationSwitch(true);
        MapActivity map = signIn("pass6", "secret6", R.id.sign_in_with_passenger_button);
        fix(52.2297, 21.0122, 10);
        waitFor(() -> marker(driver) != null);
        tap(marker(driver));
        map.findViewById(R.id.bbCallPhone).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + json(http("GET", "/rest/users/" + driver, null)).get("mPhoneNo").getAsString(), call.getDataString());
        assertEquals("Dzwonisz do kierowcy: Adam Driver", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void availabilityAndEtaFollowThePassengersMoves() throws Exception {
        // Both drivers get the same small pickup radius, so only one of them can reach the
        // passenger at a time.
        String radius2km = "{\"mDriverParams\":{\"mCostPerKmDayTime\":2.0,\"mPickupRadiusInTaxiMode\":2}}";
        int near = otherUser("drivernear", 2, 52.2300, 21.0130, radius2km);
        int far = otherUser("driverfar", 2, 52.3000, 21.1000, radius2km);
        register("pass7", "secret7", "600100900");
        locationSwitch(true);
        MapActivity map = signIn("pass7", "secret7", R.id.sign_in_with_passenger_button);
        fix(52.2297, 21.0122, 10);
        // online, the driver within his pickup radius is shown as available, the other one dimmed
        waitFor(() -> alpha(marker(near)) == 1.0f && alpha(marker(far)) == 0.3f);

        tap(marker(far));
        TextView eta = (TextView) map.findViewById(R.id.tvETA);
        String before = String.valueOf(etaMinutes(52.3000, 21.1000, 52.2297, 21.0122));
        waitFor(() -> eta.getText().toString().equals(before));

        // a move of more than 100 m: availability and the shown ETA are worked out again
        fix(52.2990, 21.0990, 10);
        // After the move the ETA is worked out from the new position, so it differs from the one
        // before.
        String after = String.valueOf(etaMinutes(52.3000, 21.1000, 52.2990, 21.0990));
        waitFor(() -> alpha(marker(near)) == 0.3f && alpha(marker(far)) == 1.0f && eta.getText().toString().equals(after));
    }

    static float alpha(Marker marker) {
        // With no marker, -1 is returned, so alpha checks fail and waits keep going.
        return marker == null ? -1 : ReflectionHelpers.<Float>getField(marker, "mAlpha");
    }

    /** Android's Geocoder, answering from ADDRESSES by "lat,lng" (4 decimals): one address line and the city; counts the lookups it can't answer. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Shared across tests because it is static; a test fills it before the first lookup.
         */
        static final Map<String, String[]> ADDRESSES = new HashMap<String, String[]>();
        /**
         * Each lookup without an entry adds one, so a test can compare counts before and after a
         * pause.
         */
        static volatile int sUnanswered;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Locale.US keeps a dot as the decimal sign, so 52.231 becomes "52.2310" whatever the
            // default locale is.
            String[] lines = ADDRESSES.get(String.format(Locale.US, "%.4f,%.4f", latitude, longitude));
            List<Address> addresses = new ArrayList<Address>();
            // An unanswered lookup gives an empty list, not null.
            if (lines == null) {
                sUnanswered++;
            } else {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, lines[0]);
                address.setLocality(lines[1]);
                addresses.add(address);
            }
            return addresses;
        }
    }

    // ------------------------------------------------------------------
    // the app


    /** Another app's task on top, as the map goes to the background. */
    static void otherAppOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the launcher's task is listed, so the app no longer has a task in the list.
        task.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Arrays.asList(task));
        // The map is paused and stopped, as when it goes to the background.
        sController.pause().stop();
    }

    static Integer me() {
        return App.getUserService().getAppUserId();
    }

    /** Runs the main looper, 200 ms of the clock a step, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20 s real-time deadline. Each round advances the looper's clock by 200 ms and sleeps
        // 10 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }

    /** Lets the app run for the time of the clock, with room for server answers. */
    static void pass(long millis) throws Exception {
        // Time passes in 200 ms steps rounded up, so 5100 and 5200 both give 26 steps, which is
        // 5200 ms.
        for (long passed = 0; passed < millis; passed += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    static void locationSwitch(boolean on) {
        // Both the location setting and the GPS provider follow the switch.
        locationManager().setLocationEnabled(on);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Static, so it keeps counting across tests in the same JVM: the first fix is stamped 0, the
     * second 10000 ms.
     */
    private static long sFixes = 0;

    static void fix(double lat, double lng, float accuracy) {
        // ten seconds apart, past the least interval of the app's location request
        locationFix(lat, lng, accuracy, sFixes++ * 10000);
    }

    static GoogleMap googleMap() {
        return App.getMapService().getMap();
    }

    /** The main marker of the user, null if he has none on the map. */
    static Marker marker(Integer userId) {
        // Null before the marker manager exists.
        UserMarker userMarker = App.getMarkerManager() == null ? null : App.getMarkerManager().getMarkerByUser(userId);
        if (userMarker == null) {
            return null;
        }
        List<Marker> onMap = ReflectionHelpers.getField(googleMap(), "mMarkers");
        Marker main = ReflectionHelpers.getField(userMarker, "mMain");
        // A user marker whose main marker is no longer on the map counts as no marker.
        return onMap.contains(main) ? main : null;
    }

    static void tapMap() {
        // The map's click listener is read by reflection; the clicked position is only a
        // placeholder.
        GoogleMap.OnMapClickListener listener = ReflectionHelpers.getField(googleMap(), "mOnMapClickListener");
        listener.onMapClick(new LatLng(0, 0));
        Screen.idle();
    }

    // ------------------------------------------------------------------
    // other users' apps, by plain HTTP

    /** The driving time in minutes that the directions stand-in gives, as the app rounds it. */
    static int etaMinutes(double fromLat, double fromLng, double toLat, double toLng) throws Exception {
        // The origin and destination are sent in the order the arguments give them.
        JsonObject directions = json(http("GET", "/maps/api/directions/json?origin=" + fromLat + "," + fromLng
                + "&destination=" + toLat + "," + toLng + "&mode=driving&sensor=false", null));
        int seconds = directions.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("legs").get(0).getAsJsonObject()
                .getAsJsonObject("duration").get("value").getAsInt();
        // Whole minutes rounded up, so 61 s gives 2 and 120 s also gives 2.
        return (int) Math.ceil(seconds / 60.0);
    }

    static void update(int id, String name, JsonObject body) throws Exception {
        // The password follows the "pw" plus name rule that otherUser and rate register with.
        updateUser(id, token(name, "pw" + name, true), body.toString());
    }

    /** A passenger who rode with the driver gives him the rating, through their offer. */
    static void rate(int driver, int rating) throws Exception {
        // The rater's name is built from the driver and the rating, so two ratings of the same
        // driver with the same value would register the same name twice.
        String rater = "rater" + driver + "x" + rating;
        int raterId = register(rater, "pw" + rater, "500600999");
        String raterToken = token(rater, "pw" + rater, true);
        JsonObject offer = new JsonObject();
        offer.addProperty("mOffererId", raterId);
        offer.addProperty("mOffereeId", driver);
        // The offer is created without a token; setting the rating and closing the offer then use
        // the rater's token.
        int offerId = json(http("POST", "/rest/offers", offer.toString())).get("mId").getAsInt();
        JsonObject rate = new JsonObject();
        rate.addProperty("mDriverRating", rating);
        http("POST", "/rest/offers/" + offerId + "?mToken=" + raterToken, rate.toString());
        http("POST", "/rest/offers/" + offerId + "/close?mToken=" + raterToken, "");
    }

    /** Registers, signs in and goes online at the location, as the other user's app does. */
    static int otherUser(String name, int role, double lat, double lng, String extra) throws Exception {
        // The phone number ends in 10 plus the name's length, so "drivera" gives "500600717".
        int id = register(name, "pw" + name, "5006007" + (10 + name.length()));
        // Role, online state and location are added after extra is parsed, so the same keys in
        // extra are overwritten.
        JsonObject body = json(extra);
        body.addProperty("mRole", role);
        body.addProperty("mOnline", "true");
        body.addProperty("mActive", "true");
        body.addProperty("mLocLat", lat);
        body.addProperty("mLocLng", lng);
        update(id, name, body);
        return id;
    }
}
