/*
 * Tests a passenger's drivers list against drivers set up on the server through MapTest helpers.
 * driver puts an online driver at a position, with one price for day and night, and gives him one
 * rating. The passenger then signs in with location on, gets a fix at LAT, LNG and waits for every
 * driver's marker before opening the list. row forces a layout so the row views exist, rows reads
 * each row's name, ETA, price and rating, and names keeps the first column. The ETAs are checked
 * against MapTest.etaMinutes from each driver to the passenger.
 */
package pl.meldalia.autostop.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldalia.autostop.mobile.MapTest.etaMinutes;
import static pl.meldalia.autostop.mobile.MapTest.fix;
import static pl.meldalia.autostop.mobile.MapTest.googleMap;
import static pl.meldalia.autostop.mobile.MapTest.locationSwitch;
import static pl.meldalia.autostop.mobile.MapTest.marker;
import static pl.meldalia.autostop.mobile.MapTest.otherUser;
import static pl.meldalia.autostop.mobile.MapTest.waitFor;

/** The drivers list of a passenger: ETA, price and rating per driver, sorting, a row tap. */
@RunWith(RobolectricTestRunner.class)
public class DriversListTest extends FreshProcess {


    /**
     * The passenger's fix; each expected ETA is computed from a driver's position to this point.
     */
    static final double LAT = 52.2297;
    static final double LNG = 21.0122;

    @Test
    public void passengerSortsTheDriversListAndPicksADriver() throws Exception {
        // name, price per km (day and night alike), position, rating
        int anna = driver("anna", 2.0f, 52.3000, 21.1000, 5);
        int bob = driver("bob", 3.0f, 52.2310, 21.0130, 3);
        int cyril = driver("cyril", 4.0f, 52.2500, 21.0400, 4);
        register("pass2", "secret2", "600100300");
        locationSwitch(true);
        MapActivity map = signIn("pass2", "secret2", R.id.sign_in_with_passenger_button);
        fix(LAT, LNG, 10);
        // The drivers arrive through sync, so the test waits for all three markers.
        waitFor(() -> marker(anna) != null && marker(bob) != null && marker(cyril) != null);

        map.findViewById(R.id.llActionDrivers).performClick();
        ListView list = (ListView) map.findViewById(R.id.activity_listview);
        String etaAnna = String.valueOf(etaMinutes(52.3000, 21.1000, LAT, LNG));
        String etaBob = String.valueOf(etaMinutes(52.2310, 21.0130, LAT, LNG));
        String etaCyril = String.valueOf(etaMinutes(52.2500, 21.0400, LAT, LNG));
        // Rows may fill in over several syncs, so the test waits for each complete row. Price and
        // rating show one decimal, e.g. 2.0f gives "2.0" and rating 5 gives "5.0".
        waitFor(() -> rows(list).contains(Arrays.asList("anna", etaAnna, "2.0", "5.0")) && rows(list).contains(Arrays.asList("bob", etaBob, "3.0", "3.0"))
                && rows(list).contains(Arrays.asList("cyril", etaCyril, "4.0", "4.0")));
        assertEquals("3", ((TextView) map.findViewById(R.id.tvNumOfItems)).getText().toString());

        // price ascending at first; each pick of a sort item turns its order round
        assertEquals(Arrays.asList("anna", "bob", "cyril"), names(list));
        // Item 0 is price, already ascending, so its first pick gives cyril 4, bob 3, anna 2.
        sortBy(map, 0);
        assertEquals(Arrays.asList("cyril", "bob", "anna"), names(list));
        // The first ETA pick puts the nearest first, bob, cyril, anna; the second pick reverses
        // that order.
        sortBy(map, 1);
        assertEquals(Arrays.asList("bob", "cyril", "anna"), names(list));
        sortBy(map, 1);
        assertEquals(Arrays.asList("anna", "cyril", "bob"), names(list));
        // The first rating pick sorts high to low, anna 5, cyril 4, bob 3. That matches the
        // previous order, so only the second pick shows a change.
        sortBy(map, 2);
        assertEquals(Arrays.asList("anna", "cyril", "bob"), names(list));
        sortBy(map, 2);
        assertEquals(Arrays.asList("bob", "cyril", "anna"), names(list));

        // a row tap: back to the map, centred on that driver, his panel shown
        row(list, 1).performClick();
        // Page 0 of the view pager is the map.
        waitFor(() -> map.getViewPager().getCurrentItem() == 0);
        LatLng target = googleMap().getCameraPosition().target;
        assertEquals(52.2500, target.latitude, 1e-9);
        assertEquals(21.0400, target.longitude, 1e-9);
        assertTrue(App.getMyMapFragment().getUserInfoPanel().isVisible());
        assertEquals("cyril", ((TextView) App.getMyMapFragment().getRootView().findViewById(R.id.tvUserFullName)).getText().toString());
    }

