package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import pl.meldalia.crypto.MCrypt;
import replacement.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password sign-in as passenger and as driver, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

    static final int PASSENGER = R.id.sign_in_with_passenger_button;
    static final int DRIVER = R.id.sign_in_with_driver_button;

    @Before
    public void freshStart() throws Exception {
        sServer.reset();
        freshProcess();
    }

    @After
    public void processEnds() throws Exception {
        SignInTest.endProcess();
    }

    @Test
    public void passengerSignsInAndTheMapOpens() throws Exception {
        int id = register("piotr", "secret");
        MapActivity map = signIn(Screen.launch(), "piotr", "secret", PASSENGER, false);
        assertEquals(Integer.valueOf(id), App.getUserService().getAppUserId());
        assertEquals(Integer.valueOf(1), App.getUserService().getAppUser().getRole());
        fix(map);
        Screen.waitFor(() -> "true".equals(user(id).get("mOnline").getAsString()));
        assertEquals(1, user(id).get("mRole").getAsInt());
    }

    @Test
    public void driverAlreadySignedInElsewhereIsRefusedUnlessForced() throws Exception {
        int id = register("marek", "secret");
        post("/users/" + id + "?mToken=" + loginElsewhere("marek", "secret", false), "{\"mOnline\":\"true\"}");
        final Activity login = Screen.launch();
        type(login, "marek", "secret");
        login.findViewById(DRIVER).performClick();
        final EditText name = (EditText) login.findViewById(R.id.username);
        Screen.waitFor(() -> name.getError() != null);
        assertEquals(login.getString(R.string.error_user_is_already_logged_in), name.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(DRIVER).performLongClick();
        MapActivity map = next(login);
        assertEquals(Integer.valueOf(2), App.getUserService().getAppUser().getRole());
        // a driver without his params is asked to set them
        assertTrue(App.getDialogManager().getDialogWithId("DRIVER_PARAMS_DIALOG_ID").isShowing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        register("ewa", "secret");
        final Activity login = Screen.launch();
        EditText name = (EditText) login.findViewById(R.id.username);
        final EditText password = (EditText) login.findViewById(R.id.password);
        type(login, "ewa", "");
        login.findViewById(PASSENGER).performClick();
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        type(login, "", "secret");
        login.findViewById(PASSENGER).performClick();
        assertEquals(login.getString(R.string.error_field_required), name.getError().toString());

        type(login, "ewa", "wrong");
        password.setError(null);
        login.findViewById(PASSENGER).performClick();
        Screen.waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_username_or_password), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // no server: the sign-in is tried again each second, then given up with a toast
        withoutServer(() -> {
            login.findViewById(PASSENGER).performClick();
            Screen.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return login.getString(R.string.problem_with_internet).equals(ShadowToast.getTextOfLatestToast());
            });
            return null;
        });
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedUserIsSignedInAgainOnTheNextStart() throws Exception {
        int id = register("ola", "secret");
        Activity login = Screen.launch();
        ((CheckBox) login.findViewById(R.id.cbRememberLoggedUser)).setChecked(true);
        MapActivity map = signIn(login, "ola", "secret", DRIVER, false);
        ExitTest.menu(map, R.string.left_menu_label_exit);
        Screen.waitFor(map::isFinishing);

        freshProcess();
        MapActivity again = next(Screen.launch());
        assertEquals(Integer.valueOf(id), App.getUserService().getAppUserId());
        assertEquals(Integer.valueOf(2), App.getUserService().getAppUser().getRole());
        assertFalse(again.isFinishing());
    }

    @Test
    public void refusedTokenLeadsToAForcedSignInWithTheStoredCredentials() throws Exception {
        final int id = register("tomek", "secret");
        final MapActivity map = signIn(Screen.launch(), "tomek", "secret", PASSENGER, false);
        // the same account signs in on another device: the server takes back this app's token
        final String refused = App.getUserService().getAppUser().getToken();
        String elsewhere = loginElsewhere("tomek", "secret", true);
        fix(map);
        Screen.waitFor(() -> Screen.texts(map).contains("Błąd tokena"));
        assertEquals("false", user(id).get("mOnline").getAsString());

        App.getDialogManager().getDialogWithId("tokenErrorDlg").getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the forced sign-in is answered when the other device's token stops working; the app then
        // fetches the user again, and a fix comes before that answer
        long end = System.currentTimeMillis() + 10000;
        while (post("/users/" + id + "?mToken=" + elsewhere, "{}").get("mSuccess").getAsBoolean()) {
            assertTrue("no sign-in", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        CountDownLatch release = holdServer();
        Screen.idle();
        fix(map);
        release.countDown();
        Screen.waitFor(() -> App.getUserService().getAppUser().getPhoneNo() != null
                && !refused.equals(App.getUserService().getAppUser().getToken()));
        fix(map);
        Screen.waitFor(() -> "true".equals(user(id).get("mOnline").getAsString()));
        assertFalse(map.isFinishing());
    }

    // ---- steps shared with the other sign-in tests ----

    /** A new process: the last one ends, and the App is created again. */
    static void freshProcess() throws Exception {
        endProcess();
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** The end of the process: the sync thread ends, its last answers land, and the App's static services are dropped. */
    static void endProcess() throws Exception {
        Field loop = App.class.getDeclaredField("mainLooperHandler");
        loop.setAccessible(true);
        if (loop.get(null) != null) {
            ((HandlerThread) loop.get(null)).quit();
            Thread.sleep(300);
            Screen.idle();
        }
        Method nullAll = App.class.getDeclaredMethod("nullAllAppData");
        nullAll.setAccessible(true);
        nullAll.invoke(null);
    }

    /** Keeps the server's requests waiting until the answered latch is counted down. */
    static CountDownLatch holdServer() throws Exception {
        Field field = RestServer.class.getDeclaredField("mAppApi");
        field.setAccessible(true);
        final Object api = field.get(sServer);
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (api) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        return release;
    }

    /** Runs the steps while the server is down, then starts it again on its port. */
    static void withoutServer(Callable<Void> steps) throws Exception {
        sServer.stop();
        try {
            steps.call();
        } finally {
            sServer = RestServer.start(new URL(base()).getPort());
        }
    }

    static void type(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    static MapActivity signIn(Activity login, String name, String password, int button, boolean longClick) throws Exception {
        type(login, name, password);
        if (longClick) {
            login.findViewById(button).performLongClick();
        } else {
            login.findViewById(button).performClick();
        }
        return next(login);
    }

    /** Creates the activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(final Activity from) throws Exception {
        Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        Screen.idle();
        return activity;
    }

    private static int sFixes = 0;

    /** A fix of the device's GPS, delivered through Android's location manager; each some 30 m and 3 s after the last. */
    static void fix(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.23 + 0.0003 * (sFixes++ % 2));
        location.setLongitude(21.01);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        Screen.idle();
        // the fix may come more than once: the server's answers to each land first
        Thread.sleep(300);
        Screen.idle();
    }

    static int register(String name, String password) throws Exception {
        return post("/users", "{\"mName\":\"" + name + "\",\"mFullName\":\"" + name + "\",\"mPassword\":\"" + password
                + "\",\"mPhoneNo\":\"600100200\"}").get("mId").getAsInt();
    }

    /** Signs in as the user's own app on another device would; answers the new token. */
    static String loginElsewhere(String name, String password, boolean force) throws Exception {
        return post("/login?mName=" + name + "&mPass=" + URLEncoder.encode(new MCrypt().encrypt(password), "UTF-8")
                + "&forceLogin=" + force, "").get("mToken").getAsString();
    }

    static JsonObject user(int id) throws Exception {
        InputStream in = new URL(base() + "/users/" + id).openStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(answer).getAsJsonObject();
    }

    static JsonObject post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(answer).getAsJsonObject();
    }

    private static String base() throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream("src/main/assets/local.properties");
        properties.load(in);
        in.close();
        return properties.getProperty("rest.server.base.url") + "/" + properties.getProperty("rest.server.app.url");
    }
}
