package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.crypto.MCrypt;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest extends ServerTest {

    private static final List<Activity> sActivities = new ArrayList<Activity>();

    @Before
    public void setUp() {
        sServer.reset();
    }

    /** Destroyed, so that the Facebook stand-in no longer calls their status callbacks. */
    @After
    public void tearDown() {
        destroyActivities();
    }

    static void destroyActivities() {
        for (Activity activity : sActivities) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        sActivities.clear();
        System.clearProperty("stub.facebook.account");
        System.clearProperty("stub.google.account");
    }

    @Test
    public void facebookSignInOfNewUserOpensLockedProfile() throws Exception {
        System.setProperty("stub.facebook.account", "200300;Anna Nowak;anna.nowak@example.com;female");
        final Activity login = launch();
        login.findViewById(R.id.fb_login_button).performClick();
        Intent next = waitForStart(login);

        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UserProfileActivity.RQ_LOCK_USER, false));
        JsonObject user = getUser(App.getUserService().getAppUserId());
        assertEquals("200300", user.get("mFacebookId").getAsString());
        assertEquals("anna.nowak@example.com", user.get("mName").getAsString());
        assertEquals("Anna Nowak", user.get("mFullName").getAsString());
        assertEquals(2, user.get("mGender").getAsInt());
        assertTrue(start(next) instanceof UserProfileActivity);
    }

    @Test
    public void googleSignInOfCompleteUserOpensMainMenu() throws Exception {
        System.setProperty("stub.google.account", "300400;Ewa Kowalska;ewa.kowalska@example.com;1990;1;;");
        int id = registerCompleteUser("ewa.kowalska@example.com");
        Activity login = launch();
        login.findViewById(R.id.google_login_button).performClick();
        Intent next = waitForStart(login);

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, App.getUserService().getAppUserId().intValue());
        assertTrue(Screen.texts(start(next)).contains("ewa.kowalska@example.com"));
    }

    @Test
    public void googleSignInOfNewUserSendsItsBirthYear() throws Exception {
        System.setProperty("stub.google.account", "300500;Jan Nowy;jan.nowy@example.com;1985;0;;");
        Activity login = launch();
        login.findViewById(R.id.google_login_button).performClick();
        waitForStart(login);

        JsonObject user = getUser(App.getUserService().getAppUserId());
        assertEquals("300500", user.get("mGoogleId").getAsString());
        assertEquals(1985, user.get("mBirthYear").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    static Activity launch() throws Exception {
        Activity activity = Screen.launch();
        sActivities.add(activity);
        return activity;
    }

    static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        sActivities.add(activity);
        Screen.idle();
        return activity;
    }

    /** The next activity the given one starts, once it has; the given one is destroyed if it finished, as its host would. */
    static Intent waitForStart(final Activity activity) throws Exception {
        Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        if (activity.isFinishing() && sActivities.remove(activity)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers, signs in and completes a user as the app's own profile screens would. */
    static int registerCompleteUser(String name) throws Exception {
        int id = http("POST", "/users", "{\"mName\":\"" + name + "\",\"mPassword\":\"secret\",\"mPhoneNo\":\"600100200\"}")
                .get("mId").getAsInt();
        String token = http("POST", "/login?mName=" + name + "&mPass=" + new MCrypt().encrypt("secret") + "&forceLogin=true", "")
                .get("mToken").getAsString();
        http("POST", "/users/" + id + "?mToken=" + token, "{\"mFullName\":\"Pełne Imię\",\"mBirthYear\":1990,\"mGender\":2}");
        return id;
    }

    static JsonObject getUser(int id) throws Exception {
        return http("GET", "/users/" + id, null);
    }

    private static JsonObject http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.REST_SERVER_API_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
