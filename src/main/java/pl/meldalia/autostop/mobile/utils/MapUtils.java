/*
 * Starts the route tasks that compute the travel time between the app user and another user, and
 * the cost of a lift. It first checks that the locations and driver price fields those tasks need
 * are present. Travel time can be fetched by blocking on the task or delivered to an OnPostExecute
 * callback, while the cost comes only through a callback. When input is missing, nothing is
 * started: the asynchronous methods only log, and the blocking one returns null.
 */
package pl.meldalia.autostop.mobile.utils;

import android.util.Log;

import java.util.concurrent.ExecutionException;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.geolocation.CalculateLiftCostTask;
import pl.meldalia.autostop.mobile.geolocation.GetTravelTimeTask;
import pl.meldalia.autostop.mobile.geolocation.OnPostExecute;
import pl.meldalia.autostop.mobile.users.User;

public class MapUtils {

    public static final String LOG_TAG = MapUtils.class.getSimpleName();

    /**
     * Blocks the calling thread on get() until the task finishes, with the app user as origin and
     * the other user as destination. Returns null for a null user, a missing location on either
     * side, or an interrupted or failed task.
     */
    public static Integer calculateEtaToUserSync(User user) {

        if (user == null) {
            Log.d(LOG_TAG, "calculateEtaToUser::user=null");
            return null;
        }

        if (App.getUserService().getAppUser().getLocation() != null && user.getLocation() != null) {

            GetTravelTimeTask task = new GetTravelTimeTask(App.getUserService().getAppUser().getLocation(), user.getLocation(), null);


            try {
                return task.execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static void calculateEtaToUserAsync(User user, OnPostExecute<Integer> callback) {

        if (user == null) {
            Log.d(LOG_TAG, "calculateEtaToUser::user=null");
        } else {
            if (App.getUserService().getAppUser().getLocation() != null && user.getLocation() != null) {
                // When the app user's role is 2, the app user is the origin; for any other role
                // the two locations swap, so the direction of travel depends on that role. When a
                // location is missing, the callback is never called.
                if (App.getUserService().getAppUserRole().intValue() == 2) {
                    GetTravelTimeTask task = new GetTravelTimeTask(App.getUserService().getAppUser().getLocation(), user.getLocation(), callback);
                    task.execute();
                } else {
                    GetTravelTimeTask task = new GetTravelTimeTask(user.getLocation(), App.getUserService().getAppUser().getLocation(), callback);
                    task.execute();
                }
            }
        }
    }

    /**
     * Needs the passenger's current location and a valid destination, plus the driver's start
     * cost, waiting-hour cost and current per-km price from PriceCalendar. If any of these is
     * missing it only logs, and the callback is never called.
     */
    public static void calculateLiftCost(User passenger, User driver, OnPostExecute<Float> callback) {
        if (passenger.getLocation() == null || !passenger.isDestLocationValid()) {
            Log.d(LOG_TAG, "calculateLiftCost::Locations are invalid - user.getLocation()=" +
                    passenger.getLocation() + "; user.getDestLocation()=" + passenger.getDestLocation());
        } else {
            if (driver.getDriverParams().getCostPerStart() == null || driver.getDriverParams().getCostPerWaitingHour() == null
                    || PriceCalendar.getCurrentPricePerKm(driver)==null) {
                Log.d(LOG_TAG, "calculateLiftCost::Driver params are invalid - getCostPerStart()=" +
                        driver.getDriverParams().getCostPerStart() + "; getCostPerWaitingHour()=" + driver.getDriverParams().getCostPerWaitingHour() +
                        "; getCurrentPricePerKm()=" + PriceCalendar.getCurrentPricePerKm(driver));
            } else {
                CalculateLiftCostTask task = new CalculateLiftCostTask(passenger, driver, callback);
                task.execute();
            }
        }
    }
}
