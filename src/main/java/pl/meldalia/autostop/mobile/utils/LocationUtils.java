/*
 * Small geometry and location helpers: planar distance and circle containment on PointF
 * coordinates, scaling a kilometre distance by the constant RAD, turning an Android Location into
 * a Maps LatLng, and checking whether the allowed-providers system setting includes gps.
 */
package pl.meldalia.autostop.mobile.utils;

import android.graphics.PointF;
import android.location.Location;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;

import org.apache.commons.lang3.StringUtils;

import pl.meldalia.autostop.mobile.App;

public class LocationUtils {

	public static final double RAD = 1.11e-05;
	public static final int METERS_IN_KM = 1000;

	public static final int SQUARE_POWER = 2;

	private LocationUtils() {
		
	}

	public static float getDistanceBetweenTwoPoints(PointF start, PointF finish) {
		float dist = (float) Math.sqrt(Math.pow(start.x - finish.x, SQUARE_POWER) + Math.pow(start.y - finish.y, SQUARE_POWER));
		return dist;
	}

	/**
	 * Compares squared distances, so no square root is taken, and a point exactly on the edge
	 * counts as inside. Example: centre (0,0), radius 5, point (3,4) gives 9 + 16 = 25 <= 25, so
	 * true.
	 */
	public static boolean isPointInCircle(PointF circleCenter, double radius, PointF pointToCheck) {

		double dx = Math.pow(pointToCheck.x - circleCenter.x, 2);
		double dy = Math.pow(pointToCheck.y - circleCenter.y, 2);

		double dr = Math.pow(radius, 2); 

		if (dx + dy <= dr) {
			return true; 
		} else {
			return false;
		}

	}

	public static Boolean isGpsOn() {

		String locationModeStr = 	
				Settings.Secure.getString( App.getAppContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		// isEmpty is true for both null and "", so a missing setting is reported as GPS off.
		if(StringUtils.isEmpty(locationModeStr)) {
			L.e("GPS IS COMPLETLY OFF!!!");
			return false;
		}
		
		// Any provider string that contains gps counts as on, whatever other providers are listed
		// with it.
		if(locationModeStr.contains("gps")) {
			L.d("GPS IS ON (available providers SDK<19 = "+locationModeStr+")");
			return true;
		} else {
			L.e("GPS IS OFF (available providers SDK<19 = "+locationModeStr+")");
			return false;
		}
	}

	/**
	 * Converts kilometres to metres, then scales by RAD: 5 km becomes 5000 m, and 5000 * 1.11e-05
	 * = 0.0555.
	 */
	public static double calculateKmToRadians(int distanceKm) {

		int distaneInMeters = distanceKm * METERS_IN_KM;

		return RAD * distaneInMeters;
	}

	public static LatLng getLatLngFromLocation(Location location) {

		return new LatLng(location.getLatitude(), location.getLongitude());

	}
}
