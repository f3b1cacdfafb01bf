package pl.meldalia.autostop.mobile.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import pl.meldalia.autostop.mobile.App;

public class LangUtils {

    private static final String LOG_TAG = LangUtils.class.getSimpleName();

    /**
     * Switches the app to the language code lang (for example "pl" or "en"): it becomes the JVM
     * default locale, which App.getLocale() returns, and the locale of the app resources, so later
     * getString calls pick that language. A null or empty lang keeps the device language. Needs
     * App.getAppContext() to be set.
     */
    public static void change(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return;
        }

        Log.d(LOG_TAG, "change::lang::" + lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Resources res = App.getAppContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
