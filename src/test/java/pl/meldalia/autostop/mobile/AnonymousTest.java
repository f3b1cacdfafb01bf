/*
 * Drives the app as an anonymous passenger. anonymousOnTheMap launches the login screen, taps the
 * anonymous sign-in button and builds the map activity that screen starts. phonePrompt then picks
 * the phone-number dialog, by its title, from the dialogs shown so far. One test checks the
 * prompt's validation toasts and that a valid number reaches the server's user 1. The other
 * refuses the prompt and checks that the map finishes without starting another activity.
 */
package pl.meldalia.autostop.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anonymous passenger: sign-in without an account, then the phone number the map asks for. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousTest extends FreshProcess {

    @Test
    public void anonymousPassengerGivesHisPhoneNumber() throws Exception {
        MapActivity map = anonymousOnTheMap();
        // Signing in anonymously already gives the app user role 1, before the prompt is answered.
        assertTrue(App.getUserService().isAppUserAnonymous());
        assertEquals(Integer.valueOf(1), App.getUserService().getAppUser().getRole());
        final AlertDialog prompt = phonePrompt();
        // With a null text, find returns the first EditText met in a depth-first walk of the
        // dialog's decor view.
        EditText phone = find(prompt.getWindow().getDecorView(), EditText.class, null);
        Button save = prompt.getButton(DialogInterface.BUTTON_POSITIVE);

        // An empty number and a five-digit one each raise their own toast and leave the prompt
        // open, so the positive button validates before it dismisses.
        phone.setText("");
        save.performClick();
        assertEquals(map.getString(R.string.msg_error_empty_phoneno), ShadowToast.getTextOfLatestToast());
        phone.setText("60070");
        save.performClick();
        assertEquals(map.getString(R.string.msg_error_least_n_letter_phoneno), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());

        phone.setText("600700800");
        save.performClick();
        // Nine digits pass. The dialog closes through posted work, so the test polls before it
        // reads the server's copy of the user.
        Screen.waitFor(() -> !prompt.isShowing());
        assertEquals("600700800", serverUser(1).get("mPhoneNo").getAsString());
    }

    @Test
    public void refusingThePhonePromptExits() throws Exception {
        final MapActivity map = anonymousOnTheMap();
        phonePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // waitFor polls until isFinishing turns true; the negative button ends the map activity
        // rather than only closing the dialog.
        Screen.waitFor(map::isFinishing);
        // an anonymous user's data is not kept
        assertNull(App.getUserService().getAppUser().getName());
        // A null next activity shows that refusing exits without leading to another screen.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    static MapActivity anonymousOnTheMap() throws Exception {
        // Each call launches a new login screen; next waits until that screen starts an activity
        // and then creates it from the started intent.
        android.app.Activity login = Screen.launch();
        login.findViewById(R.id.sign_in_with_anonymous_passenger_button).performClick();
        return next(login);
    }

    static AlertDialog phonePrompt() {
        String title = App.getAppContext().getString(R.string.phone_no_prompt_dialog_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The dialog is matched by title rather than taken as the latest, since other dialogs
            // may have been shown after it. Only a showing AlertDialog counts, and the first match
            // in shown order wins.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        // Fails the test at once when the prompt never appeared or was already dismissed.
        throw new AssertionError("no phone prompt");
    }
}
