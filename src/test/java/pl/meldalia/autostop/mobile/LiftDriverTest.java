/*
 * Runs a driver's app through whole lifts while the passengers' side is played by direct server
 * calls through Api. Each test creates users, signs the driver in, gives a GPS fix and waits until
 * the app sees a passenger online before sending requests. Progress is checked on screen by dialog
 * titles and texts, and on the server by awaitStatus on the offer's numeric status. Along the way
 * the offer goes to 1 on request, 3 on accept, 6 on the passenger's confirmation, 9 while waiting
 * for pickup, 12 and 13 at pickup, 14 at the ride's end and 100 once closed. sController holds the
 * current map activity.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.content.Intent;

import com.google.gson.JsonObject;

import pl.meldalia.autostop.mobile.resurrection.OffersCheckingService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In name order: map.Navigation keeps the first App's context, as one process would, so the navigation test comes before the others that load it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LiftDriverTest extends LiftTestBase {

    /** Request, pickup and ride as driver: the passengers' apps act through the server. */
    @Test
    public void driverAcceptsDrivesAndRates() throws Exception {
        // Role 2 is the driver the app signs in as; its position starts at 0,0 until the app's own
        // fix moves it.
        JsonObject driver = Api.createUser("kierowca5", 2, 0, 0, "Jan Kowalski");
        JsonObject passenger = Api.createUser("pasazer5", 1, 52.2500, 21.0100, "Anna Nowak");
        JsonObject other = Api.createUser("pasazer6", 1, 52.2600, 21.0100, "Ewa Nowak");
        Activity map = signIn("kierowca5", 2);
        fix(52.2400, 21.0100);
        // Waiting until the app sees the passenger online means its user data is loaded before any
        // request arrives.
        until(() -> App.getUserService().isUserOnline(passenger.get("mId").getAsInt()), 10);

        // the home screen comes on top and the screen locks; then the requests come
        tasks(true);
        sController.pause();
        passTime(1);
        // The app shows a background toast ("the application runs in the background") about one
        // second after it is paused.
        assertEquals("Aplikacja działa w tle", ShadowToast.getTextOfLatestToast());
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        // Two requests arrive while the app is hidden and the screen is locked, so both must bring
        // the map back.
        int offerId = Api.request(passenger, driver);
        int otherId = Api.request(other, driver);
        final Intent[] front = new Intent[1];
        // The one-element array carries the started intent out of the lambda, which can only
        // capture effectively final locals.
        until(() -> (front[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 12);
        assertEquals(MapActivity.class.getName(), front[0].getComponent().getClassName());
        // the screen is woken and the wake lock let go at once
        assertTrue(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld() > 0 && !ShadowPowerManager.getLatestWakeLock().isHeld());
        // and the lock screen let off until the map closes
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        // The 1000 ms vibration is the app's alert for the incoming requests.
        Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds() == 1000);
        sController.resume();
        until(() -> dialog("Anna Nowak") != null && dialog("Ewa Nowak") != null, 10);
        // The countdown may read "1 min" or 50–59 s, depending on how much of the roughly
        // one-minute validity has passed by the time the dialog is read.
        assertTrue(texts(dialog("Anna Nowak")).toString(), texts(dialog("Anna Nowak")).toString().matches("(?s)\\[Wezwanie od pasażera, .*Anna Nowak, Oferta ważna jeszcze przez:, (1 min|5\\d s)\\..*"));
        press("Anna Nowak", "Akceptuj");
        // Accepting one passenger moves that offer to 3 and moves the other open request to 2.
        awaitStatus(offerId, 3);
        awaitStatus(otherId, 2);
        // the other passenger's app tells its user and closes its request
        Api.close(other, otherId);
        // After accepting, the driver waits for the passenger's confirmation.
        assertTrue(dialog("Oczekiwanie na potwierdzenie") != null);

        // a navigation app is installed
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=52.25,21.01"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        // The package manager now resolves the navigation intent, so launching navigation finds a
        // target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigation, maps);
        Api.setStatus(passenger, offerId, 6);
        until(() -> dialog("Pasażer potwierdził zamówienie i oczekuje na Twój przyjazd.") != null, 10);
        press("Potwierdzenie od pasażera", "OK");
        awaitStatus(offerId, 9);
        press("Uruchomić nawigację do pasażera?", "OK");
        // The navigation URI carries the passenger's pickup point, 52.25,21.01.
        assertEquals("google.navigation:ll=52.25,21.01", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // the passenger waits 150 m away
        Api.update(passenger, "mLocLat", 52.2400, "mLocLng", 21.0122);
        until(() -> dialog("Odbiór pasażera") != null, 20);
        assertEquals(12, Api.status(offerId));
        press("Odbiór pasażera", "Potwierdź");
        awaitStatus(offerId, 13);
        until(() -> dialog("Przejazd w toku") != null, 10);
        // Two fixes 0.01° of latitude apart, each about 1.11 km, give the 2.22 km that the ride
        // dialog is expected to show.
        fix(52.2500, 21.0100);
        passTime(3);
        fix(52.2600, 21.0100);
        // a taxi driver's lift shows no fare
        until(() -> texts(dialog("Przejazd w toku")).toString().matches("(?s).*trasa : +2[.,]2\\d km\\.\\n, .*"), 10);
        press("Przejazd w toku", "ZAKOŃCZ PRZEJAZD");
        awaitStatus(offerId, 14);
        // The destination stored on the offer is the last fix, 52.26.
        assertEquals(52.26, Api.offer(offerId).get("mDestLocLat").getAsDouble(), 1e-9);
        until(() -> dialog("Podsumowanie przejazdu") != null, 10);
        // The summary tells the driver to collect the fare from the passenger.
        assertTrue(texts(dialog("Podsumowanie przejazdu")).toString().contains("Pobierz opłatę za przejazd od pasażera."));
        press("Podsumowanie przejazdu", "OK");
        rate(dialog("Ocena pasażera"), 5);
        press("Ocena pasażera", "POTWIERDŹ");
        Screen.waitFor(() -> Api.offer(offerId).has("mPassengerRating"));
        assertEquals(5, Api.offer(offerId).get("mPassengerRating").getAsInt());
        // This passenger is new, so the single rating of 5 is also the average.
        assertEquals(5.0, serverUser(passenger.get("mId").getAsInt()).get("mAvgRating").getAsDouble(), 0);
        // Destroying the map restores the lock screen that had been lifted.
        sController.destroy();
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    /** Endings of request and pickup as driver: reject (2), show and accept on the panel, the passenger's refusal (8), cancel (4), expiry (5), cancelled pickups (11, 10). */
    @Test
    public void driverRejectsShowsAndSeesEndings() throws Exception {
        JsonObject driver = Api.createUser("kierowca7", 2, 0, 0, "Jan Kowalski");
        JsonObject passenger = Api.createUser("pasazer7", 1, 52.2500, 21.0100, "Anna Nowak");
        Activity map = signIn("kierowca7", 2);
        fix(52.2400, 21.0100);
        until(() -> App.getUserService().isUserOnline(passenger.get("mId").getAsInt()), 10);

        int rejected = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 10);
        // Rejecting moves the offer to 2; after the passenger's app closes it, no offer may remain
        // open.
        press("Wezwanie od pasażera", "Odrzuć");
        awaitStatus(rejected, 2);
        Api.close(passenger, rejected);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 10);

        // shown on the map, accepted on the passenger's panel, then refused by the passenger
        int shown = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 10);
        // "Show" selects the passenger's marker and shows the passenger's panel instead of
        // answering at once.
        press("Wezwanie od pasażera", "Pokaż");
        assertEquals(passenger.get("mId").getAsInt(), (int) App.getMarkerManager().getSelectedUser().getId());
        assertTrue(Screen.texts(map).containsAll(Arrays.asList("Anna Nowak", "Odbiór pod adresem:", "Akceptuj", "Odrzuć")));
        // The panel's accept button does the same as accepting in the dialog, moving the offer to
        // 3.
        map.findViewById(R.id.bbAccept).performClick();
        Screen.idle();
        awaitStatus(shown, 3);
        // The passenger refusing at confirmation (8) raises the withdrawal dialog, and its OK
        // closes the offer (100).
        Api.setStatus(passenger, shown, 8);
        until(() -> dialog("Rezygnacja pasażera") != null, 10);
        assertTrue(texts(dialog("Rezygnacja pasażera")).toString().contains("Anna Nowak, anulował zamówienie."));
        press("Rezygnacja pasażera", "OK");
        awaitStatus(shown, 100);

        // cancelled by the passenger while waiting, then a request left to run out
        int cancelled = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 10);
        // A passenger cancelling (4) while the request dialog is up replaces that dialog with the
        // withdrawal one.
        Api.setStatus(passenger, cancelled, 4);
        until(() -> dialog("Rezygnacja pasażera") != null, 10);
        assertEquals(null, dialog("Wezwanie od pasażera"));
        awaitStatus(cancelled, 100);
        int expired = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 10);
        // 62 s runs past the roughly one-minute validity the request dialog counts down, so the
        // app reports the expiry and closes the offer.
        passTime(62);
        assertEquals("Wygasła ważność oferty od pasażera Anna Nowak", ShadowToast.getTextOfLatestToast());
        until(() -> Api.status(expired) == 100, 10);

        // the pickup cancelled by the driver, then by the passenger
        int byDriver = toPickup(passenger, driver);
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.bbCancel).getVisibility());
        // The driver's cancel button asks for confirmation before moving the offer to 11.
        map.findViewById(R.id.bbCancel).performClick();
        Screen.idle();
        press("Anulowanie wezwania", "TAK");
        awaitStatus(byDriver, 11);
        Api.close(passenger, byDriver);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 10);
        int byPassenger = toPickup(passenger, driver);
        // A passenger cancelling the pickup (10) shows the withdrawal dialog, and the offer ends
        // closed.
        Api.setStatus(passenger, byPassenger, 10);
        until(() -> dialog("Rezygnacja pasażera") != null, 10);
        awaitStatus(byPassenger, 100);
    }

    /** A request accepted in its dialog, confirmed by the passenger; the driver declines the navigation. */
    static int toPickup(JsonObject passenger, JsonObject driver) throws Exception {
        // The driver accepts in the dialog (3), the passenger confirms (6), and OK moves the offer
        // to 9.
        int offerId = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 10);
        press("Wezwanie od pasażera", "Akceptuj");
        awaitStatus(offerId, 3);
        Api.setStatus(passenger, offerId, 6);
        until(() -> dialog("Potwierdzenie od pasażera") != null, 10);
        press("Potwierdzenie od pasażera", "OK");
        awaitStatus(offerId, 9);
        // Declining the navigation prompt leaves the driver on the map without starting another
        // app.
        press("Uruchomić nawigację do pasażera?", "Anuluj");
        return offerId;
    }

    /** A driver in the background keeps the alarm; after the process dies the alarm restarts the app and its sync. */
    @Test
    public void alarmResurrectsTheDriversApp() throws Exception {
        JsonObject driver = Api.createUser("kierowca9", 2, 0, 0, "Jan Kowalski");
        JsonObject passenger = Api.createUser("pasazer9", 1, 52.2500, 21.0100, "Anna Nowak");
        signIn("kierowca9", 2);
        fix(52.2400, 21.0100);
        until(() -> App.getUserService().isUserOnline(passenger.get("mId").getAsInt()), 10);
        // With the driver in the background, pausing schedules the resurrection alarm.
        tasks(true);
        sController.pause();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm wakes the device and repeats every 10 000 ms, that is, every 10 s.
        assertEquals(10000, alarm.getIntervalMs());

        // the system ends the process; the alarm starts a new one
        endProcess();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        alarms.fireAlarm(alarm);
        Screen.idle();
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OffersCheckingService.class.getName(), check.getComponent().getClassName());
        // Robolectric only records started services, so the test runs the checking service by hand
        // with the recorded intent.
        Robolectric.buildIntentService(OffersCheckingService.class, check).create().startCommand(0, 1);
        final Intent[] started = new Intent[1];
        Screen.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MapActivity.class.getName(), started[0].getComponent().getClassName());
        // The service starts the map with a flag asking it to move to the back once created, so
        // the restart stays out of sight.
        assertTrue(started[0].getBooleanExtra(MapActivity.KEY_MOVE_TO_BACK_AFTER_CREATION, false));
        // sController now points at the restarted map, so later helpers act on it.
        sController = Robolectric.buildActivity(MapActivity.class, started[0]).setup();
        passTime(1);
        assertTrue(shadowOf(sController.get()).isTaskMovedToBack());

        // the restarted sync brings the next request
        int offerId = Api.request(passenger, driver);
        until(() -> dialog("Wezwanie od pasażera") != null, 12);
        assertTrue(dialog("Anna Nowak") != null);
        // Status 1 shows the request is still unanswered; it only had to reach the restarted app.
        assertEquals(1, Api.status(offerId));
    }

}
