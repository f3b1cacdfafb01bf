/*
 * Prices a lift from the passenger's location to their destination using the driver's rates and a
 * directions response fetched by the base task. parseJson reads distance and duration, treated as
 * meters and seconds, from the first leg of the first route; it returns the distance and keeps the
 * duration in mDuration. processRetrievedValue then combines them with the start fee, the current
 * per-km price from PriceCalendar and the waiting-hour rate. The two steps share mDuration, so
 * processRetrievedValue relies on parseJson having run first on the same response.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.PriceCalendar;

/**
 *	Task calculating the cost of a lift from the passenger location to the passenger destination
 *
 */
public class CalculateLiftCostTask extends GetGoogleDirectionTask<Float> {

    public static final String LOG_TAG = CalculateLiftCostTask.class.getSimpleName();
    User mPassenger = null;
    User mDriver = null;
    /**
     * Written by parseJson and inflated in place by processRetrievedValue, so a second
     * processRetrievedValue call would inflate it again.
     */
    Float mDuration = 0f;


    /**
     * Assumed driving speed in km/h, converted to about 11.11 m/s when estimating the moving time.
     */
    protected static final float AVERAGE_SPEED = 40f;
    /**
     * Adds this fraction of the directions duration for traffic, so 1200 s becomes 1800 s.
     */
    protected static final float DISTANCE_TRAFFIC_RELATED_INCREASE_RATIO = 0.5f;

    /**
     * constructor
     *
     * @param passenger    Passenger
     * @param driver       Driver
     * @param onPostExecute callback receiving the calculated lift cost
     */
    public CalculateLiftCostTask(User passenger, User driver, OnPostExecute<Float> onPostExecute) {
        super(passenger.getLocation(), passenger.getDestLocation(), onPostExecute);
        mPassenger = passenger;
        mDriver = driver;
    }

    @Override
    protected Float parseJson(String json) {
        JSONObject googleJsonObject;
        JSONArray routesJson;
        JSONArray legsJson;
        JSONObject legJson;

        Float distance = null;

        try {
            // Create JSON Object from the retrieved directions
            googleJsonObject = new JSONObject(json);
            // extract the corresponding routes field
            routesJson = googleJsonObject.getJSONArray("routes");

            if (routesJson.length() > 0) {
                // extract the corresponding legs field
                legsJson = routesJson.getJSONObject(0).getJSONArray("legs");

                // Get the travel distance from the first leg of the first route
                if (legsJson.length() > 0) {
                    legJson = legsJson.getJSONObject(0);
                    // String.valueOf then parseFloat accepts the value whether the JSON parser
                    // produced an integer or a decimal.
                    distance = Float.parseFloat(String.valueOf(legJson.getJSONObject("distance").get("value")));
                    // Get the probable travel duration
                    mDuration = Float.parseFloat(String.valueOf(legJson.getJSONObject
                            ("duration").get("value")));
                }
            }
        } catch (JSONException e) {
            // A JSONException before the distance is read leaves it null, giving a null cost; one
            // thrown on the duration keeps the distance with mDuration unchanged.
            e.printStackTrace();
        }

        if (distance == null){
            Log.d(LOG_TAG, "parseJson::distance=null");
        }
        return distance;
    }

    @Override
    protected Float processRetrievedValue(Float distance) {
        Float liftCost;
        // Any missing input, including a null per-km price from PriceCalendar, yields a null cost
        // instead of a partial one.
        if (distance != null && mDuration != null
                && mDriver.getDriverParams().getCostPerStart() != null
                && mDriver.getDriverParams().getCostPerWaitingHour() != null
				&& PriceCalendar.getCurrentPricePerKm(mDriver) != null){
            Log.d(LOG_TAG, "processRetrievedValue::duration=" + mDuration + "; " +
                    "distance=" + distance);
            // Example: start fee 5, 2 per km, 10000 m gives 5 + 2 * 10000 / 1000 = 25 before
            // waiting.
            float costWithoutWaiting = mDriver.getDriverParams().getCostPerStart() +
                    PriceCalendar.getCurrentPricePerKm(mDriver) * distance / 1000f;
            Log.d(LOG_TAG, "processRetrievedValue::costWithoutWaiting=" + costWithoutWaiting);
            // Increase the duration to account for traffic
            mDuration = DISTANCE_TRAFFIC_RELATED_INCREASE_RATIO * mDuration + mDuration;
            // Waiting time is the inflated duration minus the time the distance takes at 40 km/h,
            // e.g. 1800 - 10000 / 11.11 = 900 s, which at 30 per hour adds 7.5 for a total of
            // 32.5; if the inflated duration is shorter, the result is negative and lowers the
            // total.
            float waitingCost = (mDuration - distance / (AVERAGE_SPEED * 1000f / 3600f));
            waitingCost = waitingCost / 3600f * mDriver.getDriverParams().getCostPerWaitingHour();
            Log.d(LOG_TAG, "processRetrievedValue::waitingCost=" + waitingCost);
			costWithoutWaiting += waitingCost;
			Log.d(LOG_TAG, "total liftCost=" + costWithoutWaiting);
			liftCost = costWithoutWaiting;
        } else {
			Log.d(LOG_TAG, "processRetrievedValue::Could not process lift cost: distance=" 
					+ distance + "mDuration=" + mDuration + "getCostPerStart()=" + 
					mDriver.getDriverParams().getCostPerStart() + "getCostPerWaitingHour()=" 
					+ mDriver.getDriverParams().getCostPerWaitingHour() 
					+ "getCurrentPricePerKm(mUser)" + PriceCalendar.getCurrentPricePerKm(mDriver));
			liftCost = null;
        }
        return liftCost;
    }

}
