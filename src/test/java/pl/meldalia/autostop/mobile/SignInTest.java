/*
 * Signs in through the login screen against the replacement server and checks the app's and the
 * server's state. The tests cover passenger and driver roles, refusal while signed in elsewhere (a
 * long click forces it), empty fields and a wrong password, a user without a phone, a remembered
 * sign-in after a fresh process, and recovery from a token the server took back. Shared steps:
 * holdServer takes the monitor of the server's API object on its own thread until released.
 * withoutServer stops and restarts the server around some steps, and fix delivers GPS fixes
 * through the shadow location manager. sFixes is static, so fixes alternate across every test in
 * the JVM.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import replacement.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password sign-in as passenger and as driver, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends FreshProcess {

    @Test
    public void passengerSignsInAndTheMapOpens() throws Exception {
        int id = register("piotr", "secret", "600100200");
        MapActivity map = signIn(Screen.launch(), "piotr", "secret", PASSENGER);
        assertEquals(Integer.valueOf(id), App.getUserService().getAppUserId());
        // Role 1 is the passenger; the driver tests expect 2.
        assertEquals(Integer.valueOf(1), App.getUserService().getAppUser().getRole());
        fix(map);
        // Online is awaited rather than asserted, since the server hears from the app's threads
        // after the fix.
        Screen.waitFor(() -> "true".equals(serverUser(id).get("mOnline").getAsString()));
        assertEquals(1, serverUser(id).get("mRole").getAsInt());
    }

    @Test
    public void driverAlreadySignedInElsewhereIsRefusedUnlessForced() throws Exception {
        int id = register("marek", "secret", "600100200");
        // A plain sign-in with the app's own update marks the account online, as if another device
        // were signed in.
        updateUser(id, token("marek", "secret", false), "{\"mOnline\":\"true\"}");
        final Activity login = Screen.launch();
        type(login, "marek", "secret");
        login.findViewById(DRIVER).performClick();
        final EditText name = (EditText) login.findViewById(R.id.username);
        Screen.waitFor(() -> name.getError() != null);
        // The refusal lands on the name field, and no activity is started.
        assertEquals(login.getString(R.string.error_user_is_already_logged_in), name.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A long click on the driver button signs in despite the other session.
        login.findViewById(DRIVER).performLongClick();
        MapActivity map = next(login);
        assertEquals(Integer.valueOf(2), App.getUserService().getAppUser().getRole());
        // a driver without his params is asked to set them
        assertTrue(App.getDialogManager().getDialogWithId("DRIVER_PARAMS_DIALOG_ID").isShowing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        register("ewa", "secret", "600100200");
        final Activity login = Screen.launch();
        EditText name = (EditText) login.findViewById(R.id.username);
        final EditText password = (EditText) login.findViewById(R.id.password);
        type(login, "ewa", "");
        login.findViewById(PASSENGER).performClick();
        // Empty fields are refused at once, with no wait, so these checks run before any server
        // call.
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        type(login, "", "secret");
        login.findViewById(PASSENGER).performClick();
        assertEquals(login.getString(R.string.error_field_required), name.getError().toString());

        type(login, "ewa", "wrong");
        // The stale error is cleared so the wait below ends on the server's answer, not on the
        // earlier error.
        password.setError(null);
        login.findViewById(PASSENGER).performClick();
        Screen.waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_username_or_password), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // no server: the sign-in is tried again each second, then given up with a toast
        withoutServer(() -> {
            login.findViewById(PASSENGER).performClick();
            Screen.waitFor(() -> {
                // Each pass moves the looper's clock a second, so the repeated attempts come due
                // without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return login.getString(R.string.problem_with_internet).equals(ShadowToast.getTextOfLatestToast());
            });
            return null;
        });
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void userWithoutPhoneNumberIsRefusedAndTheProgressEnds() throws Exception {
        register("jola", "secret", "");
        final Activity login = Screen.launch();
        type(login, "jola", "secret");
        login.findViewById(PASSENGER).performClick();
        String signingIn = login.getString(R.string.login_progress_signing_in);
        // The progress dialog is up right after the click and must be gone once the error toast
        // shows.
        assertTrue(dialogShowing(signingIn).isShowing());
        Screen.waitFor(() -> login.getString(R.string.error_unknown_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialogShowing(signingIn));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedUserIsSignedInAgainOnTheNextStart() throws Exception {
        int id = register("ola", "secret", "600100200");
        Activity login = Screen.launch();
        ((CheckBox) login.findViewById(R.id.cbRememberLoggedUser)).setChecked(true);
        MapActivity map = signIn(login, "ola", "secret", DRIVER);
        ExitTest.menu(map, R.string.left_menu_label_exit);
        // Exit finishes the map; only after that is the process replaced.
        Screen.waitFor(map::isFinishing);

        freshProcess();
        // After the fresh process the launcher goes straight to the map as the remembered user.
        MapActivity again = next(Screen.launch());
        assertEquals(Integer.valueOf(id), App.getUserService().getAppUserId());
        assertEquals(Integer.valueOf(2), App.getUserService().getAppUser().getRole());
        assertFalse(again.isFinishing());
    }

    @Test
    public void refusedTokenLeadsToAForcedSignInWithTheStoredCredentials() throws Exception {
        final int id = register("tomek", "secret", "600100200");
        final MapActivity map = signIn(Screen.launch(), "tomek", "secret", PASSENGER);
        // the same account signs in on another device: the server takes back this app's token
        final String refused = App.getUserService().getAppUser().getToken();
        // A forced sign-in elsewhere makes the app's token stale; the next fix then brings the
        // token-error dialog and the server shows the user offline.
        String elsewhere = token("tomek", "secret", true);
        fix(map);
        Screen.waitFor(() -> Screen.texts(map).contains("Błąd tokena"));
        assertEquals("false", serverUser(id).get("mOnline").getAsString());

        App.getDialogManager().getDialogWithId("tokenErrorDlg").getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the forced sign-in is answered when the other device's token stops working; the app then
        // fetches the user again, and a fix comes before that answer
        long end = System.currentTimeMillis() + 10000;
        // The other device's token stops working once the app's forced sign-in reaches the server.
        // Until then the main looper runs one task at a time, or sleeps when idle, so it goes no
        // further than sending that sign-in.
        while (updateUser(id, elsewhere, "{}").get("mSuccess").getAsBoolean()) {
            assertTrue("no sign-in", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // With the server held, the app's fetch of the user waits; the fix is sent before that
        // answer is released.
        CountDownLatch release = holdServer();
        Screen.idle();
        fix(map);
        release.countDown();
        // A phone number on the app's user shows the user was fetched, and a token other than the
        // refused one shows the sign-in took effect.
        Screen.waitFor(() -> App.getUserService().getAppUser().getPhoneNo() != null
                && !refused.equals(App.getUserService().getAppUser().getToken()));
        fix(map);
        Screen.waitFor(() -> "true".equals(serverUser(id).get("mOnline").getAsString()));
        assertFalse(map.isFinishing());
    }

    // ---- steps shared with the other sign-in tests ----

    /** Keeps the server's requests waiting until the answered latch is counted down. */
    static CountDownLatch holdServer() throws Exception {
        // The private field is read by reflection to get the object whose monitor the thread
        // takes.
        Field field = RestServer.class.getDeclaredField("mAppApi");
        field.setAccessible(true);
        final Object api = field.get(sServer);
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (api) {
                // Counted only after the monitor is taken, so the caller's wait on held guarantees
                // the server is held when the latch is returned.
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the monitor is still released when the block
                    // ends.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        return release;
    }

    /** Runs the steps while the server is down, then starts it again on its port. */
    static void withoutServer(Callable<Void> steps) throws Exception {
        // sServer is replaced in finally with a server on the same port from local.properties, so
        // later calls work even if the steps fail.
        sServer.stop();
        try {
            steps.call();
        } finally {
            sServer = RestServer.start(new URL(properties().getProperty("rest.server.base.url")).getPort());
        }
    }

    static void type(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /**
     * Counts fixes so the latitude alternates between two points.
     */
    private static int sFixes = 0;

    /** A fix of the device's GPS, delivered through Android's location manager; each some 30 m and 3 s after the last. */
    static void fix(Activity activity) throws InterruptedException {
        // The clock moves three seconds before each fix, spacing them as a real GPS would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The latitude alternates 52.23, 52.2303, 52.23, and so on. 0.0003 degrees of latitude is
        // about 33 m, so each fix moves from the last.
        locationFix(52.23 + 0.0003 * (sFixes++ % 2), 21.01, 10, 0);
        // the fix may come more than once: the server's answers to each land first
        Thread.sleep(300);
        // Runs the main looper so the app handles the fix and the server's answers before the
        // caller checks.
        Screen.idle();
    }
}