    @Test
    public void driversChangesReachTheListAtTheNextSync() throws Exception {
        int anna = driver("anna", 2.0f, 52.3000, 21.1000, 5);
        int bob = driver("bob", 3.0f, 52.2310, 21.0130, 3);
        register("pass8", "secret8", "600101000");
        locationSwitch(true);
        MapActivity map = signIn("pass8", "secret8", R.id.sign_in_with_passenger_button);
        fix(LAT, LNG, 10);
        waitFor(() -> marker(anna) != null && marker(bob) != null);
        map.findViewById(R.id.llActionDrivers).performClick();
        ListView list = (ListView) map.findViewById(R.id.activity_listview);
        TextView count = (TextView) map.findViewById(R.id.tvNumOfItems);
        waitFor(() -> names(list).equals(Arrays.asList("anna", "bob")));

        // anna raises her price, bob goes offline, cyril comes online
        MapTest.update(anna, "anna", json("{\"mDriverParams\":{\"mCostPerKmDayTime\":3.5,\"mCostPerKmNightTime\":3.5}}"));
        MapTest.update(bob, "bob", json("{\"mOnline\":\"false\"}"));
        int cyril = driver("cyril", 4.0f, 52.2500, 21.0400, 4);
        // cyril's row may be bob's old one: it shows cyril's own ETA
        String etaCyril = String.valueOf(etaMinutes(52.2500, 21.0400, LAT, LNG));
        // Anna's price cell must show 3.5, and row 1 must show cyril's ETA even if the list reuses
        // bob's old row view.
        waitFor(() -> names(list).equals(Arrays.asList("anna", "cyril")) && rows(list).get(0).get(2).equals("3.5")
                && rows(list).get(1).get(1).equals(etaCyril));
        assertEquals("2", count.getText().toString());
        assertTrue(marker(bob) == null && marker(cyril) != null);
    }

    /** A driver online at the location, rated once by a passenger through an offer. */
    static int driver(String name, float price, double lat, double lng, int rating) throws Exception {
        // Day and night prices are both set to the one price, so the list shows it whatever the
        // time of the test.
        int id = otherUser(name, 2, lat, lng, "{\"mFullName\":\"" + name + "\",\"mDriverParams\":{\"mCostPerKmDayTime\":" + price
                + ",\"mCostPerKmNightTime\":" + price + ",\"mCostPerStart\":5.0,\"mCostPerWaitingHour\":30.0,\"mAvailableSeatsCount\":3,"
                + "\"mPickupRadiusInTaxiMode\":50,\"mPickupRadiusInHitchHikingMode\":5}}");
        // With a single rating, the average the list shows equals that rating.
        MapTest.rate(id, rating);
        return id;
    }

    /** Picks the item at the position in the sort popup. */
    static void sortBy(MapActivity map, int position) throws Exception {
        // The sort icon opens a popup whose content children are the sort items, in the order the
        // positions name.
        map.findViewById(R.id.ivSortby).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
        // The popup closes after a pick; idle then lets the list redraw in the new order.
        MapTest.waitFor(() -> !popup.isShowing());
        Screen.idle();
    }

    static View row(ListView list, int position) {
        // A measure and layout at 1000 by 2000 pixels makes the ListView create its row views;
        // without it getChildAt returns null. Rows beyond that height would not be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** Name, ETA, price per km and rating of each row. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Before the list loads there is no adapter; the empty result lets waitFor keep polling.
        if (list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // row lays the list out again for each index, so every row reads from a fresh layout.
            View row = row(list, i);
            rows.add(Arrays.asList(text(row, R.id.tvUserFullName), text(row, R.id.tvETA), text(row, R.id.tvCostPerKM), text(row, R.id.tvAvgRating)));
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (List<String> row : rows(list)) {
            names.add(row.get(0));
        }
        return names;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
