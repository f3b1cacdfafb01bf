/*
 * Parses a float from text, returning null instead of throwing when it is not a number.
 */
package pl.meldalia.autostop.mobile.utils;

public class NumberUtils {

	public static Float convertFloatFromString(String value) {

		Float floatVal;

		try {
			floatVal = Float.parseFloat(value);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			floatVal = null;
		}

		return floatVal;

	}
}
