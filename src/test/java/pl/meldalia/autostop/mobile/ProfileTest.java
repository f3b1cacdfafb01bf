/*
 * Drives the profile screen under Robolectric against the replacement server. Each test registers
 * an account through the server's REST calls and signs in. It then opens the profile from the side
 * menu, edits fields or takes a photo with the inherited steps, and checks both the server's
 * stored user and the app's own copy. openProfile returns the controller rather than the activity,
 * so the photo test can pause, resume and reopen the screen.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal profile and its photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ProfileSteps {

    /**
     * The side-menu step answers the intent the map would start. Checking its target first makes a
     * wrong menu entry fail here rather than at a later view lookup. setup() runs the activity up
     * to resumed, and idle() lets posted work finish before callers read the fields.
     */
    private static ActivityController<UserProfileActivity> openProfile(Activity map) {
        Intent intent = sideMenu(map, "Profil");
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        Screen.idle();
        return profile;
    }

    @Test
    public void profileEditedFromTheSideMenuIsSavedOnTheServer() throws Exception {
        int id = register("ala", "secret", "600100200");
        Activity profile = openProfile(signIn("ala", "secret", R.id.sign_in_with_passenger_button)).get();
        // register sends the sign-in name as the full name too, so the screen starts showing that
        // name beside the phone number.
        assertTrue(Screen.texts(profile).containsAll(java.util.Arrays.asList("ala", "600100200")));

        // Save follows the difference from the loaded user, not the act of editing: typing the
        // name back to its first value disables it again.
        assertFalse(profile.findViewById(R.id.btnSavePersonal).isEnabled());
        type(profile, R.id.edtFullname, "Ala Nowak");
        assertTrue(profile.findViewById(R.id.btnSavePersonal).isEnabled());
        type(profile, R.id.edtFullname, "ala");
        assertFalse(profile.findViewById(R.id.btnSavePersonal).isEnabled());

        type(profile, R.id.edtFullname, "Ala Nowak");
        type(profile, R.id.edtEmail, "ala.nowak@example.com");
        type(profile, R.id.edtPhoneNo, "+48 600 100 999");
        type(profile, R.id.edtPassword, "nowe-haslo");
        type(profile, R.id.edtConfirmPassword, "nowe-haslo");
        ((RadioButton) profile.findViewById(R.id.radioFemale)).performClick();
        save(profile, R.id.btnSavePersonal);
        confirmDialog(profile, "Profil został zapisany.");

        JsonObject user = serverUser(id);
        assertEquals("Ala Nowak", user.get("mFullName").getAsString());
        assertEquals("ala.nowak@example.com", user.get("mEmail").getAsString());
        assertEquals("+48 600 100 999", user.get("mPhoneNo").getAsString());
        // Picking the female radio button is stored by the server as gender 2.
        assertEquals(2, user.get("mGender").getAsInt());
        // The new password is proved by a forced sign-in straight to the server, which answers
        // mSuccess true only for the saved password.
        assertTrue(login("ala", "nowe-haslo", true).get("mSuccess").getAsBoolean());
        // After a successful save the saved values become the loaded state, so nothing differs and
        // Save is off again.
        assertFalse(profile.findViewById(R.id.btnSavePersonal).isEnabled());
    }

    /** Each check stops the save with its message on its field; only the first failing one is shown. */
    @Test
    public void profileFieldChecksShowTheirMessages() throws Exception {
        int id = register("ola", "secret", "600100200");
        Activity profile = openProfile(signIn("ola", "secret", R.id.sign_in_with_passenger_button)).get();
        type(profile, R.id.edtPhoneNo, "600100201");

        type(profile, R.id.edtFullname, "");
        assertTrue(profile.findViewById(R.id.btnSavePersonal).isEnabled());
        save(profile, R.id.btnSavePersonal);
        // An empty name is caught before the length rule; the next case, two characters, falls
        // under the minimum of 3.
        assertEquals("Podaj imię i nazwisko", error(profile, R.id.edtFullname).toString());

        type(profile, R.id.edtFullname, "Ol");
        save(profile, R.id.btnSavePersonal);
        assertEquals("Imię i nazwisko musi mieć co najmniej 3 znaki", error(profile, R.id.edtFullname).toString());

        type(profile, R.id.edtFullname, "Ola Kowalska");
        type(profile, R.id.edtPassword, "abcd");
        type(profile, R.id.edtConfirmPassword, "abce");
        save(profile, R.id.btnSavePersonal);
        assertEquals("Hasła nie są zgodne", error(profile, R.id.edtConfirmPassword).toString());
        // The email is still empty and no error appears on it, so the mismatch on the confirmation
        // field is the only one shown.
        assertNull(error(profile, R.id.edtEmail));

        type(profile, R.id.edtConfirmPassword, "abcd");
        type(profile, R.id.edtEmail, "ola@");
        save(profile, R.id.btnSavePersonal);
        assertEquals("Nieprawidłowy adres e-mail", error(profile, R.id.edtEmail).toString());

        type(profile, R.id.edtEmail, "ola@example.com");
        // Five digits, below the minimum of nine.
        type(profile, R.id.edtPhoneNo, "60010");
        save(profile, R.id.btnSavePersonal);
        assertEquals("Numer telefonu musi mieć co najmniej 9 cyfr", error(profile, R.id.edtPhoneNo).toString());

        // Nine characters but only six digits; the expected message is the format error, not the
        // length error.
        type(profile, R.id.edtPhoneNo, "600100abc");
        save(profile, R.id.btnSavePersonal);
        assertEquals("Nieprawidłowy numer telefonu", error(profile, R.id.edtPhoneNo).toString());

        Screen.idle();
        // None of the refused saves reached the server: the name and phone are the registered ones
        // and no email key exists at all.
        JsonObject user = serverUser(id);
        assertEquals("ola", user.get("mFullName").getAsString());
        assertEquals("600100200", user.get("mPhoneNo").getAsString());
        assertFalse(user.has("mEmail"));
    }

    /** A save the server refuses (the user signed in elsewhere since) shows the error and rolls the user back. */
    @Test
    public void refusedSaveShowsTheErrorAndRollsBack() throws Exception {
        int id = register("iza", "secret", "600100200");
        Activity profile = openProfile(signIn("iza", "secret", R.id.sign_in_with_passenger_button)).get();
        // A forced sign-in, as from another device, leaves the app holding a token the server has
        // taken back, so the app's next update is refused.
        login("iza", "secret", true);

        type(profile, R.id.edtFullname, "Iza Wrona");
        type(profile, R.id.edtEmail, "iza@example.com");
        save(profile, R.id.btnSavePersonal);
        confirmDialog(profile, "Nie udało się zapisać profilu. Spróbuj ponownie.");
        // The app's copy of the user is rolled back to the registered name, matching the server.
        assertEquals("iza", App.getUserService().getAppUser().getFullName());
        assertEquals("iza", serverUser(id).get("mFullName").getAsString());
        // Save stays enabled so the edits still in the fields can be sent again.
        assertTrue(profile.findViewById(R.id.btnSavePersonal).isEnabled());
    }

    /** The photo is rotated by its EXIF tag, cropped square, made small, uploaded, then shown from the server. */
    @Test
    public void profilePhotoIsCroppedUploadedAndShownFromTheServer() throws Exception {
        int id = register("ewa", "secret", "600100200");
        Activity map = signIn("ewa", "secret", R.id.sign_in_with_passenger_button);
        ActivityController<UserProfileActivity> profile = openProfile(map);
        // the camera answers OK but leaves the file empty: nothing to crop or save
        takePhoto(profile, R.id.profileUserPhoto, null, 0);
        // No photo was accepted, so nothing differs and Save stays off.
        assertFalse(profile.get().findViewById(R.id.btnSavePersonal).isEnabled());
        // The email edit is saved together with the photo; both are checked on the server below.
        type(profile.get(), R.id.edtEmail, "ewa@example.com");

        // 1600x1200, left red, right blue, taken turned: rotated a quarter clockwise red is on top
        takePhoto(profile, R.id.profileUserPhoto, picture(1600, 1200, Color.RED, Color.BLUE), ExifInterface.ORIENTATION_ROTATE_90);
        assertTrue(profile.get().findViewById(R.id.btnSavePersonal).isEnabled());
        save(profile.get(), R.id.btnSavePersonal);
        confirmDialog(profile.get(), "Profil został zapisany.");

        // The upload is stored under the user's id.
        Bitmap uploaded = serverImage("/images/profile/" + id + ".jpg");
        // Worked through: 1600x1200 turned a quarter is 1200x1600, cropped square to 1200x1200,
        // then scaled so the longer side is 400. Rounding may leave the sides one pixel apart.
        assertEquals(400, Math.max(uploaded.getWidth(), uploaded.getHeight()));
        assertTrue(Math.abs(uploaded.getWidth() - uploaded.getHeight()) <= 1);
        // The point at 10% height must be red and the one at 90% blue, since the quarter turn
        // brings the left half to the top.
        assertEquals("RB", "" + colourAt(uploaded, 0.5f, 0.1f) + colourAt(uploaded, 0.5f, 0.9f));
        assertEquals(1, serverUser(id).get("mUserPhotoVersion").getAsInt());
        assertEquals("ewa@example.com", serverUser(id).get("mEmail").getAsString());
        // The app's copy carries the new photo version too, so the server and the app agree.
        assertEquals(Integer.valueOf(1), App.getUserService().getAppUser().getUserPhotoVersion());

        // Leaving and reopening makes the view load the photo anew, which assertShown then waits
        // for.
        profile.get().onBackPressed();
        profile = openProfile(map);
        assertShown(profile.get(), 0.5f, 0.1f, 'R', 0.5f, 0.9f, 'B');

        // a second photo, upright and green on the left: version 2, shown instead of the first
        takePhoto(profile, R.id.profileUserPhoto, picture(800, 800, Color.GREEN, Color.BLUE), ExifInterface.ORIENTATION_NORMAL);
        save(profile.get(), R.id.btnSavePersonal);
        confirmDialog(profile.get(), "Profil został zapisany.");
        assertEquals(2, serverUser(id).get("mUserPhotoVersion").getAsInt());
        assertEquals(Integer.valueOf(2), App.getUserService().getAppUser().getUserPhotoVersion());
        profile.get().onBackPressed();
        profile = openProfile(map);
        // The second photo is upright, so the colours are checked across the width: green at 10%
        // and blue at 90%.
        assertShown(profile.get(), 0.1f, 0.5f, 'G', 0.9f, 0.5f, 'B');

        // a third photo, but the screen pauses and resumes before Save: the photo is dropped and
        // Save finds nothing changed
        takePhoto(profile, R.id.profileUserPhoto, picture(800, 800, Color.RED, Color.GREEN), ExifInterface.ORIENTATION_NORMAL);
        profile.pause().resume();
        save(profile.get(), R.id.btnSavePersonal);
        // The pause and resume dropped the pending photo, so Save sends nothing. It stays enabled
        // and the version is still 2.
        confirmDialog(profile.get(), "Nic nie zostało zmienione.");
        assertTrue(profile.get().findViewById(R.id.btnSavePersonal).isEnabled());
        assertEquals(2, serverUser(id).get("mUserPhotoVersion").getAsInt());
    }

    /** Waits until the profile's photo view shows a picture with the two colours at the two points. */
    private static void assertShown(final Activity profile, float x1, float y1, char c1, float x2, float y2, char c2) throws Exception {
        // Polled through waitFor because the picture arrives later. Any drawable that is not a
        // BitmapDrawable, such as an empty view, keeps the wait going.
        Screen.waitFor(() -> {
            Drawable shown = ((ImageView) profile.findViewById(R.id.profileUserPhoto)).getDrawable();
            return shown instanceof BitmapDrawable && colourAt(((BitmapDrawable) shown).getBitmap(), x1, y1) == c1
                    && colourAt(((BitmapDrawable) shown).getBitmap(), x2, y2) == c2;
        });
    }

    /** After a social sign-in with a profile short of data, Back only reminds until a save. */
    @Test
    public void lockedProfileKeepsBackUntilSaved() throws Exception {
        // The stubbed social sign-in reads its account from this property; its first field comes
        // back later as the server's mFacebookId. The account has no phone number, which is what
        // locks the profile.
        System.setProperty("stub.facebook.account", "555000111;Iga Lis;iga.lis@example.com;female");
        try {
            final Activity login = Screen.launch();
            login.findViewById(R.id.fb_login_button).performClick();
            // The sign-in answers on other threads, so the test waits for a started activity. It
            // is the profile, not the map.
            Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
            Activity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
            Screen.idle();

            profile.onBackPressed();
            // Back is held: the activity does not finish and a dialog reports the incomplete
            // profile instead.
            assertFalse(profile.isFinishing());
            confirmDialog(profile, "Niepełny profil");

            type(profile, R.id.edtPhoneNo, "600300400");
            save(profile, R.id.btnSavePersonal);
            confirmDialog(profile, "Profil został zapisany.");
            // The account was made by the social sign-in, so its id is taken from the app's user
            // rather than from register.
            int id = App.getUserService().getAppUser().getId();
            assertEquals("600300400", serverUser(id).get("mPhoneNo").getAsString());
            assertEquals("555000111", serverUser(id).get("mFacebookId").getAsString());

            profile.onBackPressed();
            // Once the phone is saved, Back finishes the screen.
            assertTrue(profile.isFinishing());
        } finally {
            // Cleared in finally so later tests in the same JVM never see the stub account, even
            // if this one fails.
            System.clearProperty("stub.facebook.account");
        }
    }
}
