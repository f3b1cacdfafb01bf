/*
 * Checks that the About screen (UeInfoActivity) shows the version label, reached two ways: from
 * the map's side menu after a passenger sign-in, and from the main menu after a Facebook sign-in.
 * Both tests end in assertAboutShowsTheVersion. It first checks that the started intent targets
 * UeInfoActivity, then builds that activity from the same intent and looks for the label among its
 * texts.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen, from the map's side menu and from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends ProfileSteps {

    /**
     * The label is "ver. 1." followed by the svn.revision property, so a revision of 123 gives
     * "ver. 1.123".
     */
    private static String versionLabel() throws Exception {
        return "ver. 1." + properties().getProperty("svn.revision");
    }

    private static void assertAboutShowsTheVersion(Intent intent) throws Exception {
        assertEquals(UeInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the screen the same extras it would get in the
        // app.
        Activity about = Robolectric.buildActivity(UeInfoActivity.class, intent).setup().get();
        assertTrue(Screen.texts(about).contains(versionLabel()));
    }

    @Test
    public void aboutFromTheSideMenuShowsTheVersion() throws Exception {
        register("piotr", "secret", "600100200");
        Activity map = signIn("piotr", "secret", R.id.sign_in_with_passenger_button);
        assertAboutShowsTheVersion(sideMenu(map, "O aplikacji"));
    }

    /** A social sign-in whose account has a full profile opens the main menu; its About button. */
    @Test
    public void aboutFromTheMainMenuShowsTheVersion() throws Exception {
        // The user is created over REST first, with the same email as the stubbed Facebook
        // account, so the social sign-in finds a full profile and opens the main menu.
        http("POST", "/rest/users", "{\"mName\":\"kasia@example.com\",\"mFullName\":\"Kasia Nowak\",\"mPassword\":\"secret\","
                + "\"mPhoneNo\":\"600100200\",\"mBirthYear\":1990,\"mGender\":2}");
        System.setProperty("stub.facebook.account", "555000222;Kasia Nowak;kasia@example.com;female");
        try {
            final Activity login = Screen.launch();
            login.findViewById(R.id.fb_login_button).performClick();
            // The Facebook sign-in finishes asynchronously, so the test waits until an activity
            // start has been recorded before reading it.
            Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
            Activity menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
            menu.findViewById(R.id.show_ue_info_btn).performClick();
            assertAboutShowsTheVersion(shadowOf(menu).getNextStartedActivity());
        } finally {
            // Cleared in finally so later tests do not see the stubbed account, even when an
            // assertion fails.
            System.clearProperty("stub.facebook.account");
        }
    }
}
