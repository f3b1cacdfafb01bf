/*
 * Tests of the main menu reached by social sign-in of a user already complete on the server. setUp
 * resets the server, sets the stub account in a system property and registers that user, keeping
 * its id, and tearDown destroys the activities that were started. signIn launches the login
 * screen, clicks the social button and checks that the next activity is the menu, and the tests
 * then start that intent and follow clicks. One test checks that the chosen role reaches the
 * server and that skipping the menu depends on the remember box; the other checks profile, about,
 * help and logout.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.meldalia.autostop.mobile.help.HelpActivity;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldalia.autostop.mobile.SocialSignInTest.launch;
import static pl.meldalia.autostop.mobile.SocialSignInTest.start;
import static pl.meldalia.autostop.mobile.SocialSignInTest.waitForStart;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends ServerTest {

    /**
     * The server id of the complete user, used to read back the role that the menu saves.
     */
    private int mId;

    @Before
    public void setUp() throws Exception {
        sServer.reset();
        // Set before registration; later sign-ins use this account until the property is changed
        // again.
        System.setProperty("stub.facebook.account", "500600;Olga Lis;olga.lis@example.com;female");
        mId = SocialSignInTest.registerCompleteUser("olga.lis@example.com");
    }

    @After
    public void tearDown() {
        SocialSignInTest.destroyActivities();
    }

    /** Facebook sign-in of the complete user: the main menu, or what it opens at once. */
    private static Intent signIn() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.fb_login_button).performClick();
        Intent next = waitForStart(login);
        // The complete user always lands on the menu's intent first; any further activity is
        // started by the menu itself.
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void assertRoleOnServer(final int role) throws Exception {
        // The has check makes a user without a role keep the wait going instead of failing.
        Screen.waitFor(() -> serverUser(mId).has("mRole") && serverUser(mId).get("mRole").getAsInt() == role);
    }

    /** Lays the list out again, as its window would after a change. */
    private static void layOut(View list) {
        // An exact 480 by 4000 size lays out enough rows that the opened groups' children exist as
        // views for Screen.texts to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void chosenRoleIsSavedAndOpensTheMapAndIsRememberedOnlyWhenAsked() throws Exception {
        Activity menu = start(signIn());
        menu.findViewById(R.id.passengerPerspective_btn).performClick();
        Intent next = waitForStart(menu);
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // The passenger button saves role 1 on the server, and the app user holds the same role.
        assertRoleOnServer(1);
        assertTrue(start(next) instanceof MapActivity);
        assertEquals(Integer.valueOf(1), App.getUserService().getAppUser().getRole());

        // not remembered: the menu stays; now driver, remembered
        menu = start(signIn());
        // With the box unchecked, the menu starts nothing on its own.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertFalse(((CheckBox) menu.findViewById(R.id.cbRememberRole)).isChecked());
        ((CheckBox) menu.findViewById(R.id.cbRememberRole)).performClick();
        menu.findViewById(R.id.driverPerspective_btn).performClick();
        assertEquals(MapActivity.class.getName(), waitForStart(menu).getComponent().getClassName());
        assertRoleOnServer(2);

        // remembered: each later sign-in goes past the menu to the map
        for (int i = 0; i < 2; i++) {
            menu = start(signIn());
            next = shadowOf(menu).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void menuOpensProfileAboutHelpAndLogsOut() throws Exception {
        Activity menu = start(signIn());

        menu.findViewById(R.id.showUserProfile_btn).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertTrue(start(next) instanceof UserProfileActivity);

        menu.findViewById(R.id.show_ue_info_btn).performClick();
        Activity about = start(shadowOf(menu).getNextStartedActivity());
        assertTrue(about instanceof UeInfoActivity);
        assertTrue(Screen.texts(about).contains("ver. 1.0"));

        menu.findViewById(R.id.help_btn).performClick();
        Activity help = start(shadowOf(menu).getNextStartedActivity());
        assertTrue(help instanceof HelpActivity);
        ExpandableListView list = (ExpandableListView) help.findViewById(android.R.id.list);
        // The help list has 15 categories.
        assertEquals(15, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(1);
        // Expanding a group adds no child views until the list is laid out again.
        layOut(list);
        List<String> texts = Screen.texts(help);
        assertTrue(texts.contains("Testowa kategoria pomocy nr 0"));
        assertTrue(texts.contains("Testowa kategoria pomocy nr 14"));
        // Topics are numbered on across categories, so if category 0 has 3 topics, category 1's
        // first topic is number 3.
        int firstTopic = list.getExpandableListAdapter().getChildrenCount(0);
        assertTrue(texts.contains("Testowy temat pomocy nr " + firstTopic));
        // one group open at a time; a topic click shows its content, a second click hides it
        list.expandGroup(2);
        assertFalse(list.isGroupExpanded(1));
        // Flat position of topic 0 of category 2; its number is the topic count of categories 0
        // and 1 together.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        int topic = firstTopic + list.getExpandableListAdapter().getChildrenCount(1);
        for (boolean shown : new boolean[] {true, false}) {
            layOut(list);
            // getChildAt takes an index among visible rows, so the first visible position is
            // subtracted.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
            layOut(list);
            boolean found = false;
            for (String text : Screen.texts(help)) {
                // The trailing space keeps topic 1 from matching topic 10's content.
                found |= text.startsWith("Testowa treść tematu pomocy nr " + topic + " ");
            }
            // The first click must show the content and the second must hide it.
            assertEquals(shown, found);
        }

        menu.findViewById(R.id.logout_btn).performClick();
        next = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout closes the social session and clears both the login method and remembered
        // credentials.
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals("login_method_none", App.getUserPrefs().getLoginMethod());
        assertFalse(App.getUserPrefs().areCredentialsRememberedAfterLogin());
        Activity login = start(next);
        assertTrue(login.findViewById(R.id.sign_in_with_passenger_button).isShown());

        // another, new account signs in: its own id is fetched, not the stored one
        System.setProperty("stub.facebook.account", "700800;Piotr Nowy;piotr.nowy@example.com;male");
        // A new account on the same button is sent to the profile screen, not the menu.
        login.findViewById(R.id.fb_login_button).performClick();
        next = waitForStart(login);
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        // The server user under the app's current id must carry the new account's id.
        assertEquals("700800", serverUser(App.getUserService().getAppUserId()).get("mFacebookId").getAsString());
    }
}
