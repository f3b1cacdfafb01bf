/*
 * Runs the passenger's app through lifts while the driver's side is played by server calls through
 * Api. The driver is created at a fixed point, the passenger signs in, and requestLift gives a
 * fix, taps the driver's marker and returns the posted offer's id. requestAgain and toPickup build
 * on that: the first covers the repeat-request confirmation the app shows for a driver already
 * asked, the second the steps up to status 9. The tests then check dialogs, countdown texts, the
 * fare, the alarm and the offer's status on the server as each ride proceeds or ends.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlarmManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiftPassengerTest extends LiftTestBase {

    /** Request, pickup and ride as passenger: the driver's app acts through the server. */
    @Test
    public void passengerRequestsConfirmsRidesAndRates() throws Exception {
        JsonObject driver = Api.createUser("kierowca1", 2, 52.2400, 21.0100, "Jan Kowalski");
        // The driver's destination 52.40 lies north, along the passenger's ride.
        Api.update(driver, "mDestLocLat", 52.4000, "mDestLocLng", 21.0100);
        Api.createUser("pasazer1", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer1", 1);
        int offerId = requestLift(map, driver);
        // A new request reads "1 min" or 50–59 s left, depending on how much time has passed.
        assertTrue(texts(dialog("Oczekiwanie na akceptację kierowcy TAXI")).toString().matches("(?s).*ważna jest jeszcze przez:, (1 min|5\\d s)\\..*"));

        // The driver accepting (3) brings up the confirmation; confirming moves the offer to 6,
        // and the next OK moves it to 9.
        Api.setStatus(driver, offerId, 3);
        until(() -> dialog("Kierowca Jan Kowalski zaakceptował Twoje zamówienie") != null, 10);
        press("Potwierdzenie przejazdu", "Potwierdź");
        awaitStatus(offerId, 6);
        press("Potwierdziłeś zamówienie", "OK");
        awaitStatus(offerId, 9);

        // 1.1 km away the pickup waits; the driver comes within 200 m
        passTime(10);
        // The driver is still about 1.15 km from the pickup at 52.2297,21.0122, so ten seconds on
        // nothing changes.
        assertEquals(9, Api.status(offerId));
        // The new driver position is about 33 m north and 82 m east of the pickup, roughly 88 m,
        // which is within 200 m, so the arrival dialog appears and the offer moves to 12.
        Api.move(driver, 52.2300, 21.0110);
        until(() -> dialog("Przyjazd kierowcy") != null, 20);
        assertEquals(12, Api.status(offerId));
        press("Przyjazd kierowcy", "Potwierdź");
        awaitStatus(offerId, 13);
        // The pickup latitude stored on the offer is the passenger's fix from requestLift.
        assertEquals(52.2297, Api.offer(offerId).get("mPickupLocLat").getAsDouble(), 1e-9);
        until(() -> dialog("Przejazd w toku") != null, 10);
        fix(52.2397, 21.0122);
        passTime(3);
        fix(52.2497, 21.0122);
        // 2.2 km for a hitch-hiking driver: 8 zł a start + 2.5 zł a km
        until(() -> texts(dialog("Przejazd w toku")).toString().matches("(?s).*trasa : +2[.,]2\\d km.*Opłata za przejazd: +13[.,]56 zł.*"), 10);
        press("Przejazd w toku", "ZAKOŃCZ PRZEJAZD");
        awaitStatus(offerId, 14);
        assertEquals(2.22, Api.offer(offerId).get("mDistCovered").getAsDouble(), 0.01);
        until(() -> dialog("Podsumowanie przejazdu") != null, 10);
        // The passenger's summary says to pay the driver.
        assertTrue(texts(dialog("Podsumowanie przejazdu")).toString().contains("Zapłać kierowcy za przejazd."));
        press("Podsumowanie przejazdu", "OK");
        rate(dialog("Ocena kierowcy"), 4);
        press("Ocena kierowcy", "POTWIERDŹ");
        Screen.waitFor(() -> Api.offer(offerId).has("mDriverRating"));
        // The driver is new, so the single rating of 4 is the average.
        assertEquals(4.0, serverUser(driver.get("mId").getAsInt()).get("mAvgRating").getAsDouble(), 0);

        // the driver rates too; the passenger's app then closes the offer
        JsonObject rated = Api.offer(offerId);
        rated.addProperty("mPassengerRating", 5);
        // The driver's rating is posted on the offer with the driver's token, as the driver's app
        // would; the passenger's app then closes the offer (100).
        Api.call("POST", "/offers/" + offerId + "?mToken=" + driver.get("mToken").getAsString(), rated);
        until(() -> Api.status(offerId) == 100, 10);
        assertFalse(App.getOfferService().isAnyOfferOpen());
    }

    /** Cancel (4), a repeated request, expiry (5) and a busy driver. */
    @Test
    public void passengerCancelsRepeatsAndExpires() throws Exception {
        JsonObject driver = Api.createUser("kierowca2", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.createUser("pasazer2", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer2", 1);
        // a passenger in the background gets the resurrection alarm only with an open offer
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        sController.pause();
        // Without an open offer, pausing sets no alarm; with one it sets a wake-up alarm, and
        // resuming clears it again.
        assertEquals(null, alarms.peekNextScheduledAlarm());
        sController.resume();
        int first = requestLift(map, driver);
        sController.pause();
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        sController.resume();
        assertEquals(null, alarms.peekNextScheduledAlarm());
        // Cancelling the waiting request moves it to 4 and removes its dialog.
        press("Oczekiwanie na akceptację kierowcy", "Anuluj");
        awaitStatus(first, 4);
        assertEquals(null, dialog("Oczekiwanie na akceptację kierowcy"));
        Api.close(driver, first);

        // the same driver again: asked first, then a new request that runs out
        until(() -> !App.getOfferService().isAnyOfferOpen(), 10);
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        // The same driver was already asked, so the app asks whether to repeat the request before
        // posting it.
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 10);
        int second = Api.offers("mOffereeId", driver.get("mId").getAsInt()).get(0).getAsJsonObject().get("mId").getAsInt();
        assertTrue(second != first);
        passTime(20);
        // twenty seconds on, the countdown shows about forty seconds left
        assertTrue(texts(dialog("Oczekiwanie na akceptację kierowcy")).toString().matches("(?s).*ważna jest jeszcze przez:, (3[5-9]|4[01]) s\\..*"));
        // 20 + 42 = 62 s, past the minute, so the request expires with a toast and closes.
        passTime(42);
        assertEquals("Wygasła ważność Twojej oferty", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog("Oczekiwanie na akceptację kierowcy"));
        until(() -> Api.status(second) == 100, 10);

        // another passenger's lift keeps the driver busy
        JsonObject other = Api.createUser("pasazer3", 1, 52.2500, 21.0100, "Ewa Nowak");
        JsonObject request = new JsonObject();
        request.addProperty("mOffererId", other.get("mId").getAsInt());
        request.addProperty("mOffereeId", driver.get("mId").getAsInt());
        request.addProperty("mStatus", 1);
        request.addProperty("mExpirationCounter", 60);
        // The other passenger's request is posted directly and accepted (3), leaving the driver
        // busy.
        int busy = Api.call("POST", "/offers", request).getAsJsonObject().get("mId").getAsInt();
        Api.setStatus(driver, busy, 3);
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        Screen.waitFor(() -> dialog("Kierowca jest zajęty") != null);
        // The server lists no offer from this passenger, so the busy answer came without posting a
        // request.
        assertEquals(0, Api.offers("mOffererId", App.getUserService().getAppUserId()).size());
    }

    /** Endings of request and pickup: the driver refuses (2), the passenger refuses (8), either cancels the pickup (10, 11). */
    @Test
    public void passengerAndDriverRefuseAndCancelPickup() throws Exception {
        JsonObject driver = Api.createUser("kierowca4", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.createUser("pasazer4", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer4", 1);
        // a request valid for eight days counts down in whole days
        Activity settings = ParamsTest.openSettings(map);
        // 691200 s is 8 × 86400 s, that is, eight days.
        type(settings, R.id.edtExpirationCounter, "691200");
        settings.findViewById(R.id.btnPassengerParamsSave).performClick();
        int offerId = requestLift(map, driver);
        // The countdown shows 7 or 8 whole days, depending on rounding of the seconds already
        // gone.
        assertTrue(texts(dialog("Oczekiwanie na akceptację kierowcy")).toString().matches("(?s).*ważna jest jeszcze przez:, [78] dni.*"));
        // The driver refusing (2) shows the driver's withdrawal dialog, and its OK closes the
        // offer.
        Api.setStatus(driver, offerId, 2);
        until(() -> dialog("Rezygnacja kierowcy") != null, 10);
        assertTrue(texts(dialog("Rezygnacja kierowcy")).toString().contains("Jan Kowalski\nodrzucił zamówienie."));
        press("Rezygnacja kierowcy", "OK");
        awaitStatus(offerId, 100);

        int refused = requestAgain(map, driver);
        Api.setStatus(driver, refused, 3);
        until(() -> dialog("Potwierdzenie przejazdu") != null, 10);
        // Cancelling the passenger's confirmation after the driver has accepted moves the offer to
        // 8.
        press("Potwierdzenie przejazdu", "Anuluj");
        awaitStatus(refused, 8);
        Api.close(driver, refused);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 10);

        int cancelled = toPickup(map, driver);
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.bbCancelLift).getVisibility());
        map.findViewById(R.id.bbCancelLift).performClick();
        Screen.idle();
        // Confirming the passenger's own pickup cancellation moves the offer to 10.
        press("Anulowanie przyjazdu", "TAK");
        awaitStatus(cancelled, 10);
        passTime(5);
        // Five seconds later the request button is back, ready for a new request.
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.bbRequestLift).getVisibility());
        Api.close(driver, cancelled);
        until(() -> !App.getOfferService().isAnyOfferOpen(), 10);

        int cancelledByDriver = toPickup(map, driver);
        // The driver cancelling the pickup (11) shows its dialog, and the offer ends closed.
        Api.setStatus(driver, cancelledByDriver, 11);
        until(() -> dialog("Niestety kierowca:") != null, 10);
        assertTrue(texts(dialog("Niestety kierowca:")).toString().contains("Jan Kowalski\nanulował zamówienie."));
        awaitStatus(cancelledByDriver, 100);
    }

    /** A new request to a driver asked before in this session; answers the offer's id. */
    static int requestAgain(Activity map, JsonObject driver) throws Exception {
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        // Confirming the repeat is required because this driver was asked before.
        press("Czy na pewno chcesz ponowić wezwanie?", "Tak");
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 10);
        // The first offer listed for the driver is taken as the new one.
        return Api.offers("mOffereeId", driver.get("mId").getAsInt()).get(0).getAsJsonObject().get("mId").getAsInt();
    }

    /** Requests again, the driver accepts, the passenger confirms: both wait for the pickup (9). */
    static int toPickup(Activity map, JsonObject driver) throws Exception {
        int offerId = requestAgain(map, driver);
        Api.setStatus(driver, offerId, 3);
        until(() -> dialog("Potwierdzenie przejazdu") != null, 10);
        press("Potwierdzenie przejazdu", "Potwierdź");
        press("Potwierdziłeś zamówienie", "OK");
        awaitStatus(offerId, 9);
        return offerId;
    }

    /** The network gone for long closes the open offer, with its dialog. */
    @Test
    public void networkLossClosesTheOpenOffer() throws Exception {
        JsonObject driver = Api.createUser("kierowca8", 2, 52.2400, 21.0100, "Jan Kowalski");
        Api.createUser("pasazer8", 1, 0, 0, "Anna Nowak");
        Activity map = signIn("pasazer8", 1);
        // The network is reported as present while the lift is set up, then taken away.
        network(true);
        int offerId = requestLift(map, driver);
        Api.setStatus(driver, offerId, 3);
        until(() -> dialog("Potwierdzenie przejazdu") != null, 10);
        press("Potwierdzenie przejazdu", "Potwierdź");
        press("Potwierdziłeś zamówienie", "OK");
        awaitStatus(offerId, 9);

        network(false);
        // After 31 s without a network, the app shows its connection-error dialog.
        passTime(31);
        assertTrue(dialog(App.getFromStrings(R.string.network_connection_error_title)) != null);
        // two minutes later by the app's clock
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(121000);
        until(() -> dialog("Zamówienie zostało przerwane gdyż straciłeś dostęp do Internetu!!!") != null, 10);
        awaitStatus(offerId, 100);
        assertFalse(App.getOfferService().isAnyOfferOpen());
    }

    /** Taps the driver's marker and "Zamów przejazd" on his panel; answers the offer's id once the waiting dialog shows. */
    static int requestLift(Activity map, JsonObject driver) throws Exception {
        final int driverId = driver.get("mId").getAsInt();
        // The fix at 52.2297,21.0122 gives the passenger a position, which later becomes the
        // offer's pickup point.
        fix(52.2297, 21.0122);
        until(() -> App.getMarkerManager().getMarkerByUser(driverId) != null, 10);
        tap(App.getMarkerManager().getMarkerByUser(driverId).getGoogleMarkers().get(0));
        map.findViewById(R.id.bbRequestLift).performClick();
        Screen.idle();
        // The progress text "Wzywanie TAXI" shows while the request is being sent.
        assertTrue(Screen.texts(map).contains("Wzywanie TAXI"));
        until(() -> dialog("Oczekiwanie na akceptację kierowcy") != null, 10);
        JsonArray offers = Api.offers("mOffereeId", driverId);
        // The last offer listed for the driver is the newest one, which must still be a fresh
        // request (1).
        JsonObject offer = offers.get(offers.size() - 1).getAsJsonObject();
        assertEquals(1, offer.get("mStatus").getAsInt());
        return offer.get("mId").getAsInt();
    }
}
