/*
 * Drives the map screen's exit and logout paths end to end against the test server. Each test
 * signs a fresh user in through onlineOnTheMap, which waits until the server marks that user
 * online, and then leaves through a side-menu row found by menu or through two Back presses.
 * Success shows as the server's mOnline flag turning "false" and the activity finishing; logout
 * also starts the login screen and clears the stored user. While an offer is open, every path must
 * instead show the "openOfferId" dialog and leave the user online. The tests read server user 1 as
 * the signed-in user.
 */
package pl.meldalia.autostop.mobile;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.meldalia.autostop.mobile.notyfication.NotyficationHelper;
import pl.meldalia.autostop.mobile.ui.ManagedDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldalia.autostop.mobile.SignInTest.*;

/** Exit and logout from the map: side menu and double Back; refused while an offer is open. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends FreshProcess {

    @Test
    public void exitFromTheSideMenuSetsTheUserOffline() throws Exception {
        // A driver is used because the alarm check below concerns a driver's app; while online it
        // shows its notification.
        MapActivity map = onlineOnTheMap("adam", DRIVER);
        NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotyficationHelper.NOTYFICATION_ID));

        menu(map, R.string.left_menu_label_exit);
        // Waiting on the server's flag proves the offline update reached the server, not only that
        // the screen closed.
        Screen.waitFor(() -> "false".equals(serverUser(1).get("mOnline").getAsString()));
        Screen.waitFor(map::isFinishing);
        // Exit removes the notification that was present while online.
        assertNull(shadowOf(notifications).getNotification(NotyficationHelper.NOTYFICATION_ID));
        // the finishing map pauses: a driver's app that was closed sets no resurrection alarm
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        AlarmManager alarms = (AlarmManager) map.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Unlike logout, a plain exit starts no other screen.
        assertNull(shadowOf(map).getNextStartedActivity());
        // a plain exit keeps the credentials
        assertEquals("adam", App.getUserService().getAppUser().getName());
    }

    @Test
    public void logoutFromTheSideMenuGoesBackToTheLoginScreen() throws Exception {
        MapActivity map = onlineOnTheMap("bogna", DRIVER);
        menu(map, R.string.left_menu_label_logout);
        Screen.waitFor(() -> "false".equals(serverUser(1).get("mOnline").getAsString()));
        Screen.waitFor(map::isFinishing);
        // Logout hands over to the login screen with the user name filled in and the password
        // blank, and clears the stored user and the remember-credentials flag.
        LoginActivity login = next(map);
        assertEquals("bogna", ((TextView) login.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertNull(App.getUserService().getAppUser().getName());
        assertFalse(App.getUserPrefs().areCredentialsRememberedAfterLogin());
    }

    @Test
    public void doubleBackExits() throws Exception {
        MapActivity map = onlineOnTheMap("celina", PASSENGER);
        // The first Back only warns with a toast, and the activity must stay alive.
        map.onBackPressed();
        assertEquals(map.getString(R.string.msg_exit_app_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        // The second Back exits the same way the menu item does, going offline on the server.
        map.onBackPressed();
        Screen.waitFor(() -> "false".equals(serverUser(1).get("mOnline").getAsString()));
        Screen.waitFor(map::isFinishing);
    }

    @Test
    public void exitAndLogoutAreRefusedWhileAnOfferIsOpen() throws Exception {
        final MapActivity map = onlineOnTheMap("darek", DRIVER);
        // a passenger asks this driver for a lift, as the passenger's app does
        int passenger = register("ela", "secret", "600100200");
        updateUser(passenger, token("ela", "secret", false),
                "{\"mOnline\":\"true\",\"mRole\":1,\"mLocLat\":52.231,\"mLocLng\":21.011,\"mPassengerParams\":{\"mWithPet\":\"false\",\"mWithLuggage\":\"false\"}}");
        // mOffereeId 1 points the request at the signed-in driver; status 1 is the fresh-request
        // state that requestLift in the lift tests also checks for.
        http("POST", "/rest/offers", "{\"mOffererId\":" + passenger + ",\"mOffereeId\":1,\"mPickupLocLat\":52.231,\"mPickupLocLng\":21.011,"
                + "\"mStatus\":1,\"mExpirationCounter\":600}");
        // the driver's app learns of it at its next offer sync
        Screen.waitFor(() -> {
            // Each poll moves the main looper on by one second, so the app's periodic offer sync
            // gets to run and pick up the offer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return App.getOfferService().isAnyOfferOpen();
        });

        // Two presses are needed because the first only warns; the second is the one that would
        // exit.
        map.onBackPressed();
        map.onBackPressed();
        // Each refusal's dialog is closed before the next attempt, because the helper expects a
        // showing dialog under a fixed id.
        refusedWithTheOpenOfferDialog();
        menu(map, R.string.left_menu_label_exit);
        refusedWithTheOpenOfferDialog();
        menu(map, R.string.left_menu_label_logout);
        refusedWithTheOpenOfferDialog();
        // After all three refusals nothing has finished, no screen has started, and the server
        // still has the driver online.
        assertFalse(map.isFinishing());
        assertNull(shadowOf(map).getNextStartedActivity());
        assertEquals("true", serverUser(1).get("mOnline").getAsString());

        // a new process restores the open offer; with no screen yet, the logout of the app's
        // crash handler is refused with a toast
        freshProcess();
        // The false result means the app refused; with no activity on screen, the only refusal it
        // can show is a toast.
        assertFalse(App.exitOrLogout(true));
        assertEquals("Masz otwarte zamówienie!!\nJeśli chcesz zamknąć aplikację lub wylogować się, zamknij najpierw zamówienie.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("true", serverUser(1).get("mOnline").getAsString());
    }

    @Test
    public void logoutWithoutTheServerLeavesTheNextLogoutWorking() throws Exception {
        final MapActivity map = onlineOnTheMap("filip", PASSENGER);
        withoutServer(() -> {
            menu(map, R.string.left_menu_label_logout);
            Screen.waitFor(map::isFinishing);
            // the offline update's resend, due 3 s later, finds the user gone and stops
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Every looper, background ones included, is then drained, so no pending request
            // outlives the outage.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            return null;
        });
        // the server is back, empty: the same user signs in again from the login screen
        final int id = register("filip", "secret", "600100200");
        // The sign-in starts from the login screen that the failed logout left behind.
        MapActivity again = signIn(next(map), "filip", "secret", PASSENGER);
        fix(again);
        Screen.waitFor(() -> "true".equals(serverUser(id).get("mOnline").getAsString()));
        menu(again, R.string.left_menu_label_logout);
        Screen.waitFor(() -> "false".equals(serverUser(id).get("mOnline").getAsString()));
        Screen.waitFor(again::isFinishing);
        // The second logout must work fully and end on the login screen, even though the first one
        // ran without a server.
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The "open offer" dialog is up; OK closes it. */
    private static void refusedWithTheOpenOfferDialog() {
        // The dialog is looked up by its fixed id in the app's dialog manager; if none is
        // registered, the next line fails on null.
        ManagedDialog dialog = App.getDialogManager().getDialogWithId("openOfferId");
        assertTrue(dialog.isShowing());
        // Pressing OK and then idling lets the dismissal run, so the next attempt opens its own
        // dialog.
        dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /** Registers, signs in, and goes online with a first GPS fix. */
    static MapActivity onlineOnTheMap(String name, int role) throws Exception {
        final int id = register(name, "secret", "600100200");
        MapActivity map = signIn(name, "secret", role);
        fix(map);
        // The helper returns only once the server records the user as online, so callers start
        // from a settled state.
        Screen.waitFor(() -> "true".equals(serverUser(id).get("mOnline").getAsString()));
        return map;
    }

    /** Opens the side menu and clicks its row with the given label. */
    static void menu(MapActivity map, int label) {
        map.openAppMenuOnMapFragment();
        Screen.idle();
        // Each row is built afresh from the adapter and matched by its label text; rows without
        // the label view are passed over.
        ListView list = (ListView) map.findViewById(R.id.left_drawer);
        String text = map.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView labelView = (TextView) row.findViewById(R.id.tvMenuText);
            if (labelView != null && text.equals(labelView.getText().toString())) {
                row.performClick();
                Screen.idle();
                return;
            }
        }
        // A label that is missing from the menu fails the test here instead of leaving the click
        // undone without notice.
        throw new AssertionError("no menu item " + text);
    }
}
