/*
 * Robolectric tests drive the passenger and driver settings screens through their views, then
 * check what reached the server and what stayed on the device. Each test signs in, opens the
 * settings from the map's action bar, types or toggles fields, and presses save or cancel. It then
 * asserts on the latest toast, on whether the screen is finishing, on the user's JSON read back
 * with serverUser, and on the App's marker manager and user preferences. Those two objects are
 * statics shared with later tests, so the tests that change them restore them in a finally block.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.user.params.DriverParamsActivity;
import pl.meldalia.autostop.mobile.user.params.PassengerParamsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest extends AppSteps {

    /**
     * Clicks the settings item in the action bar's custom view and returns the activity that next
     * sees started from the map. In these tests a sign-in with false leads to
     * PassengerParamsActivity and one with true leads to DriverParamsActivity.
     */
    static Activity openSettings(Activity map) throws Exception {
        map.getActionBar().getCustomView().findViewById(R.id.llActionSetting).performClick();
        return next(map);
    }

    @Test
    public void passengerSettingsSavedOnServer() throws Exception {
        Activity map = signIn("paula", false);
        final int id = App.getUserService().getAppUserId();
        try {
            final Activity first = openSettings(map);
            Activity settings = first;
            assertEquals(PassengerParamsActivity.class, settings.getClass());
            // Sixty is the expiry counter the screen shows before anything is saved, and the value
            // the preferences keep when a typed value is not used.
            assertEquals("60", ((EditText) settings.findViewById(R.id.edtExpirationCounter)).getText().toString());
            settings.findViewById(R.id.tbtnHaveLuggage).performClick();
            settings.findViewById(R.id.tbtnHavePet).performClick();
            // Switching taxi off here turns off the marker manager's taxi drivers below, while
            // hitch-hike drivers stay shown.
            settings.findViewById(R.id.tbtnTaxi).performClick();
            // Typing "abc" is not a number, so the counter stays 60 below. The save still goes
            // through because the three toggles changed.
            type(settings, R.id.edtExpirationCounter, "abc");
            settings.findViewById(R.id.btnPassengerParamsSave).performClick();
            // Waits on first, a final copy, because the lambda needs an effectively final variable
            // and settings is reassigned to a second screen further down.
            Screen.waitFor(() -> first.isFinishing());
            // The server's flags are read with getAsString, so a stored boolean true compares as
            // "true".
            JsonObject params = serverUser(id).getAsJsonObject("mPassengerParams");
            assertEquals("true", params.get("mWithLuggage").getAsString());
            assertEquals("true", params.get("mWithPet").getAsString());
            assertEquals(map.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
            assertFalse(App.getMarkerManager().doShowTaxiDrivers());
            assertTrue(App.getMarkerManager().doShowHichHikeDrivers());
            assertEquals(60, App.getUserPrefs().getOfferExpirationCounter());

            // The reopened screen shows the saved luggage and taxi states. Saving it unchanged
            // finishes it at once with the nothing-changed toast, with no wait for the server.
            settings = openSettings(map);
            assertTrue(((ToggleButton) settings.findViewById(R.id.tbtnHaveLuggage)).isChecked());
            assertFalse(((ToggleButton) settings.findViewById(R.id.tbtnTaxi)).isChecked());
            settings.findViewById(R.id.btnPassengerParamsSave).performClick();
            assertTrue(settings.isFinishing());
            assertEquals(map.getString(R.string.nothing_has_changed), ShadowToast.getTextOfLatestToast());
        } finally {
            // the marker manager is a static that later tests share
            App.getMarkerManager().setShowTaxiDrivers(true);
        }
    }

    @Test
    public void driverSettingsSavedOnServerThenProfile() throws Exception {
        Activity map = signIn("dawid", true);
        final int id = App.getUserService().getAppUserId();
        ((AlertDialog) dialogShowing(map.getString(R.string.dialog_title_driver_params))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the driver params dialog shown after this sign-in starts the
        // settings screen, which next picks up from the map.
        Activity settings = next(map);
        assertEquals(DriverParamsActivity.class, settings.getClass());
        assertEquals("2.2", ((EditText) settings.findViewById(R.id.edtCostPerKmDayTime)).getText().toString());
        type(settings, R.id.edtCostPerKmDayTime, "2.5");
        type(settings, R.id.edtCostPerKmNightTime, "3.5");
        type(settings, R.id.edtCostPerStart, "7");
        type(settings, R.id.edtCostPerWaitingHour, "40");
        // The taxi radius is typed as 10.7 and read back from the server with getAsInt, which
        // yields 10.
        type(settings, R.id.edtRadiusInTaxiMode, "10.7");
        type(settings, R.id.edtRadiusInHikeMode, "4");
        settings.findViewById(R.id.tbtnAllowCigarette).performClick();
        settings.findViewById(R.id.tbtnAllowPet).performClick();

        // Each row pairs a label's id with its help string. Clicking the label toasts that help,
        // compared as Html.fromHtml text because the string holds markup.
        int[][] helps = { { R.id.tvCostPerKmDayTimeCurrency, R.string.help_cost_per_km_day_time },
                { R.id.tvCostPerKmNightTimeCurrency, R.string.help_cost_per_km_night_time },
                { R.id.tvCostPerStartCurrency, R.string.help_cost_per_start },
                { R.id.tvCostPerWaitingHourCurrency, R.string.help_cost_per_waiting_hour },
                { R.id.tvRadiusInTaxiMode, R.string.help_radius_in_taxi_mode },
                { R.id.tvRadiusInHikeMode, R.string.help_radius_in_hike_mode } };
        for (int[] help : helps) {
            settings.findViewById(help[0]).performClick();
            assertEquals(Html.fromHtml(settings.getString(help[1])).toString(), ShadowToast.getTextOfLatestToast());
        }

        // The seats dialog starts at 4. A count of 9 is refused with the too-many-seats error and
        // the dialog stays open. A count of 3 closes it and updates the screen's label.
        settings.findViewById(R.id.ibtnSeatsNumb).performClick();
        Dialog seats = ShadowDialog.getLatestDialog();
        EditText seatsField = (EditText) seats.findViewById(R.id.edtSeatsNumb);
        assertEquals("4", seatsField.getText().toString());
        seatsField.setText("9");
        seats.findViewById(R.id.btnSeatsNumbSave).performClick();
        assertTrue(seats.isShowing());
        assertEquals(settings.getString(R.string.msg_error_too_many_seats), seatsField.getError().toString());
        seatsField.setText("3");
        seats.findViewById(R.id.btnSeatsNumbSave).performClick();
        assertFalse(seats.isShowing());
        assertEquals("3", ((TextView) settings.findViewById(R.id.tvSeatsNumb)).getText().toString());

        settings.findViewById(R.id.btnDriverParamsSave).performClick();
        // Polls the server until the day-time cost reads 2.5, as a sign that the save has landed
        // before the other fields are read.
        Screen.waitFor(() -> serverUser(id).getAsJsonObject("mDriverParams").get("mCostPerKmDayTime").getAsFloat() == 2.5f);
        JsonObject params = serverUser(id).getAsJsonObject("mDriverParams");
        assertEquals(3.5f, params.get("mCostPerKmNightTime").getAsFloat(), 0);
        assertEquals(7f, params.get("mCostPerStart").getAsFloat(), 0);
        assertEquals(40f, params.get("mCostPerWaitingHour").getAsFloat(), 0);
        assertEquals(10, params.get("mPickupRadiusInTaxiMode").getAsInt());
        assertEquals(4, params.get("mPickupRadiusInHitchHikingMode").getAsInt());
        assertEquals(3, params.get("mAvailableSeatsCount").getAsInt());
        assertEquals("true", params.get("mSmokingAllowed").getAsString());
        assertEquals("true", params.get("mPetAllowed").getAsString());
        // Luggage was never toggled in this test, so true is the value it already had.
        assertEquals("true", params.get("mLuggageAllowed").getAsString());
        Screen.waitFor(() -> settings.isFinishing());
        assertEquals(map.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());

        // the first exit goes on to the profile, which asks to fill in the vehicle
        Activity profile = next(settings);
        assertEquals(UserProfileActivity.class, profile.getClass());
        // The profile opens with the missing-profile dialog showing.
        assertTrue(dialogShowing(profile.getString(R.string.dialog_title_missing_profile)).isShowing());
    }

    @Test
    public void driverSettingsRefuseNegativeOrEmptyNumbers() throws Exception {
        Activity map = signIn("darek", true);
        final int id = App.getUserService().getAppUserId();
        Activity settings = openSettings(map);
        assertEquals(DriverParamsActivity.class, settings.getClass());
        // One message serves for both a negative number and an empty field.
        String refused = settings.getString(R.string.msg_error_not_empty_field);
        // A cost of -1 is refused with the not-empty message, and the screen stays open.
        type(settings, R.id.edtCostPerKmDayTime, "-1");
        settings.findViewById(R.id.btnDriverParamsSave).performClick();
        assertEquals(refused, error(settings, R.id.edtCostPerKmDayTime).toString());
        assertFalse(settings.isFinishing());
        type(settings, R.id.edtCostPerKmDayTime, "2");
        // With the day-time cost now valid, only the emptied taxi radius carries an error. The
        // untouched hike radius has none.
        type(settings, R.id.edtRadiusInTaxiMode, "");
        settings.findViewById(R.id.btnDriverParamsSave).performClick();
        assertEquals(refused, error(settings, R.id.edtRadiusInTaxiMode).toString());
        assertNull(error(settings, R.id.edtRadiusInHikeMode));
        assertFalse(settings.isFinishing());

        // an empty number of seats leaves the dialog as it is
        settings.findViewById(R.id.ibtnSeatsNumb).performClick();
        // The seats dialog appears as the latest dialog once its button is clicked.
        Dialog seats = ShadowDialog.getLatestDialog();
        ((EditText) seats.findViewById(R.id.edtSeatsNumb)).setText("");
        seats.findViewById(R.id.btnSeatsNumbSave).performClick();
        assertTrue(seats.isShowing());
        assertNull(((EditText) seats.findViewById(R.id.edtSeatsNumb)).getError());
        seats.findViewById(R.id.btnSeatsNumbCancel).performClick();
        assertFalse(seats.isShowing());
        // a count confirmed in the dialog is dropped with the screen's cancel
        settings.findViewById(R.id.ibtnSeatsNumb).performClick();
        seats = ShadowDialog.getLatestDialog();
        ((EditText) seats.findViewById(R.id.edtSeatsNumb)).setText("6");
        seats.findViewById(R.id.btnSeatsNumbSave).performClick();
        // The screen's label shows the confirmed 6, but after the cancel below the stored count is
        // still 4, and the reopened screen shows 4.
        assertEquals("6", ((TextView) settings.findViewById(R.id.tvSeatsNumb)).getText().toString());

        // nothing reached the server; the first exit, here a cancel, still opens the profile
        assertEquals(2.2f, serverUser(id).getAsJsonObject("mDriverParams").get("mCostPerKmDayTime").getAsFloat(), 0);
        settings.findViewById(R.id.btnDriverParamsCancel).performClick();
        assertTrue(settings.isFinishing());
        // The cancel starts UserProfileActivity, the same as a first save does.
        assertEquals(UserProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The app user's driver params still hold the original 4 seats, so the 6 confirmed in the
        // dialog was not kept.
        assertEquals(Integer.valueOf(4), App.getUserService().getAppUser().getDriverParams().getAvailableSeatsCount());
        settings = openSettings(map);
        assertEquals("4", ((TextView) settings.findViewById(R.id.tvSeatsNumb)).getText().toString());
        // On this second exit, leaving with back starts no activity, so getNextStartedActivity
        // answers null.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void offerExpirySecondsKeptOnTheDevice() throws Exception {
        // A passenger sign-in, so the settings screen is the one with the expiry counter.
        Activity map = signIn("ola", false);
        try {
            Activity settings = openSettings(map);
            // Only the counter changes. The check afterwards is on the device's preferences, not
            // on the server.
            type(settings, R.id.edtExpirationCounter, "90");
            settings.findViewById(R.id.btnPassengerParamsSave).performClick();
            assertTrue(settings.isFinishing());
            assertEquals(map.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
            assertEquals(90, App.getUserPrefs().getOfferExpirationCounter());

            settings = openSettings(map);
            assertEquals("90", ((EditText) settings.findViewById(R.id.edtExpirationCounter)).getText().toString());
            // A negative counter is not used. Saving treats it as no change, so the toast says
            // nothing changed and the preferences keep 90.
            type(settings, R.id.edtExpirationCounter, "-5");
            settings.findViewById(R.id.btnPassengerParamsSave).performClick();
            assertEquals(map.getString(R.string.nothing_has_changed), ShadowToast.getTextOfLatestToast());
            assertEquals(90, App.getUserPrefs().getOfferExpirationCounter());
        } finally {
            // the preferences object is a static that later tests share
            App.getUserPrefs().putOfferExpirationCounter(60);
        }
    }

    @Test
    public void settingsRefusedByServerStayOpen() throws Exception {
        Activity map = signIn("rysiek", false);
        final int id = App.getUserService().getAppUserId();
        // the same user signs in on another device: the app's token no longer holds
        login("rysiek", "secret", true);
        // Kept final so the lambda below can read it.
        final Activity settings = openSettings(map);
        settings.findViewById(R.id.tbtnHaveLuggage).performClick();
        settings.findViewById(R.id.btnPassengerParamsSave).performClick();
        // Waits for the save-error dialog, which appears once the server refuses the old token.
        Screen.waitFor(() -> dialogShowing(settings.getString(R.string.save_error_title)) != null);
        // On a refused save the screen stays open.
        assertFalse(settings.isFinishing());
        // The server's luggage flag is still false, so nothing from the refused save was stored.
        assertEquals("false", serverUser(id).getAsJsonObject("mPassengerParams").get("mWithLuggage").getAsString());
    }
}
