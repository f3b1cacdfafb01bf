/*
 * Wraps Google Places and Geocoding web requests, map marker drawing and the per-user place
 * history kept in user preferences. The search methods build a request URL with the app's Places
 * key, fetch JSON through HttpConnection and map it to Place or PlaceDetail objects, returning
 * null when parsing fails. The history methods read the PlaceHistory from App.getUserPrefs(), pick
 * the MyPlace stored under the current app user id, change its recents or favourites, and write
 * the whole history back through saveHistory. The geocoding helpers run their request in an
 * AsyncTask and block on get(), and getMostCity chains them to count how many points fall inside
 * each region's bounds.
 */
package pl.meldalia.autostop.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.place.MyPlace;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.place.PlaceDetail;
import pl.meldalia.autostop.mobile.place.PlaceHistory;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;

public class PlaceUtils {
	
	/**
	 * Tag for the Log.d calls in this class, including the ones inside the AsyncTask bodies.
	 */
	protected static final String LOG_TAG = PlaceUtils.class.getSimpleName();
	
	/**
     * Get Place Details
     * 
     * @param placeId
     * @return
     */
    public static PlaceDetail placeDetailSearch(String placeId) {
	// Stays null unless the response status is "OK" and the result object is non-empty; callers
	// get this null on any failure.
	PlaceDetail result = null;
	StringBuilder url;
	String responseJSON;
	JSONObject jsonObj;
	JSONObject jsonResult;
	try {
		Log.d(LOG_TAG, "placeDetailSearch::placeId::" + placeId);
	    // The details base URL has no query string, so the key starts it with "?", while the other
	    // search methods join theirs with "&".
	    String key = "?key="
		    + App.getAppContext().getString(R.string.app_gg_place_api_key);
	    url = new StringBuilder(Settings.getGoogleApiUrl("https://maps.googleapis.com/maps/api/place/details/json"));
	    url.append(key);
	    // placeId is appended without URL encoding.
	    url.append("&placeid=" + placeId);

	    responseJSON = HttpConnection.connect(url.toString());
	    // An empty body is raised as a JSONException so it takes the same catch path, and the
	    // method returns null.
	    if (responseJSON.equals("")) {
		throw new JSONException("");
	    }
	    jsonObj = new JSONObject(responseJSON);
	    if (jsonObj.getString("status").equals("OK")) {
		jsonResult = jsonObj.getJSONObject("result");
		if (jsonResult.length() > 0) {
		    // result is assigned before the fields are read. If a later getString or getJSONObject
		    // throws, the catch leaves it partly filled, and it is returned that way.
		    result = new PlaceDetail();
		    result.setId(jsonResult.getString("id"));
		    result.setPlaceId(jsonResult.getString("place_id"));
		    result.setName(jsonResult.getString("name"));
		    result.setReference(jsonResult.getString("reference"));
		    result.setIcon(jsonResult.getString("icon"));
		    result.setFormattedAddress(jsonResult
			    .getString("formatted_address"));
		    // The types are copied into a new list in response order.
		    ArrayList<String> types = new ArrayList<String>();
		    JSONArray jsonTypes = jsonResult.getJSONArray("types");
		    for (int i = 0; i < jsonTypes.length(); i++) {
			types.add(jsonTypes.getString(i));
		    }
		    result.setTypes(types);
		    PlaceDetail.Geometry geometry = new PlaceDetail.Geometry();
		    PlaceDetail.Location location = new PlaceDetail.Location();
		    JSONObject jsonGeometry = jsonResult
			    .getJSONObject("geometry");
		    location.setLat(jsonGeometry.getJSONObject("location").getDouble("lat"));
		    location.setLng(jsonGeometry.getJSONObject("location").getDouble("lng"));
		    geometry.setLocation(location);
		    result.setGeometry(geometry);

		}
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return result;
    }
    
    /**
     * Place Searching
     * 
     * @param input
     * @param limitResult
     * @return
     */
    public static ArrayList<Place> placeSearch(String input, int limitResult) {
	// Null on any exception. Otherwise it is a list, empty when there are no predictions or
	// limitResult is zero.
	ArrayList<Place> resultList = null;
	StringBuilder url;
	String responseJSON;
	try {
	    String key = "&key="
		    + App.getAppContext().getString(R.string.app_gg_place_api_key);
	    // The user text is URL-encoded as UTF-8; the UnsupportedEncodingException caught below can
	    // only come from this call.
	    String _input = "&input=" + URLEncoder.encode(input, "utf8");
	    url = new StringBuilder(Settings.getGoogleApiUrl("https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=true"));
	    url.append(key);
	    url.append(_input);

	    responseJSON = HttpConnection.connect(url.toString());
	    if (responseJSON.equals("")) {
		throw new JSONException("");
	    }
	    JSONObject jsonObj = new JSONObject(responseJSON);
	    JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

	    // Extract the Place descriptions from the results
	    if (limitResult > predsJsonArray.length()) {
		limitResult = predsJsonArray.length();
	    }
	    // The two checks make limitResult a count in the range 0 to length. With 8 predictions, 5
	    // gives 5, 20 gives 8 and -1 gives all 8.
	    if (limitResult < 0){
		limitResult = predsJsonArray.length();
	    }
	    resultList = new ArrayList<Place>();
	    for (int i = 0; i < limitResult; i++) {
		Place place = new Place();
		// Marked SEARCH, unlike the RECENT and FAVORITE types that the history methods below set.
		place.setPlaceType(PlaceType.SEARCH);
		place.setDescription(predsJsonArray.getJSONObject(i).getString(
			"description"));
		place.setPlaceId(predsJsonArray.getJSONObject(i).getString(
			"place_id"));
		resultList.add(place);
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}

	return resultList;
    }
    
    /**
     * AutoComplete
     * 
     * @param input
     * @param limitResult
     * @return
     */
    public static ArrayList<String> autoComplete(String input, int limitResult) {
	// Sends the same request as placeSearch but keeps only the description strings. An empty body
	// goes straight to the JSONObject constructor, which throws JSONException, so the method
	// returns null.
	ArrayList<String> resultList = null;
	StringBuilder url;
	String responseJSON;
	try {
	    String key = "&key="
		    + App.getAppContext().getString(R.string.app_gg_place_api_key);
	    String _input = "&input=" + URLEncoder.encode(input, "utf8");
	    url = new StringBuilder(Settings.getGoogleApiUrl("https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=true"));
	    url.append(key);
	    url.append(_input);

	    responseJSON = HttpConnection.connect(url.toString());
	    JSONObject jsonObj = new JSONObject(responseJSON);
	    JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

	    // Extract the Place descriptions from the results
	    if (limitResult > predsJsonArray.length()) {
		limitResult = predsJsonArray.length();
	    }
	    // Same clamp as placeSearch: a negative limit means every prediction, and a limit larger
	    // than the array becomes the array length.
	    if (limitResult < 0){
		limitResult = predsJsonArray.length();
	    }
	    resultList = new ArrayList<String>();
	    for (int i = 0; i < limitResult; i++) {
		resultList.add(predsJsonArray.getJSONObject(i).getString(
			"description"));
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}

	return resultList;
    }
    
    /**
     * Remove Destination Marker from current map
     */
    public static void removeDestinationData(){
	 // The null check skips remove() when no destination is set. Either way,
	 // DestinationSearchActivity then drops its stored reference.
	 if (DestinationSearchActivity.getCurrentDestination() != null) {
		 DestinationSearchActivity.getCurrentDestination().remove();
	    }
	    DestinationSearchActivity.removeCurrentDestintation();
    }
    
    /**
     * Add Destination Marker on map
     * 
     * @param map
     * @param location
     * @param des
     * @return
     */
    public static Marker addDestinationOnMap(GoogleMap map,LatLng location, String des){
    	// isClear is false, so earlier markers stay on the map; only the icon differs from
    	// addPlaceOnMap.
    	Marker marker =  addMarkerOnMap(map, location, des, R.drawable.ic_destination_place, false);
    	return marker;
    }
    
    /**
     * Add place marker on map
     * 
     * @param map
     * @param location
     * @param name
     * @return
     */
    public static Marker addPlaceOnMap(GoogleMap map, LatLng location, String name){
    	Marker marker =  addMarkerOnMap(map, location, name, R.drawable.ic_place, false);
    	return marker;
    }
    
    /**
     * Move the map camera to the given position
     * 
     * @param map
     * @param lat
     * @param lng
     */
    public static void gotoLocationOnMap(GoogleMap map, Double lat, Double lng){
    	// The Double arguments are unboxed for the LatLng constructor, so a null lat or lng throws
    	// NullPointerException.
    	gotoLocationOnMap(map, new LatLng(lat, lng));
    }
    
    /**
     * Move the map camera to the given position
     * 
     * @param map
     * @param location
     */
    public static void gotoLocationOnMap(GoogleMap map, LatLng location) {
	// moveCamera jumps without animation and keeps the current zoom level.
	map.moveCamera(CameraUpdateFactory.newLatLng(location));
    }
    
    /**
     * Add marker to google map
     * @param map
     * @param location
     * @param name
     * @param resId
     * @param isClear
     * @return
     */
    public static Marker addMarkerOnMap(GoogleMap map, LatLng location,
	    String name, int resId, boolean isClear) {
	Marker marker = null;
	// With a null map nothing is drawn and null is returned.
	if (map != null) {
	    if (isClear) {
		// clear removes everything drawn on the map, not only the markers added through this
		// class.
		map.clear();
	    }
	    MarkerOptions markerOption = new MarkerOptions();
	    markerOption.position(location);
	    markerOption.title(name);
	    markerOption.icon(BitmapDescriptorFactory.fromResource(resId));
	    marker = map.addMarker(markerOption);
	    // Each added marker also recentres the camera on itself and opens its info window showing
	    // name as the title.
	    gotoLocationOnMap(map, location);

	    marker.showInfoWindow();
	}
	return marker;

    }
    
    /**
     * Get recents Place of user
     * 
     * @param limitResult
     * @return
     */
    public static List<Place> getRecentPlaces(int limitResult){
    	// Always returns a list, never null. It is empty when there is no history, no entry for
    	// the current user, or no saved recents.
    	List<Place> recents = new ArrayList<Place>();
		PlaceHistory history = App.getUserPrefs().getPlaceHistory();
		int key = App.getUserService().getAppUserId();
		if (history != null) {
		    if (history.getMyPlace(key) != null) {
			MyPlace places = history.getMyPlace(key);
			List<Place> savedRecents = places.getRecents();
			if (savedRecents != null && savedRecents.size() > 0) {
			    if (limitResult > savedRecents.size()) {
				limitResult = savedRecents.size();
			    }
			    // display all
			    if (limitResult < 0){
				limitResult = savedRecents.size();
			    }
			    
			    // Walks backward from the last element, so the last saved entries come first. With
			    // 5 saved and limitResult 3, startIdx 4 and endIdx 1 give indices 4, 3, 2. With
			    // -1, endIdx is -1 and all 5 are returned; with 0 the loop does not run.
			    int index = savedRecents.size()-1;
			    int startIdx = index;
			    int endIdx = index-limitResult;
			    
			    for (int idx = startIdx; idx > endIdx; idx--) {
				recents.add(savedRecents.get(idx));
			    }
			}
		    }
		}
		
		return recents;
     }
    
    /**
     * Get favorite places of user
     * 
     * @param limitResult
     * @return
     */
    public static  List<Place> getFavorPlaces(int limitResult){
    	// Applies the getRecentPlaces rules to the favourites list: last element first, a negative
    	// limit means all, and the result is never null.
    	List<Place> favors = new ArrayList<Place>();
		PlaceHistory history = App.getUserPrefs().getPlaceHistory();
		int key = App.getUserService().getAppUserId();
		if (history != null) {
		    if (history.getMyPlace(key) != null) {
			MyPlace places = history.getMyPlace(key);
			List<Place> savedFavors = places.getFavourites();
			if (savedFavors != null && savedFavors.size() > 0) {
			    if (limitResult > savedFavors.size()) {
				limitResult = savedFavors.size();
			    }
			    // display all
			    if (limitResult < 0){
				limitResult = savedFavors.size();
			    }
			    
			    int index = savedFavors.size()-1;
			    int startIdx = index;
			    int endIdx = index-limitResult;
			    
			    for (int idx = startIdx; idx > endIdx; idx--) {
				favors.add(savedFavors.get(idx));
			    }
			}
		    }
		}
		
		return favors;
    }
    
    /**
     * Add recent place
     * 
     * @param place
     */
    public static void saveRecentPlace(Place place){
    	// The place is stored under the current app user id. A missing history or user entry is
    	// created here so the first save works.
    	int key = App.getUserService().getAppUserId();
		PlaceHistory history = App.getUserPrefs().getPlaceHistory();
		if(history == null){
			history = new PlaceHistory();
		}
    	MyPlace myPlace;
    	if(history.getMyPlace(key) != null)
    		myPlace = history.getMyPlace(key);
    	else
    		myPlace = new MyPlace();
    	// The passed Place object itself is retyped to RECENT before it is stored, so the caller's
    	// instance changes too.
    	place.setPlaceType(PlaceType.RECENT);
    	myPlace.addRecent(place);
    	// addRecent changes myPlace only in memory; saveHistory puts it under the key and persists
    	// the whole history.
    	saveHistory(history, key, myPlace);
    }
    
    /**
     * CLear all recent places
     */
    public static void clearAllRecentPlaces(){
    	int key = App.getUserService().getAppUserId();
		PlaceHistory placeHistory = App.getUserPrefs().getPlaceHistory();
		// A freshly created history has no user entry, so in that case the branch below is skipped
		// and nothing is written.
		if (placeHistory == null) {
		    placeHistory = new PlaceHistory();
		}
		MyPlace places = placeHistory.getMyPlace(key);
		if (places != null) {
			// Stored history is cleared first, then the in-memory history is saved back with this
			// user's recents emptied. This user's favourites and the other entries loaded with the
			// history are written again.
			App.getUserPrefs().clearPlaceHistory();
		    places.setRecents(new ArrayList<Place>());
		    saveHistory(placeHistory, key, places);
		}
    }
    
    /**
     * save the favorite place of user to history
     * @param place
     */
    public static void saveFavouritePlace(Place place){
    	// Sets FAVORITE on the caller's Place before adding it; the overload below lets the caller
    	// choose the type instead.
    	place.setPlaceType(PlaceType.FAVORITE);
    	int key = App.getUserService().getAppUserId();
		PlaceHistory history = App.getUserPrefs().getPlaceHistory();
		if(history == null){
			history = new PlaceHistory();
		}
    	MyPlace myPlace;
    	if(history.getMyPlace(key) != null){
    		myPlace = history.getMyPlace(key);
    	}else{
    		myPlace = new MyPlace();
    	}
    	myPlace.addFavorite(place);
    	saveHistory(history, key, myPlace);
    }
    
    /**
     * save the favorite place of user to history
     * 
     * @param place
     * @param type
     */
    public static void saveFavouritePlace(Place place, PlaceType type){
    	// Works like the one-argument form, but stores the given type, so an entry in the
    	// favourites list may carry any PlaceType.
    	place.setPlaceType(type);
    	int key = App.getUserService().getAppUserId();
		PlaceHistory history = App.getUserPrefs().getPlaceHistory();
		if(history == null){
			history = new PlaceHistory();
		}
    	MyPlace myPlace;
    	if(history.getMyPlace(key) != null){
    		myPlace = history.getMyPlace(key);
    	}else{
    		myPlace = new MyPlace();
    	}
    	myPlace.addFavorite(place);
    	saveHistory(history, key, myPlace);
    }
    
    /**
     * delete the place from favorite list
     * 
     * @param place
     */
    public static void deleteFavouritePlace(Place place) {
	int key = App.getUserService().getAppUserId();
	PlaceHistory history = App.getUserPrefs().getPlaceHistory();
	if (history == null) {
	    history = new PlaceHistory();
	}
	MyPlace places = history.getMyPlace(key);
	if (places != null) {
		App.getUserPrefs().clearPlaceHistory();
	    // Works on a copy, so the loop does not change the list MyPlace holds until setFavorites
	    // replaces it.
	    List<Place> newFavor = new ArrayList<Place>();
	    newFavor.addAll(places.getFavourites());
	    for (Place p : newFavor) {
		// Matches by placeId and removes only the first match. The break also ends the for-each
		// right after remove, which could otherwise throw ConcurrentModificationException on the
		// next step.
		if (p.getPlaceId().equals(place.getPlaceId())) {
		    newFavor.remove(p);
		    break;
		}
	    }
	    places.setFavorites(newFavor);
	    saveHistory(history, key, places);
	}
    }
    
    /**
     * Search place manual from predefined list
     * 
     * @param places
     * @param desc
     * @return
     */
    @SuppressLint("DefaultLocale")
    public static List<Place> searchPlaceManual(List<Place> places, String desc){
    	// Case-insensitive substring match in the default locale that keeps input order; an empty
    	// desc matches every place.
    	List<Place> results = new ArrayList<Place>();
    	for (Place p : places){
    		if(p.getDescription().toLowerCase().contains(desc.toLowerCase())){
    			results.add(p);
    		}
    	}
    	return results;
    }
    
    // Save place history with key is user id
    private static void saveHistory(PlaceHistory history, Integer key, MyPlace places){
    	// Puts places under the user id in the history object, then persists the whole history;
    	// each change above is saved only through this call.
    	history.saveMyPlace(key, places);
		App.getUserPrefs().savePlaceHistory(history);

    }
    
    /**
     * Checks if is constain location.
     *
     * @param boundSw the bound sw
     * @param boundNe the bound ne
     * @param location the location
     * @return true, if is constain location
     */
    public static boolean isConstainLocation(LatLng boundSw, LatLng boundNe, LatLng location){
    	// Returns false when any argument is null. LatLngBounds takes the southwest corner first,
    	// while getBoundsByAddress puts northeast at index 0, so that array must be swapped before
    	// calling this.
    	if(boundSw != null && boundNe != null && location !=null){
    		LatLngBounds boundCity = new LatLngBounds(boundSw, boundNe);
    		return boundCity.contains(location);
    	}
    	
    	return false;
    }
    
    /**
     * Pairs a region name with how many locations fell inside its bounds; getMostCity builds
     * these.
     */
    public static class CityCount{
    	private String mCityName;
    	private int mCount;
    	public CityCount(String name, int count){
    		this.mCityName = name;
    		this.mCount = count;
    	}
    	public String getCityName() {
    		return mCityName;
    	}
    	public void setCityName(String mCityName) {
    		this.mCityName = mCityName;
    	}
    	public int getCount() {
    		return mCount;
    	}
    	public void setCount(int mCount) {
    		this.mCount = mCount;
    	}
    	
    }
    
    /**
     * Holds a region name with its southwest and northeast corners; getCityNameAndBound fills it
     * and getMostCity reads it for its bounds test.
     */
    public static class CityBound{
    	private String mCityName;
    	private LatLng mSouthwest;
    	private LatLng mNortheast;
    	
		public String getCityName() {
			return mCityName;
		}
		public void setCityName(String mCityName) {
			this.mCityName = mCityName;
		}
		public LatLng getSouthwest() {
			return mSouthwest;
		}
		public void setSouthwest(LatLng mSouthwest) {
			this.mSouthwest = mSouthwest;
		}
		public LatLng getNortheast() {
			return mNortheast;
		}
		public void setNortheast(LatLng mNortheast) {
			this.mNortheast = mNortheast;
		}
    	
    }
    
    /**
     * Gets the bounds by address.
     *
     * @param address the address
     * @return the bounds by address
     * @throws InterruptedException the interrupted exception
     * @throws ExecutionException the execution exception
     */
    public static LatLng[] getBoundsByAddress(final String address) throws InterruptedException, ExecutionException{
    	// The request runs in an AsyncTask, but get() below blocks the calling thread until
    	// doInBackground finishes, so the method is synchronous for its caller.
    	AsyncTask<Void, Void, LatLng[]> task = new AsyncTask<Void, Void, LatLng[]>() {
	
			@Override
			protected LatLng[] doInBackground(Void... params) {
				// Always has length two, with index 0 northeast and index 1 southwest. Both stay
				// null if the status is not OK, there are no results, or parsing fails.
				LatLng[] results = new LatLng[2];
				LatLng northeast = null;
				LatLng southwest = null;
				final String mBoundApi = "http://maps.googleapis.com/maps/api/geocode";
				final String mOutJson = "/json";
				try {
					StringBuilder sb = new StringBuilder(mBoundApi + mOutJson);
					sb.append("?sensor=false");
					sb.append("&address="+URLEncoder.encode(address, "utf8"));
					String result = HttpConnection.connect(sb.toString());
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getString("status").equals("OK")){
						JSONArray resultsArray = jsonObj.getJSONArray("results");
						if(resultsArray.length() > 0){
							// Only the first geocoding result is used. If its geometry.bounds is
							// absent, the JSONException leaves both entries null.
							JSONObject bounds = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("bounds");
							JSONObject northeastJson = bounds.getJSONObject("northeast");
							JSONObject southwestJson = bounds.getJSONObject("southwest");
							// Coordinates are read as strings and parsed, so non-numeric text
							// raises NumberFormatException, which is caught below.
							northeast = new LatLng(Double.parseDouble(northeastJson.getString("lat")), Double.parseDouble(northeastJson.getString("lng"))); 
							southwest = new LatLng(Double.parseDouble(southwestJson.getString("lat")), Double.parseDouble(southwestJson.getString("lng")));

							results[0] = northeast;
							results[1] = southwest;
							Log.d(LOG_TAG,"getBoundsByAddress::LatLng::"+(northeast==null?"null":northeast.toString())+","+(southwest==null?"null":southwest.toString()));
						}
						
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (java.lang.NumberFormatException e){
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				return results;
			}
	
		}.execute();
		// InterruptedException and ExecutionException from get() are passed on to the caller.
		LatLng[] bound =  task.get();
		return bound;
    }
    
    /**
     * get the city name and bound
     * 
     * @param lat
     * @param lng
     * @return the city and bound
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static CityBound getCityNameAndBound(final double lat, final double lng) throws InterruptedException, ExecutionException{
    	// Runs a reverse-geocoding request for lat,lng and blocks on get() the same way as
    	// getBoundsByAddress. Returns null when no result matches or parsing fails.
    	AsyncTask<Void, Void, CityBound> task = new AsyncTask<Void, Void, CityBound>() {
	
			@Override
			protected CityBound doInBackground(Void... params) {
				LatLng[] cityBound = new LatLng[2];
				LatLng northeast = null;
				LatLng southwest = null;
				final String mBoundApi = "http://maps.googleapis.com/maps/api/geocode";
				final String mOutJson = "/json";
				CityBound city = null;
				try {
					StringBuilder sb = new StringBuilder(mBoundApi + mOutJson);
					sb.append("?sensor=false");
					// The doubles are appended through string concatenation, so lat 52.23 and lng
					// 21.01 give latlng=52.23,21.01.
					sb.append("&latlng="+lat+","+lng);
					String result = HttpConnection.connect(sb.toString());
					JSONObject jsonObj = new JSONObject(result);
					JSONArray results = jsonObj.getJSONArray("results");
					String status = jsonObj.getString("status");
					// check result from server
					if(status.equals("OK") && results.length()>0){
						
						final int mLength = results.length();
						// Results are scanned from last to first and the method returns on the
						// first match. Among several results typed administrative_area_level_1,
						// the one latest in the array wins.
						for(int i = mLength-1; i>=0 ;i--){
							JSONArray types = results.getJSONObject(i).getJSONArray("types");
							boolean isCity = false;
							if(types.length() > 0){
								for(int j = 0; j< types.length() ; j++){
									if(types.getString(j).equals("administrative_area_level_1")){
										isCity = true;
										break;
									}
								}
							}
							if(isCity){
								// get city name
								JSONArray addressComponents =results.getJSONObject(i).getJSONArray("address_components");
								// The name comes from the first address component of the matched
								// result.
								String cityName = addressComponents.getJSONObject(0).getString("long_name");
								
								// If the matched result has no geometry.bounds, JSONException is
								// thrown and the method returns null without trying earlier
								// results.
								JSONObject bounds = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("bounds");
								JSONObject northeastJson = bounds.getJSONObject("northeast");
								JSONObject southwestJson = bounds.getJSONObject("southwest");
								northeast = new LatLng(Double.parseDouble(northeastJson.getString("lat")), Double.parseDouble(northeastJson.getString("lng"))); 
								southwest = new LatLng(Double.parseDouble(southwestJson.getString("lat")), Double.parseDouble(southwestJson.getString("lng")));

								cityBound[0] = northeast;
								cityBound[1] = southwest;
								
								city = new CityBound();
								city.setCityName(cityName);
								city.setNortheast(cityBound[0]);
								city.setSouthwest(cityBound[1]);
								
								return city;
							}
						}
						
						
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (java.lang.NumberFormatException e){
					e.printStackTrace();
				}
				
				return city;
			}
	
		}.execute();
		CityBound city =  task.get();
		return city;
    }
    
    public static String getCityNameFromLocation(Context context, LatLng location){
    	// Geocoder works on the calling thread and may block; the default locale sets the language
    	// of the returned names.
    	Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
        List<Address> list = null;
        String result = null;
        // Only one address is requested, and its locality becomes the result.
        int maxResult = 1;
        try {
            list = geoCoder.getFromLocation(
            		location.latitude,
            		location.longitude, maxResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the lookup throws IOException, finds nothing, or the address has no locality.
        if (list != null && list.size() > 0) {
            Address address = list.get(0);
            Log.d(LOG_TAG,"getCityNameFromLocation::address::"+address.getLocality());
            result = address.getLocality();
            
        } 
        return result;
    }
    
    /**
     * Returns null for an empty list or when the first location's region cannot be resolved.
     * Otherwise it returns one CityCount per region found.
     */
    public static List<CityCount> getMostCity(List<LatLng> locations){
    	List<CityCount> results = null;
    	if(locations.size() >0){
    		int count = 0;
        	List<LatLng> outOfBound = new ArrayList<LatLng>();
        	CityBound cityBound = null;
        	// get city bound of current city
			try {
				// The region is taken from the first location only; every location is then tested
				// against that region's bounds.
				cityBound = PlaceUtils.getCityNameAndBound(locations.get(0).latitude, locations.get(0).longitude);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			if(cityBound != null){
				for(LatLng location : locations){
                	// The bounds are passed southwest then northeast, the order LatLngBounds
                	// needs. With points A and B in the first region and C outside, this pass
                	// records a count of 2 and the recursion handles [C].
                	if(PlaceUtils.isConstainLocation(cityBound.getSouthwest(), cityBound.getNortheast(), location)){
                		count++;
                	}else{
                		outOfBound.add(location);
                	}
                }
				results = new ArrayList<PlaceUtils.CityCount>();
				results.add(new CityCount(cityBound.getCityName(), count));
                // re-iterate for processing locations out of cityBound
				List<CityCount> otherCityResults = getMostCity(outOfBound);
                if(otherCityResults != null){
                	results.addAll(otherCityResults);
                }
			}
    	}
    	return results;
    }
}
