/*
 * Starts every activity that the package manager lists for the app package, one after another,
 * with Robolectric's setup. The test fails on the first activity that throws.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldalia.autostop.mobile.profile.CropperImageActivity;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

/** Every activity of the manifest comes up with its resources and views. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends ServerTest {

    @Test
    public void everyActivityOfTheManifestCanBeCreated() throws Exception {
        // Gives the app user a role and an id before any screen starts, so screens that read the
        // signed-in user find one.
        App.getUserService().getAppUser().setRole(1);
        App.getUserService().getAppUser().setId(1);
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                "pl.meldalia.autostop.mobile", PackageManager.GET_ACTIVITIES).activities) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // as the profile screen starts it
            intent.putExtra(CropperImageActivity.KEY_TYPE_INFO, UserProfileActivity.ProfileImageType.PERSON);
            Robolectric.buildActivity(type, intent).setup();
            // Queued work runs right after each activity comes up, so a failure shows while that
            // activity is the one under test.
            Screen.idle();
        }
    }
}
