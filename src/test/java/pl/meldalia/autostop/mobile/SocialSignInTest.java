/*
 * Drives the login screen through Facebook and Google sign-in against the local REST server, then
 * checks which screen comes next and what the server stored for the user. Each test puts the
 * account in a system property, launches the login activity, clicks a sign-in button and waits for
 * the intent it starts. Activities that are started are recorded in one static list, so tearDown
 * can destroy them and clear both properties. A test must call waitForStart before start, because
 * waitForStart takes the started intent off the queue.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest extends ServerTest {

    /**
     * Static so the static helpers can record into it. It is shared by every test in the class and
     * is emptied after each one.
     */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    @Before
    public void setUp() {
        // Each test starts from a reset server, so an account registered by an earlier test cannot
        // turn a new-user sign-in into a returning one.
        sServer.reset();
    }

    /** Destroyed, so that the Facebook stand-in no longer calls their status callbacks. */
    @After
    public void tearDown() {
        destroyActivities();
    }

    /**
     * Destroys each recorded activity, empties the list and removes both account properties, so
     * the next test starts with neither account set.
     */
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
        // The fields are id;name;email;gender, separated by semicolons. The assertions below
        // expect "female" to be stored as gender 2.
        System.setProperty("stub.facebook.account", "200300;Anna Nowak;anna.nowak@example.com;female");
        final Activity login = launch();
        // the device's own number, plain digits
        shadowOf((TelephonyManager) login.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("600100200");
        login.findViewById(R.id.fb_login_button).performClick();
        Intent next = waitForStart(login);

        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UserProfileActivity.RQ_LOCK_USER, false));
        JsonObject user = serverUser(App.getUserService().getAppUserId());
        assertEquals("200300", user.get("mFacebookId").getAsString());
        // The email becomes the user name and the display name goes to the full name.
        assertEquals("anna.nowak@example.com", user.get("mName").getAsString());
        assertEquals("Anna Nowak", user.get("mFullName").getAsString());
        assertEquals(2, user.get("mGender").getAsInt());
        assertEquals("600100200", user.get("mPhoneNo").getAsString());
        // Building the profile from this intent shows the intent can really be launched.
        assertTrue(start(next) instanceof UserProfileActivity);
    }

    @Test
    public void googleSignInOfCompleteUserOpensMainMenuThenSavesPassengerSettings() throws Exception {
        System.setProperty("stub.google.account", "300400;Ewa Kowalska;ewa.kowalska@example.com;1990;1;;");
        // Registered before the sign-in under the same email as the Google account. The app has to
        // reuse this id instead of creating a user, and because the profile is complete it opens
        // the main menu.
        int id = registerCompleteUser("ewa.kowalska@example.com");
        Activity login = launch();
        login.findViewById(R.id.google_login_button).performClick();
        Intent next = waitForStart(login);

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, App.getUserService().getAppUserId().intValue());
        Activity menu = start(next);
        assertTrue(Screen.texts(menu).contains("ewa.kowalska@example.com"));

        // the server keeps no passenger params for this user: saving them from the map sets them
        menu.findViewById(R.id.passengerPerspective_btn).performClick();
        // The first waitForStart(menu) takes the map's intent, and openSettings moves from the map
        // to its passenger settings.
        Activity settings = ParamsTest.openSettings(start(waitForStart(menu)));
        settings.findViewById(R.id.tbtnHaveLuggage).performClick();
        settings.findViewById(R.id.btnPassengerParamsSave).performClick();
        // Saving finishes the settings screen. Waiting for that lets the request reach the server
        // before its record is read.
        Screen.waitFor(settings::isFinishing);
        assertEquals("true", serverUser(id).getAsJsonObject("mPassengerParams").get("mWithLuggage").getAsString());
    }

    @Test
    public void googleSignInOfNewUserSendsItsBirthYear() throws Exception {
        System.setProperty("stub.google.account", "300500;Jan Nowy;jan.nowy@example.com;1985;0;;");
        Activity login = launch();
        login.findViewById(R.id.google_login_button).performClick();
        // The intent is dropped; only what the server stored matters here.
        waitForStart(login);

        JsonObject user = serverUser(App.getUserService().getAppUserId());
        assertEquals("300500", user.get("mGoogleId").getAsString());
        assertEquals(1985, user.get("mBirthYear").getAsInt());
    }

    /** A screen that pauses before a role is chosen sets no alarm and does not throw. */
    @Test
    public void newSocialUserWithoutRoleLeavesProfileAndAbout() throws Exception {
        System.setProperty("stub.facebook.account", "200600;Ola Nowa;ola.nowa@example.com;female");
        Activity login = launch();
        login.findViewById(R.id.fb_login_button).performClick();
        ActivityController<UserProfileActivity> profile =
                Robolectric.buildActivity(UserProfileActivity.class, waitForStart(login)).setup();
        Screen.idle();
        AppSteps.type(profile.get(), R.id.edtPhoneNo, "600300500");
        ProfileSteps.save(profile.get(), R.id.btnSavePersonal);
        ProfileSteps.confirmDialog(profile.get(), "Profil został zapisany.");
        profile.get().onBackPressed();
        profile.pause().stop().destroy();

        // Same account again. The user now exists with a phone number, so the intent started is
        // expected to be the main menu's.
        login = launch();
        login.findViewById(R.id.fb_login_button).performClick();
        ActivityController<MainMenuActivity> menu =
                Robolectric.buildActivity(MainMenuActivity.class, waitForStart(login)).setup();
        assertNull(App.getUserService().getAppUser().getRole());
        menu.get().findViewById(R.id.show_ue_info_btn).performClick();
        // Pauses the menu before the about screen starts and resumes it after that screen pauses,
        // which is the order in which the platform moves between two activities.
        menu.pause();
        ActivityController<UeInfoActivity> about =
                Robolectric.buildActivity(UeInfoActivity.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
        about.get().onBackPressed();
        about.pause();
        menu.resume();
        about.stop().destroy();
        menu.pause().stop().destroy();
        // No alarm may be scheduled while the user still has no role.
        assertNull(shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    // ------------------------------------------------------------------ helpers

    static Activity launch() throws Exception {
        // Recorded so that tearDown destroys it.
        Activity activity = Screen.launch();
        sActivities.add(activity);
        return activity;
    }

    static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the activity is on screen when it is returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        sActivities.add(activity);
        Screen.idle();
        return activity;
    }

    /** The next activity the given one starts, once it has; the given one is destroyed if it finished, as its host would. */
    static Intent waitForStart(final Activity activity) throws Exception {
        // peek does not consume the intent, so this only waits until some intent has been started.
        Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // remove returns true only while the activity is still listed, so it is destroyed once
        // here and tearDown does not destroy it again.
        if (activity.isFinishing() && sActivities.remove(activity)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        // Consumes the intent; a second call returns the next started intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers, signs in and completes a user as the app's own profile screens would. */
    static int registerCompleteUser(String name) throws Exception {
        int id = register(name, "secret", "600100200");
        // Sets full name, birth year and gender next to the phone given at registration, which is
        // what lets a later sign-in reach the main menu.
        updateUser(id, token(name, "secret", true), "{\"mFullName\":\"Pełne Imię\",\"mBirthYear\":1990,\"mGender\":2}");
        return id;
    }
}
