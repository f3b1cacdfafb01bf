/*
 * Classifies the running device by matching the name from Devices.getDeviceName against fixed
 * manufacturer and model strings, and reports whether the keyguard is active. Manufacturer checks
 * are case-insensitive substring matches using App's locale, while model checks need an exact,
 * case-sensitive name. The is* helpers compare those results with the constants.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.KeyguardManager;
import android.content.Context;

import pl.meldalia.autostop.mobile.App;

public class DeviceUtils {

    public static final int MANUFACTURER_SAMSUNG = 1;
    public static final int MANUFACTURER_ASUS = 2;
    public static final int MANUFACTURER_LG = 3;
    public static final int MANUFACTURER_UNKNOWN = -1;

    public static final String MANUFACTURER_SAMSUNG_NAME = "Samsung";
    public static final String MANUFACTURER_ASUS_NAME = "Asus";
    public static final String MANUFACTURER_LG_NAME = "LG";

    public static final int DEVICE_SAMSUNG_GALAXY_S5 = 1;
    private static final String DEVICE_SAMSUNG_GALAXY_S5_NAME = "Samsung Galaxy S5";
    public static final int DEVICE_ASUS_NEXUS_7_2012 = 2;
    private static final String DEVICE_ASUS_NEXUS_7_2012_NAME = "Asus Nexus 7 (2012)";
    public static final int DEVICE_UNKNOWN = -1;

    public static int getManufacturer(){
        final String device = Devices.getDeviceName().toUpperCase(App.getLocale());
        // Tested in the order Samsung, LG, Asus, so a name containing several of them returns the
        // first. For example, "Asus Nexus 7 (2012)" yields MANUFACTURER_ASUS, and an unmatched
        // name yields -1.
        if (device.contains(MANUFACTURER_SAMSUNG_NAME.toUpperCase(App.getLocale())))
            return MANUFACTURER_SAMSUNG;
        else if (device.contains(MANUFACTURER_LG_NAME.toUpperCase(App.getLocale())))
            return MANUFACTURER_LG;
        else if (device.contains(MANUFACTURER_ASUS_NAME.toUpperCase(App.getLocale())))
            return MANUFACTURER_ASUS;
        else
            return MANUFACTURER_UNKNOWN;
    }

    public static int getDevice(){
        // Exact equality: "asus nexus 7 (2012)" in lower case would give DEVICE_UNKNOWN.
        final String device = Devices.getDeviceName();
        if (device.equals(DEVICE_SAMSUNG_GALAXY_S5_NAME))
            return DEVICE_SAMSUNG_GALAXY_S5;
        else if (device.equals(DEVICE_ASUS_NEXUS_7_2012_NAME))
            return DEVICE_ASUS_NEXUS_7_2012;
        else
            return DEVICE_UNKNOWN;
    }

    public static boolean isManufacturer(final int man){
        return (getManufacturer() == man);
    }

    public static boolean isDevice(final int dev){
        return (getDevice() == dev);
    }

    /**
     * Substring test, so isDeviceName("nexus") is true for "Asus Nexus 7 (2012)".
     */
    public static boolean isDeviceName(String name) {
        final String device = Devices.getDeviceName().toUpperCase(App.getLocale());
        return device.contains(name.toUpperCase(App.getLocale()));
    }

    public static boolean isScreenLocked(){
        KeyguardManager kMng = (KeyguardManager) App.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is, while the lock screen is showing.
        return kMng.inKeyguardRestrictedInputMode();
    }
}
