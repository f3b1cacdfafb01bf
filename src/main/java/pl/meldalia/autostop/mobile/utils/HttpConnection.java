/*
 * Fetches a URL with HttpURLConnection and returns the response body decoded as UTF-8. Malformed
 * URLs, I/O errors and calls made on the main thread are logged, and the method then returns
 * whatever text was read so far. That is usually an empty string, so an empty string comes back
 * both on failure and for an empty body.
 */
package pl.meldalia.autostop.mobile.utils;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnection {

    private static final String LOG_TAG = ""
            + HttpConnection.class.getSimpleName();

    public static String connect(String link) {
        Log.d(LOG_TAG, "connect to::URL::" + link);
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(link);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(
                    conn.getInputStream(), "UTF-8");

            // Load the results into a StringBuilder
            int read;
            // Reads up to 1024 chars at a time until read returns -1 at the end of the stream.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            in.close();
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "Error processing Places API URL", e);

        } catch (IOException e) {
            Log.w(LOG_TAG, "Error connecting to Places API", e);

        } catch (NetworkOnMainThreadException e) {
            Log.w(LOG_TAG, "Error connecting to Places API", e);

        } finally {
            // Runs on success and after every caught error, releasing the connection either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonResults.toString();
    }

}
