/*
 * Lets the user search for a destination: whenever the typed or submitted query is longer than two
 * characters, a background task fetches matching places. The result list puts local favorite and
 * recent places that also match the query first, then the fetched places. Each local group is
 * capped by a setting and may be followed by a "more" entry, and a NONE-typed entry ends it.
 * Static fields hold a chosen destination marker and place, plus a tentative pair that
 * selectAsDestination promotes. They belong to the class rather than an instance, so callers of
 * the static accessors see them without the activity running.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

public class DestinationSearchActivity extends Activity {

	private static final String LOG_TAG = DestinationSearchActivity.class
			.getName();
	private static final String COLOR_LIGHT_GRAY_STRING = "#f1f0f0";
	private ListView mSearchResults;
	private SearchView mSearchBar;
	private PlacesResultAdapter mAdapter;
	/**
	 * Set by saveCurrentDestination or selectAsDestination and cleared together with sCurrentPlace
	 * by removeCurrentDestintation.
	 */
	private static Marker sCurrentDestination = null;
	private static Place sCurrentPlace = null;

	/**
	 * Tentative choice, kept apart from the current one until selectAsDestination copies it over.
	 * removeTmpDestination clears only this pair.
	 */
	private static Marker sTmpDestination = null;
	private static Place sTmpPlace = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_destination_search);
		Log.d(LOG_TAG, "onCreate");

		// set GUI pointers
		mSearchResults = (ListView) findViewById(R.id.lvDestinationFavorites);

		// SearchView is only available from Honeycomb on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSearchBar = (SearchView) findViewById(R.id.svDestination);
			mSearchBar.setQueryHint(getSearchBarHint());

			// The bar is shown expanded and then has focus cleared. The focus listener that raises
			// the keyboard is registered only afterwards.
			mSearchBar.onActionViewExpanded();
			mSearchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Queries of two characters or fewer start no search. Returning true reports
					// the event as handled either way.
					if (query.length() > 2) {
						loadData(query);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Each change past two characters starts its own background search, and each
					// one that finishes replaces the list's adapter.
					if (newText.length() > 2) {
						loadData(newText);
					}
					return true;
				}
			});

			mSearchBar.clearFocus();
			mSearchBar
					.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								openKeyboard();
							}
						}
					});
		}
	}

	@Override
	protected void onPause() {
		closeKeyboardIfOpen();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshes the rows already shown. Before the first search mAdapter is null and this does
		// nothing.
		notifyDataSetChanged();

		super.onResume();
	}

	private void openKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void closeKeyboardIfOpen() {
		// The window token comes from the focused view, so hiding is attempted only when some view
		// has focus.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void loadData(final String searchText) {
		new AsyncTask<String, Void, ArrayList<Place>>() {

			@Override
			protected ArrayList<Place> doInBackground(String... params) {
				return (ArrayList<Place>) PlaceUtils.placeSearch(params[0], -1);
			}

			@Override
			protected void onPostExecute(ArrayList<Place> result) {
				// searchText is captured from the enclosing loadData call, so the local places are
				// filtered with the same query that produced these results.
				loadResultPlaces(result, searchText);
				super.onPostExecute(result);
			}
		}.execute(searchText);
	}

	private void loadResultPlaces(List<Place> results, String query) {
		// A null result leaves the current list as it was.
		if (mSearchResults != null && results != null) {
			List<Place> places = new ArrayList<Place>();

			// get local favorite places
			List<Place> allFavorPlaces = PlaceUtils.getFavorPlaces(-1);
			// Counted before filtering. The check further down compares the rows shown against
			// this unfiltered total.
			int allFavCount = allFavorPlaces.size();

			allFavorPlaces = PlaceUtils.searchPlaceManual(allFavorPlaces, query);

			if (allFavorPlaces.size() > 0) {
				int limitFav = Settings.getMaxFavorPlace();
				if (limitFav > allFavorPlaces.size()) {
					limitFav = allFavorPlaces.size();
				}
				for (int i = 0; i < limitFav; i++) {
					places.add(allFavorPlaces.get(i));
				}

				// Example: 10 favorites, 4 match, limit 3 gives 3 rows, then MORE_FAVORITE because
				// 3 < 10. With limit 5 the limit drops to 4, and 4 < 10 still adds it.
				if (limitFav < allFavCount) {
					places.add(new Place(PlaceType.MORE_FAVORITE));
				}
				places.add(new Place(PlaceType.NONE));
			}

			// get local recent places
			List<Place> allRecentPlaces = PlaceUtils.getRecentPlaces(-1);
			int allRecCount = allRecentPlaces.size();

			allRecentPlaces = PlaceUtils.searchPlaceManual(allRecentPlaces,
					query);

			if (allRecentPlaces.size() > 0) {
				int limitRec = Settings.getMaxRecentPlace();
				if (limitRec > allRecentPlaces.size()) {
					limitRec = allRecentPlaces.size();
				}
				for (int i = 0; i < limitRec; i++) {
					places.add(allRecentPlaces.get(i));
				}

				if (limitRec < allRecCount) {
					places.add(new Place(PlaceType.MORE_RECENT));
				}
				places.add(new Place(PlaceType.NONE));
			}

			// append search results
			places.addAll(results);
			setAdapter(places, query);
		}
	}

	private void setAdapter(List<Place> list, String query) {
		// A new adapter is built for every search and receives the query. The cast holds because
		// loadResultPlaces always passes an ArrayList.
		mAdapter = new PlacesResultAdapter(this,
				R.layout.destination_search_row, (ArrayList<Place>) list, query);

		mSearchResults.setAdapter(mAdapter);
	}

	private String getSearchBarHint() {
		return Html.fromHtml(
				"<font color =" + COLOR_LIGHT_GRAY_STRING + ">"
						+ App.getFromStrings(R.string.destination_search_bar_hint)
						+ "</font>").toString();
	}

	/**
	 * Public so other code can refresh the rows. It is a no-op until the first search has set an
	 * adapter.
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public static Marker getCurrentDestination() {
		return sCurrentDestination;
	}

	public static void saveCurrentDestination(Marker currentdestination) {
		DestinationSearchActivity.sCurrentDestination = currentdestination;
	}

	public static Place getCurrentPlace() {
		return sCurrentPlace;
	}

	public static void saveCurrentPlace(Place currentPlace) {
		DestinationSearchActivity.sCurrentPlace = currentPlace;
	}

	/**
	 * Clears marker and place together so they never refer to different choices.
	 */
	public static void removeCurrentDestintation() {
		DestinationSearchActivity.sCurrentDestination = null;
		DestinationSearchActivity.sCurrentPlace = null;
	}

	public static Marker getTmpDestination() {
		return sTmpDestination;
	}

	public static void saveTmpDestination(Marker tmpDestination) {
		DestinationSearchActivity.sTmpDestination = tmpDestination;
	}

	public static Place getTmpPlace() {
		return sTmpPlace;
	}

	public static void saveTmpPlace(Place tmpPlace) {
		DestinationSearchActivity.sTmpPlace = tmpPlace;
	}
	
	public static void removeTmpDestination() {
		sTmpDestination = null;
		sTmpPlace = null;
	}

	/**
	 * Copies the tentative pair without clearing it. If nothing tentative was saved, the current
	 * pair becomes null.
	 */
	public static void selectAsDestination() {
		sCurrentDestination = sTmpDestination;
		sCurrentPlace = sTmpPlace;
	}
}
