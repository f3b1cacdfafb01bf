/*
 * Registers accounts through the sign-up screen and checks the result on the server and on screen.
 * The first test goes from the login screen's sign-up button to a confirmed registration and back
 * to login. The second runs a table of local field checks, then the server's taken-name error,
 * then a connection failure with the server stopped. fill clears every field's error before
 * typing, so each assertion sees only what that click set.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering an account from the login screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends FreshProcess {

    @Test
    public void registerThenBackToLogin() throws Exception {
        Activity login = Screen.launch();
        find(login.getWindow().getDecorView(), Button.class, login.getString(R.string.action_sign_up)).performClick();
        // next reads the activity that login started, here the register screen.
        final RegisterActivity register = next(login);
        fill(register, "anna", "secret", "secret", "600100200");
        register.findViewById(R.id.sign_up_button).performClick();
        // The server answers on another thread, so the success dialog is waited for.
        Screen.waitFor(() -> Screen.texts(register).contains(register.getString(R.string.registration_success_title)));
        // Confirming the dialog finishes the register screen and starts login again.
        App.getDialogManager().getDialogWithId("DIALOG_ID_REGISTRATION_SUCCESS").getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(register.isFinishing());
        assertTrue(next(register) instanceof LoginActivity);
        // Id 1 holds because this is the first account the server keeps in this test.
        assertEquals("anna", serverUser(1).get("mName").getAsString());
        assertEquals("600100200", serverUser(1).get("mPhoneNo").getAsString());
    }

    @Test
    public void fieldChecksAndTheServersFieldErrors() throws Exception {
        // The name is taken on the server first so the last case meets a taken name.
        register("anna", "secret", "600100200");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText name = (EditText) register.findViewById(R.id.username);
        EditText password = (EditText) register.findViewById(R.id.password);
        EditText repeat = (EditText) register.findViewById(R.id.repeat_password);
        EditText phone = (EditText) register.findViewById(R.id.phone_no);
        // Each row is name, password, repeat, phone, the field that must carry the error, and its
        // message. Every row breaks one rule and keeps the others valid, for example eight phone
        // digits or a two-letter password.
        Object[][] cases = {
                { "", "secret", "secret", "600100200", name, R.string.msg_error_empty_name },
                { "an", "secret", "secret", "600100200", name, R.string.msg_error_least_n_letters_name },
                { "olek", "", "secret", "600100200", password, R.string.msg_error_empty_password },
                { "olek", "secret", "", "600100200", repeat, R.string.msg_error_empty_repassword },
                { "olek", "secret", "secrets", "600100200", repeat, R.string.msg_error_not_match_password },
                { "olek", "se", "se", "600100200", password, R.string.msg_error_least_n_letter_password },
                { "olek", "secret", "secret", "", phone, R.string.msg_error_empty_phoneno },
                { "olek", "secret", "secret", "60010020", phone, R.string.msg_error_least_n_letter_phoneno },
        };
        for (Object[] c : cases) {
            fill(register, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            register.findViewById(R.id.sign_up_button).performClick();
            Screen.idle();
            assertEquals(register.getString((Integer) c[5]), ((EditText) c[4]).getError().toString());
            // No progress dialog: these checks fail before any server call.
            assertFalse(App.getDialogManager().getDialogWithId("DIALOG_ID_REGISTRATION_IN_PROGRESS") != null);
        }
        // the name is taken: the server's message on the name field
        fill(register, "anna", "secret", "secret", "600100200");
        register.findViewById(R.id.sign_up_button).performClick();
        // The taken name is only known to the server, so its message is awaited on the name field.
        Screen.waitFor(() -> name.getError() != null);
        assertEquals("User name already taken", name.getError().toString());
        assertNull(shadowOf(register).getNextStartedActivity());

        // no server: the connection error dialog
        SignInTest.withoutServer(() -> {
            fill(register, "olek", "secret", "secret", "600100200");
            register.findViewById(R.id.sign_up_button).performClick();
            Screen.waitFor(() -> Screen.texts(register).contains(register.getString(R.string.registration_internet_error_dlg_title)));
            return null;
        });
    }

    /**
     * Errors are cleared before typing. Otherwise the name error left by an earlier case would
     * make the wait at the taken-name step pass at once.
     */
    private static void fill(Activity register, String name, String password, String repeat, String phone) {
        for (int id : new int[] { R.id.username, R.id.password, R.id.repeat_password, R.id.phone_no }) {
            ((EditText) register.findViewById(id)).setError(null);
        }
        ((EditText) register.findViewById(R.id.username)).setText(name);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((EditText) register.findViewById(R.id.repeat_password)).setText(repeat);
        ((EditText) register.findViewById(R.id.phone_no)).setText(phone);
    }
}
