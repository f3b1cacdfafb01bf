/*
 * Tests the vehicle page of the profile screen. A driver signs in, opens the profile from the side
 * menu's "Profil" item and switches the pager to the vehicle page. The test then fills the fields
 * and photo, saves, and reads back the server's user record and the uploaded image. A second test
 * checks that the year error comes before the registration error, and that the server gets no
 * vehicle until both checks pass.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The vehicle, the profile screen's second page, and its photo. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest extends ProfileSteps {

    /** The side menu's profile item, then the second page. */
    private static ActivityController<UserProfileActivity> openVehicle(Activity map) {
        // sideMenu returns the intent that the "Profil" item starts, and the profile is built from
        // it.
        Intent intent = sideMenu(map, "Profil");
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        ((ViewPager) profile.get().findViewById(R.id.mPager)).setCurrentItem(UserProfileActivity.VEHICLE_VIEWPOS);
        // Lets the pager settle so the vehicle page's views exist before they are looked up.
        Screen.idle();
        return profile;
    }

    @Test
    public void vehicleIsSavedOnTheServerWithItsPhoto() throws Exception {
        int id = register("jan", "secret", "600100200");
        Activity map = signIn("jan", "secret", R.id.sign_in_with_driver_button);
        ActivityController<UserProfileActivity> profile = openVehicle(map);
        Activity vehicle = profile.get();
        // An empty vehicle page starts with Save disabled; the check is repeated after the fields
        // and photo are filled.
        assertFalse(vehicle.findViewById(R.id.btnSaveCar).isEnabled());
        type(vehicle, R.id.edtMakeVehicle, "Skoda");
        type(vehicle, R.id.edtModelVehicle, "Octavia");
        type(vehicle, R.id.edtColorVehicle, "czarny");
        type(vehicle, R.id.edtYearVehicle, "2012");
        type(vehicle, R.id.edtRegistratioNo, "KR 12345");
        // 1600x1200 upright, left red, right blue: made 1024 wide, cropped 10:6, then 600 wide
        takePhoto(profile, R.id.profileVehiclePhoto, picture(1600, 1200, Color.RED, Color.BLUE), ExifInterface.ORIENTATION_NORMAL);
        assertTrue(vehicle.findViewById(R.id.btnSaveCar).isEnabled());
        save(vehicle, R.id.btnSaveCar);
        confirmDialog(vehicle, "Profil został zapisany.");

        JsonObject user = serverUser(id);
        JsonObject car = user.getAsJsonObject("mVehicle");
        assertEquals("Skoda", car.get("mMake").getAsString());
        assertEquals("Octavia", car.get("mModel").getAsString());
        assertEquals("czarny", car.get("mColor").getAsString());
        assertEquals(2012, car.get("mYear").getAsInt());
        assertEquals("KR 12345", car.get("mRegistrationNo").getAsString());
        // The first photo upload sets the photo version to 1.
        assertEquals(1, user.get("mVehiclePhotoVersion").getAsInt());
        Bitmap uploaded = serverImage("/images/car/" + id + ".jpg");
        assertEquals(600, uploaded.getWidth());
        // Traced: 1600x1200 scaled to 1024x768, cropped to 10:6 gives 1024x614, then scaled to 600
        // wide gives about 360 high. Rounding explains the tolerance of 2.
        assertEquals(360, uploaded.getHeight(), 2);
        // Samples at 10% and 90% of the width at mid height. "RB" shows the image was neither
        // mirrored nor rotated.
        assertEquals("RB", "" + colourAt(uploaded, 0.1f, 0.5f) + colourAt(uploaded, 0.9f, 0.5f));

        vehicle.onBackPressed();
        // Reopened from the same map, so the page must load its data and photo again.
        final Activity reopened = openVehicle(map).get();
        // The photo is polled until it shows with the same left and right colours as the one
        // uploaded.
        Screen.waitFor(() -> {
            Drawable shown = ((ImageView) reopened.findViewById(R.id.profileVehiclePhoto)).getDrawable();
            return shown instanceof BitmapDrawable && colourAt(((BitmapDrawable) shown).getBitmap(), 0.1f, 0.5f) == 'R'
                    && colourAt(((BitmapDrawable) shown).getBitmap(), 0.9f, 0.5f) == 'B';
        });
        assertTrue(Screen.texts(reopened).containsAll(java.util.Arrays.asList("Skoda", "Octavia", "2012", "KR 12345")));
    }

    /** A year out of 1900..now is refused first; then a registration number under 6 characters. */
    @Test
    public void vehicleYearAndRegistrationChecks() throws Exception {
        int id = register("adam", "secret", "600100200");
        Activity vehicle = openVehicle(signIn("adam", "secret", R.id.sign_in_with_driver_button)).get();
        // Read from the device calendar so the expected message matches the current year.
        int now = Calendar.getInstance().get(Calendar.YEAR);
        String yearError = "Podaj rok od 1900 do " + now;

        type(vehicle, R.id.edtYearVehicle, "1899");
        type(vehicle, R.id.edtRegistratioNo, "KR1");
        save(vehicle, R.id.btnSaveCar);
        // With both fields invalid only the year error appears, so the year is checked first and
        // stops the save.
        assertEquals(yearError, error(vehicle, R.id.edtYearVehicle).toString());
        assertNull(error(vehicle, R.id.edtRegistratioNo));

        // One past the current year is refused, which tests the upper bound.
        type(vehicle, R.id.edtYearVehicle, String.valueOf(now + 1));
        save(vehicle, R.id.btnSaveCar);
        assertEquals(yearError, error(vehicle, R.id.edtYearVehicle).toString());

        // 1900 is accepted as the lower bound, so only the 5-character registration "KR123" is
        // refused.
        type(vehicle, R.id.edtYearVehicle, "1900");
        type(vehicle, R.id.edtRegistratioNo, "KR123");
        save(vehicle, R.id.btnSaveCar);
        assertEquals("Numer rejestracyjny musi mieć co najmniej 6 znaków", error(vehicle, R.id.edtRegistratioNo).toString());
        // None of the failed saves stored a vehicle.
        assertFalse(serverUser(id).has("mVehicle"));

        // Exactly 6 characters, the shortest registration that is accepted.
        type(vehicle, R.id.edtRegistratioNo, "KR1234");
        save(vehicle, R.id.btnSaveCar);
        confirmDialog(vehicle, "Profil został zapisany.");
        JsonObject car = serverUser(id).getAsJsonObject("mVehicle");
        assertEquals(1900, car.get("mYear").getAsInt());
        assertEquals("KR1234", car.get("mRegistrationNo").getAsString());
    }
}
