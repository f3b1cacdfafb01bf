/*
 * Requests the travel time by car between two Locations and delivers it in whole minutes.
 * parseJson takes the duration value in seconds from the first leg of the first route.
 * processRetrievedValue rounds it up to minutes before the base task hands it to the callback.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.location.Location;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTravelTimeTask extends GetGoogleDirectionTask<Integer> {

    public static final String LOG_TAG = GetTravelTimeTask.class.getSimpleName();

 

    public GetTravelTimeTask(Location start, Location dest, OnPostExecute<Integer> onPostExecute) {
        super(start, dest, onPostExecute);
        Log.d(LOG_TAG, "devtest::GetTravelTimeTask");
   }

    @Override
    protected Integer parseJson(String json) {
        Integer eta = null;
        try {
            JSONArray routes = new JSONObject(json).getJSONArray(JSON_ROUTES);
            // No routes or no legs leaves eta null, and a JSONException also yields null.
            if(routes.length() > 0) {
                JSONArray legs =  routes.getJSONObject(0).getJSONArray(JSON_LEGS);
                if(legs.length() > 0)  {
                    eta = Integer.parseInt(String.valueOf(legs.getJSONObject(0).getJSONObject(JSON_DURATION).get(JSON_VALUE)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(eta == null) {
            Log.d(LOG_TAG, "devtest::parseJson::eta=null");
        } else {
            Log.d(LOG_TAG, "devtest::parseJson::eta=" + eta);
        }
        return eta;
    }

    // converts seconds to minutes, rounded up
    @Override
    protected Integer processRetrievedValue(Integer eta) {
        // For 61 seconds, 61/60.0 is about 1.02, which ceils to 2; a null eta stays null.
        return eta != null ? (int)Math.ceil(eta/60.0D) : null;
    }
}
