/*
 * Stand-in for Google's AdWords conversion tracking (an ad service, not reachable here): a
 * conversion is only written to the Android log.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    private static final String LOG_TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        Log.d(LOG_TAG, "conversion " + conversionId + "/" + label + " value " + value + " repeatable "
                + isRepeatable + " (not sent)");
    }
}
