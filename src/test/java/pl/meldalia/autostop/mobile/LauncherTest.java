/*
 * Checks that the launcher opens the login screen with its passenger sign-in button and password
 * field.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTest {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        Activity activity = Screen.launch();
        // The exact class is compared, so a subclass of the login screen would fail.
        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.sign_in_with_passenger_button));
        assertNotNull(activity.findViewById(R.id.password));
    }
}
