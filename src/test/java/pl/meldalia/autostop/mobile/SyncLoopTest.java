package pl.meldalia.autostop.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.time.Duration;

import pl.meldalia.autostop.mobile.actionbar.ActionBarManager;
import replacement.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldalia.autostop.mobile.MapTest.fix;
import static pl.meldalia.autostop.mobile.MapTest.locationSwitch;
import static pl.meldalia.autostop.mobile.MapTest.marker;
import static pl.meldalia.autostop.mobile.MapTest.otherUser;
import static pl.meldalia.autostop.mobile.MapTest.waitFor;

/** The sync loop: users and offers polled, the action bar indicator, the ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class SyncLoopTest extends FreshProcess {


    @Test
    public void usersAndOffersArePolledAndTheNotificationBringsTheMapBack() throws Exception {
        int driver = otherUser("driverc", 2, 52.2400, 21.0100, "{}");
        register("pass5", "secret5", "600100600");
        locationSwitch(true);
        MapActivity map = signIn("pass5", "secret5", R.id.sign_in_with_passenger_button);
        fix(52.2297, 21.0122, 10);
        waitFor(() -> marker(driver) != null);

        // 60 s of the clock: users every 10 s, offers every 5 s (local.properties)
        int users = requests("/rest/users?");
        int offers = requests("/rest/offers?");
        MapTest.pass(60000);
        int usersPolled = requests("/rest/users?") - users;
        int offersPolled = requests("/rest/offers?") - offers;
        assertTrue("users polled " + usersPolled, usersPolled >= 5 && usersPolled <= 7);
        assertTrue("offers polled " + offersPolled, offersPolled >= 11 && offersPolled <= 13);
        assertEquals(ActionBarManager.LOGO_ICON_STATE_GREEN, App.getActionBarManager().getLogoIconState());

        // the server cannot be reached: the indicator turns to an error colour, and back when it answers
        int port = new URL(properties().getProperty("rest.server.base.url")).getPort();
        sServer.stop();
        waitFor(() -> App.getActionBarManager().getLogoIconState() == ActionBarManager.LOGO_ICON_STATE_ORANGE
                || App.getActionBarManager().getLogoIconState() == ActionBarManager.LOGO_ICON_STATE_YELLOW);
        sServer = RestServer.start(port);
        waitFor(() -> App.getActionBarManager().getLogoIconState() == ActionBarManager.LOGO_ICON_STATE_GREEN);

        // the ongoing notification brings the map back
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1638);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(map.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals(map.getString(R.string.touch_to_get_back_to_app), shadowOf(notification).getContentText().toString());
        notification.contentIntent.send();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void syncStopsAfterItsTimeInTheBackgroundAndStartsAgainOnReturn() throws Exception {
        int driver = otherUser("driverf", 2, 52.2400, 21.0100, "{}");
        register("pass9", "secret9", "600101100");
        locationSwitch(true);
        signIn("pass9", "secret9", R.id.sign_in_with_passenger_button);
        fix(52.2297, 21.0122, 10);
        waitFor(() -> marker(driver) != null);

        // another app on top: polling goes on until the time in the background runs out (the
        // app's own test setting shortens the configured 180 s to 2 s of the wall clock it reads)
        MainLoopTimeManager.getInstance().setTimeToStopForUser(2);
        MainLoopTimeManager.getInstance().setTimeToStopForOffers(2);
        try {
            MapTest.otherAppOnTop();
            long pausedAt = System.currentTimeMillis();
            int users = requests("/rest/users?");
            int offers = requests("/rest/offers?");
            seconds(10);
            assertTrue(requests("/rest/users?") > users && requests("/rest/offers?") > offers);
            while (System.currentTimeMillis() - pausedAt < 2500) {
                seconds(1);
            }
            seconds(10);
            users = requests("/rest/users?");
            offers = requests("/rest/offers?");
            seconds(60);
            assertEquals(users, requests("/rest/users?"));
            assertEquals(offers, requests("/rest/offers?"));

            // back on the map
            sController.restart().start().resume();
            seconds(11);
            assertTrue(requests("/rest/users?") > users && requests("/rest/offers?") > offers);
        } finally {
            // back to the configured times (the manager outlives this test)
            MainLoopTimeManager.getInstance().setTimeToStopForUser(-666);
            MainLoopTimeManager.getInstance().setTimeToStopForOffers(-666);
        }
    }

    /** The clock runs on a second a step, with room for server answers. */
    static void seconds(int seconds) throws Exception {
        for (int second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
        Screen.idle();
    }

    /** The app's requests of the path so far, from its REST log. */
    static int requests(String path) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            if (item.msg.startsWith("---> HTTP GET") && item.msg.contains(path)) {
                count++;
            }
        }
        return count;
    }
}
