/*
 * Tests the destination search and the map markers it produces, stepping through the app with
 * AppSteps helpers against the test server. search opens the search activity from the action bar
 * and types each query in turn. waitForRows polls the adapter for an exact count and then
 * populates the row views, so rowText and getChildAt can read them. The tests pick rows and act in
 * the dialogs each pick opens. They then check the map's marker list, DestinationSearchActivity's
 * current or temporary destination, saved favourites and the server's copy of the user.
 * onlineDriver sets other drivers up directly on the server.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DestinationTest extends AppSteps {

    /** The markers the map keeps. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers() throws Exception {
        // Reads the map's private marker list by reflection, so assertions see what is actually on
        // the map.
        return (List<Marker>) ReflectionHelpers.getField(App.getMapService().getMap(), "mMarkers");
    }

    /** Opens the search from the action bar and types the query into its search field. */
    static ListView search(Activity map, String... queries) throws Exception {
        // The search entry is part of the action bar's custom view; its click starts the search
        // activity, which next then creates.
        map.getActionBar().getCustomView().findViewById(R.id.llActionSearch).performClick();
        Activity search = next(map);
        SearchView searchView = (SearchView) search.findViewById(R.id.svDestination);
        final ListView list = (ListView) search.findViewById(R.id.lvDestinationFavorites);
        for (String query : queries) {
            // With submit false, setQuery only changes the text; idle runs the posted work after
            // each query so the queries land in order.
            searchView.setQuery(query, false);
            Screen.idle();
        }
        return list;
    }

    static void waitForRows(final ListView list, final int count) throws Exception {
        // A null adapter is allowed while no search has answered. For example, a count of 3 waits
        // for exactly three items, not at least three.
        Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        // Without populateItems the list has no row views, and getChildAt would return null.
        shadowOf(list).populateItems();
    }

    static String rowText(ListView list, int position) {
        View row = list.getChildAt(position);
        // Joins the name and the address with a bar, e.g. "Kraków|Polska".
        return ((TextView) row.findViewById(R.id.tvDestinationName)).getText() + "|"
                + ((TextView) row.findViewById(R.id.tvDestinationAddress)).getText();
    }

    @Test
    public void driverSetsAndRemovesDestination() throws Exception {
        Activity map = signIn("dora", true);
        int id = App.getUserService().getAppUserId();
        // A driver with no destination has marker sub-role 3; after a destination is set it
        // becomes 4, as checked below.
        assertEquals(3, App.getMarkerManager().getMarkerByUser(id).getSubRoleType());

        ListView list = search(map, "kr");
        // The two-letter query leaves the adapter null, so no results come for it; the four-letter
        // query that follows gives three rows.
        assertNull(list.getAdapter());
        ((SearchView) ((Activity) list.getContext()).findViewById(R.id.svDestination)).setQuery("krak", false);
        waitForRows(list, 3);
        assertEquals("Kraków|Polska", rowText(list, 0));
        assertEquals("Rynek Główny|31-042 Kraków, Polska", rowText(list, 2));

        // Picking a row opens a dialog; its add-destination button finishes the search activity.
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddDestination).performClick();
        assertTrue(((Activity) list.getContext()).isFinishing());
        // The destination marker appears only after the search screen has gone, so the test polls
        // for it.
        Screen.waitFor(() -> DestinationSearchActivity.getCurrentDestination() != null);
        Marker destination = DestinationSearchActivity.getCurrentDestination();
        assertEquals("Kraków, Polska", destination.getTitle());
        assertEquals(50.0646501, destination.getPosition().latitude, 1e-9);
        assertTrue(markers().contains(destination));
        // The server also holds the destination's latitude, so the choice is sent to the server
        // and not only drawn.
        assertEquals(50.0646501, serverUser(id).get("mDestLocLat").getAsDouble(), 1e-9);
        assertEquals(4, App.getMarkerManager().getMarkerByUser(id).getSubRoleType());
        assertEquals(map.getString(R.string.info_for_driver_about_going_into_hitchhike_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.texts(map).contains("Kraków, Polska"));

        // with a destination set, the search field of the action bar draws its marker again
        map.getActionBar().getCustomView().findViewById(R.id.llActionSearch).performClick();
        // This second click starts no activity. The old marker leaves the map and a new one with
        // the same title is added, so the local variable must be reread.
        assertNull(shadowOf(map).getNextStartedActivity());
        assertFalse(markers().contains(destination));
        destination = DestinationSearchActivity.getCurrentDestination();
        assertTrue(markers().contains(destination));
        assertEquals("Kraków, Polska", destination.getTitle());

        // a tap on the destination marker: save it as a favourite, then remove it
        tap(destination);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kraków, Polska", ((TextView) dialog.findViewById(R.id.tvDestMarkerEg)).getText().toString());
        dialog.findViewById(R.id.btnAddFavDestination).performClick();
        Dialog favourite = ShadowDialog.getLatestDialog();
        ((EditText) favourite.findViewById(R.id.edtFavName)).setText("Praca");
        favourite.findViewById(R.id.imvFavOffice).performClick();
        favourite.findViewById(R.id.btnSaveFavoritePlace).performClick();
        // Favourites are read back from PlaceUtils with -1; the description joins the typed name
        // and the marker title with " - ".
        Place saved = PlaceUtils.getFavorPlaces(-1).get(0);
        assertEquals("Praca - Kraków, Polska", saved.getDescription());
        assertEquals(R.drawable.ic_place_favourite_office, saved.getIcon());
        // The place id is the one the chosen search result carried when it became the destination.
        assertEquals("pl-krakow", saved.getPlaceId());
        tap(destination);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRemoveDestination).performClick();
        // Removal sets the server's destination latitude to -1.0, the same value onlineDriver
        // sends for a driver with no destination.
        Screen.waitFor(() -> serverUser(id).get("mDestLocLat").getAsDouble() == -1.0);
        assertNull(DestinationSearchActivity.getCurrentDestination());
        assertFalse(markers().contains(destination));
        assertEquals(3, App.getMarkerManager().getMarkerByUser(id).getSubRoleType());
        // With no destination left, the map shows its where-to-go prompt text again.
        assertTrue(Screen.texts(map).contains(map.getString(R.string.msg_where_do_you_want_to_go)));
    }

    @Test
    public void favouritesRecentsAndPlaceShownOnMap() throws Exception {
        Activity map = signIn("pola", false);
        int id = App.getUserService().getAppUserId();
        ListView list = search(map, "rynek");
        waitForRows(list, 1);
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFavoritePlace).performClick();
        Dialog favourite = ShadowDialog.getLatestDialog();
        // The favourite dialog shows the result's name and address joined by a comma.
        assertEquals("Rynek Główny, 31-042 Kraków, Polska", ((TextView) favourite.findViewById(R.id.tvAddFavEg)).getText().toString());
        ((EditText) favourite.findViewById(R.id.edtFavName)).setText("Dom");
        favourite.findViewById(R.id.imvFavHome).performClick();
        favourite.findViewById(R.id.btnSaveFavoritePlace).performClick();
        assertFalse(favourite.isShowing());

        // favourites, a separator, recent places, a separator, then the search results
        SearchView searchView = (SearchView) ((Activity) list.getContext()).findViewById(R.id.svDestination);
        searchView.setQuery("krak", false);
        // Seven rows for "krak": the favourite, a separator, the recent pick, a separator, then
        // the three results this query gave in the driver test.
        waitForRows(list, 7);
        assertEquals("Dom - Rynek Główny|31-042 Kraków, Polska", rowText(list, 0));
        assertEquals(PlaceType.FAVORITE, ((Place) list.getAdapter().getItem(0)).getPlaceType());
        assertEquals(R.drawable.ic_place_favourite_home, ((Place) list.getAdapter().getItem(0)).getIcon());
        assertEquals(PlaceType.NONE, ((Place) list.getAdapter().getItem(1)).getPlaceType());
        assertEquals("Rynek Główny|31-042 Kraków, Polska", rowText(list, 2));
        assertEquals(PlaceType.RECENT, ((Place) list.getAdapter().getItem(2)).getPlaceType());
        assertEquals("Kraków|Polska", rowText(list, 4));

        // a long tap deletes the favourite, from the list and for good
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals(6, list.getAdapter().getCount());
        searchView.setQuery("kra", false);
        // Five rows for "kra": with the favourite gone, the recent place comes first, then a
        // separator and the three results.
        waitForRows(list, 5);
        assertEquals(PlaceType.RECENT, ((Place) list.getAdapter().getItem(0)).getPlaceType());
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals(5, list.getAdapter().getCount());

        // "show on map": a temporary marker, the destination stays unset on the server
        list.getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShowOnMap).performClick();
        assertTrue(((Activity) list.getContext()).isFinishing());
        Screen.waitFor(() -> DestinationSearchActivity.getTmpDestination() != null);
        Marker shown = DestinationSearchActivity.getTmpDestination();
        assertEquals("Kraków Główny, Pawia 5a, 31-154 Kraków, Polska", shown.getTitle());
        assertEquals(50.0683947, shown.getPosition().latitude, 1e-9);
        assertTrue(markers().contains(shown));
        assertNull(DestinationSearchActivity.getCurrentDestination());
        // The server copy has no destination latitude at all, unlike the -1.0 left after a
        // removal.
        assertFalse(serverUser(id).has("mDestLocLat"));
        tap(shown);
        // The temporary marker's own dialog removes it from the map and clears getTmpDestination.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRemoveMarker).performClick();
        assertFalse(markers().contains(shown));
        assertNull(DestinationSearchActivity.getTmpDestination());
    }

    /** Types the query into the open search and waits for the rows. */
    static void query(ListView list, String query, int rows) throws Exception {
        ((SearchView) ((Activity) list.getContext()).findViewById(R.id.svDestination)).setQuery(query, false);
        // Finds the SearchView through the list's activity, so it works only after search has
        // opened that activity.
        waitForRows(list, rows);
    }

    static PlaceType type(ListView list, int position) {
        return ((Place) list.getAdapter().getItem(position)).getPlaceType();
    }

    @Test
    public void moreFavouritesAndMoreRecentPlaces() throws Exception {
        ListView list = search(signIn("wanda", false));
        // The expected row counts after each query. The four results always come last, starting at
        // rows[i]-4, and adding i picks a different result each time. For example, with the second
        // query's 8 rows, row 5 is the second result.
        int[] rows = { 4, 8, 10, 12 };
        for (int i = 0; i < 4; i++) {
            // the four results come last; each one picked becomes a favourite
            query(list, "warszawa".substring(0, 4 + i), rows[i]);
            list.getChildAt(rows[i] - 4 + i).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFavoritePlace).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveFavoritePlace).performClick();
        }
        // three favourites, "more", a separator, two recent places, "more", a separator, four results
        query(list, "warszawa", 13);
        // After four picks, both the favourites and the recent places are cut short by a "more"
        // row.
        assertEquals(PlaceType.MORE_FAVORITE, type(list, 3));
        assertEquals(PlaceType.RECENT, type(list, 5));
        assertEquals(PlaceType.MORE_RECENT, type(list, 7));
        assertEquals(PlaceType.SEARCH, type(list, 9));
        // Tapping the favourites' "more" row expands them in place, without a new search. The
        // fourth favourite takes row 3 and the "more" row goes, so the count stays at 13.
        list.getChildAt(3).performClick();
        shadowOf(list).populateItems();
        assertEquals(13, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(PlaceType.FAVORITE, type(list, i));
        }
        // The fourth favourite was saved with no name typed, so its description starts with the
        // bare " - ".
        assertEquals(" - Warszawa, Polska", ((Place) list.getAdapter().getItem(3)).getDescription());
        assertEquals(PlaceType.NONE, type(list, 4));
        // The recent "more" row is now at 7. Expanding it lists four recent places at rows 5 to 8,
        // making 14 rows.
        list.getChildAt(7).performClick();
        shadowOf(list).populateItems();
        assertEquals(14, list.getAdapter().getCount());
        for (int i = 5; i < 9; i++) {
            assertEquals(PlaceType.RECENT, type(list, i));
        }
        assertEquals("Pałac Kultury i Nauki|plac Defilad 1, 00-901 Warszawa, Polska", rowText(list, 5));
        assertEquals("Warszawa|Polska", rowText(list, 8));
        assertEquals(PlaceType.NONE, type(list, 9));
    }

    /** A driver online through the server, as his own app puts him there. */
    static int onlineDriver(String name, double destLat, double destLng) throws Exception {
        // Creates the user with a POST and reads the id from the answer. updateUser, with that
        // user's own token, then sets him online in role 2, with a location, a destination and
        // driver params.
        int id = json(http("POST", "/rest/users", "{\"mName\":\"" + name + "\",\"mPassword\":\"secret\","
                + "\"mPhoneNo\":\"987654321\",\"mFullName\":\"Jan Kowalski\",\"mGender\":1,\"mBirthYear\":1980}")).get("mId").getAsInt();
        // A destination of -1.0, -1.0 stands for none; the test below expects such a driver to get
        // sub-role 3, and one with a destination 4.
        updateUser(id, token(name, "secret", false), "{\"mOnline\":\"true\",\"mRole\":2,\"mLocLat\":52.235,\"mLocLng\":21.01,"
                + "\"mDestLocLat\":" + destLat + ",\"mDestLocLng\":" + destLng + ",\"mPassengerParams\":{\"mWithPet\":\"false\",\"mWithLuggage\":\"false\"},"
                + "\"mDriverParams\":{\"mCostPerKmDayTime\":2.0,\"mCostPerKmNightTime\":3.0,\"mCostPerStart\":5.0,\"mCostPerWaitingHour\":30.0,"
                + "\"mAvailableSeatsCount\":3,\"mPickupRadiusInTaxiMode\":50,\"mPickupRadiusInHitchHikingMode\":3,"
                + "\"mLuggageAllowed\":\"true\",\"mPetAllowed\":\"false\",\"mSmokingAllowed\":\"false\"}}");
        return id;
    }

    @Test
    public void passengerSeesDriverWithDestinationAsHitchHiking() throws Exception {
        final int hitchHiking = onlineDriver("kuba", 50.0646501, 19.9449799);
        final int taxi = onlineDriver("olek", -1.0, -1.0);
        signIn("ewa", false);
        // Both drivers reach the passenger's marker manager only through the app's sync with the
        // server, so the test polls.
        Screen.waitFor(() -> App.getMarkerManager().getMarkerByUser(hitchHiking) != null && App.getMarkerManager().getMarkerByUser(taxi) != null);
        assertEquals(4, App.getMarkerManager().getMarkerByUser(hitchHiking).getSubRoleType());
        assertEquals(3, App.getMarkerManager().getMarkerByUser(taxi).getSubRoleType());
        // the passenger's marker filters, as the settings screen saves them
        App.getMarkerManager().setShowTaxiDrivers(false);
        App.getMarkerManager().updateAllOnlineUsersMarkers();
        assertFalse(shown(taxi));
        assertTrue(shown(hitchHiking));
        App.getMarkerManager().setShowTaxiDrivers(true);
        App.getMarkerManager().setShowHichHikeDrivers(false);
        App.getMarkerManager().updateAllOnlineUsersMarkers();
        assertTrue(shown(taxi));
        assertFalse(shown(hitchHiking));
    }

    private static boolean shown(int userId) {
        // Reads the private visible flag of the marker's mMain object, so a hidden marker counts
        // as not shown even though the manager still holds it.
        Object marker = ReflectionHelpers.getField(App.getMarkerManager().getMarkerByUser(userId), "mMain");
        return ReflectionHelpers.<Boolean>getField(marker, "mVisible");
    }
}
