package pl.meldalia.autostop.mobile.utils;

import android.os.Build;

import java.util.Locale;

public class Devices {

    /**
     * Market names of the devices DeviceUtils.getDevice compares against, keyed by the start of
     * Build.DEVICE (the board code name): the 2012 and 2013 Nexus 7 share Build.MODEL "Nexus 7", and
     * the Galaxy S5 has a different Build.MODEL in each region.
     */
    private static final String[][] KNOWN_DEVICES = {
            {"grouper", "Asus Nexus 7 (2012)"},
            {"tilapia", "Asus Nexus 7 (2012)"},
            {"klte", "Samsung Galaxy S5"},
            {"k3g", "Samsung Galaxy S5"},
    };

    /**
     * Returns the manufacturer followed by the model, with the first letter upper-cased, for
     * example "Samsung SM-G900F" or "LGE Nexus 5". The manufacturer is not repeated when the model
     * already starts with it. The devices in KNOWN_DEVICES get their market name instead.
     */
    public static String getDeviceName() {
        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        for (String[] known : KNOWN_DEVICES) {
            if (device.startsWith(known[0])) {
                return known[1];
            }
        }

        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
