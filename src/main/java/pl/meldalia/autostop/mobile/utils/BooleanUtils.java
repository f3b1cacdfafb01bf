/*
 * Inverts a nullable Boolean, returning the given default, or null in the one-argument form, when
 * the input is null.
 */
package pl.meldalia.autostop.mobile.utils;

public class BooleanUtils {

    public static Boolean reverseValue( Boolean value, Boolean defaultValue) {
        return ((value != null) ? Boolean.valueOf(! value.booleanValue()) : defaultValue);
    }

    public static Boolean reverseValue( Boolean value) {
        return reverseValue( value, null);
    }

}
