/*
 * Robolectric tests of location tracking and of going online. The first test signs in a passenger,
 * feeds GPS fixes of different accuracy, and checks through the server's user query what drivers'
 * apps would receive. The second signs in with GPS off, follows the dialog into the location
 * settings, and brings the map back through a first-fix GPS event and a fresh fix. Fixes, the
 * location switch, markers and waiting come from MapTest's static helpers.
 */
package pl.meldalia.autostop.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldalia.autostop.mobile.MapTest.fix;
import static pl.meldalia.autostop.mobile.MapTest.locationSwitch;
import static pl.meldalia.autostop.mobile.MapTest.marker;
import static pl.meldalia.autostop.mobile.MapTest.me;
import static pl.meldalia.autostop.mobile.MapTest.waitFor;

/** Location tracking and going online. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends FreshProcess {


    @Test
    public void acceptedFixesPutThePassengerOnlineAtHisPosition() throws Exception {
        int id = register("pass3", "secret3", "600100400");
        locationSwitch(true);
        signIn("pass3", "secret3", R.id.sign_in_with_passenger_button);
        // Before any fix the passenger is not online, so a driver's query returns nothing.
        assertTrue(seenByDrivers().isEmpty());

        fix(52.1000, 21.0000, 10);
        // The wait needs both the online flag and the exact latitude, so it ends only once the fix
        // has reached the server.
        waitFor(() -> "true".equals(string(serverUser(id), "mOnline")) && serverUser(id).get("mLocLat").getAsDouble() == 52.1000);
        // drivers' apps now get him in their user sync
        JsonObject seen = seenByDrivers().get(0).getAsJsonObject();
        assertEquals(id, seen.get("mId").getAsInt());
        assertEquals(21.0000, seen.get("mLocLng").getAsDouble(), 1e-9);

        // 30 m is coarser than the previous 10 m but under 40 m, so this fix is still sent.
        fix(52.1100, 21.0100, 30);
        waitFor(() -> serverUser(id).get("mLocLat").getAsDouble() == 52.1100);

        // a fix coarser than 40 m and than the last accepted one moves the own marker but is not sent
        fix(52.2000, 21.1000, 500);
        waitFor(() -> App.getUserService().getAppUser().getLocLat() == 52.2000);
        waitFor(() -> marker(me()).getPosition().latitude == 52.2000);
        // Two seconds of clock, a real pause and an idle give any upload time to land before the
        // server's latitude is checked.
        MapTest.pass(2000);
        Thread.sleep(500);
        Screen.idle();
        assertEquals(52.1100, serverUser(id).get("mLocLat").getAsDouble(), 1e-9);

        // a finer one is sent again
        fix(52.1200, 21.0200, 35);
        waitFor(() -> serverUser(id).get("mLocLat").getAsDouble() == 52.1200);
    }

    @Test
    public void gpsOffDialogOpensTheLocationSettings() throws Exception {
        register("pass4", "secret4", "600100500");
        locationSwitch(false);
        MapActivity map = signIn("pass4", "secret4", R.id.sign_in_with_passenger_button);
        // After sign-in with GPS off, the latest alert dialog is the GPS one.
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gpsDialog.isShowing());
        assertTrue(Screen.texts(map).contains(map.getString(R.string.msg_error_gps)));

        gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // The positive button's intent is read from the application's started activities.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // back from the settings the map waits for a fix
        assertTrue(dialogShowing(map.getString(R.string.msg_dialog_geolocation_wait)) != null);

        // GPS switched on in the settings screen: its first fix brings the map back
        MapTest.otherAppOnTop();
        locationSwitch(true);
        // The shadow location manager's private listener set is read by reflection, and each
        // listener gets the first-fix event.
        for (GpsStatus.Listener listener : ReflectionHelpers.<Set<GpsStatus.Listener>>getField(MapTest.locationManager(), "mListeners")) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
        // The returned intent is only asserted, so the controller brings the activity back through
        // restart, start and resume.
        sController.restart().start().resume();

        fix(52.1000, 21.0000, 10);
        waitFor(() -> dialogShowing(map.getString(R.string.msg_dialog_geolocation_wait)) == null && marker(me()) != null);
    }

    static String string(JsonObject object, String key) {
        // Answers null when the key is absent, so a user without mOnline never matches "true".
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    /** The online passengers, as a driver's app asks for them. */
    static JsonArray seenByDrivers() throws Exception {
        // The query asks for online users of role 1 changed since a long-past time, as a driver's
        // app does.
        return new JsonParser().parse(http("GET", "/rest/users?mId=999&lut=2000-01-01%2000:00:00&mOnline=true&mRole=1", null)).getAsJsonArray();
    }
}
