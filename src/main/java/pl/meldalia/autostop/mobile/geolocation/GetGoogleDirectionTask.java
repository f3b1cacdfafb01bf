/*
 * Fetches a driving route between two Locations from the Google Directions JSON service on a
 * background thread and hands a value derived from it to a callback. doInBackground builds the
 * request URL from the start and destination coordinates and reads the whole response body. It
 * passes the body to the subclass's parseJson and then through processRetrievedValue.
 * onPostExecute delivers that result, or null on failure, to the OnPostExecute given at
 * construction, and subclasses choose the result type E and how the JSON is read.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.meldalia.autostop.mobile.configuration.Settings;

public abstract class GetGoogleDirectionTask<E> extends AsyncTask<Void, Void, E> {

    public static final String LOG_TAG = GetGoogleDirectionTask.class.getSimpleName();

    public static final String JSON_ROUTES = "routes";
    public static final String JSON_LEGS = "legs";
    public static final String JSON_DISTANCE = "distance";
    public static final String JSON_VALUE = "value";
    public static final String JSON_DURATION = "duration";

    Location mStart = null;
    Location mDest = null;

    OnPostExecute<E> mOnPostExecute = null;

    /**
     * start and dest must be non-null before the task runs, since doInBackground reads their
     * coordinates without checks and a NullPointerException there is not caught.
     */
    public GetGoogleDirectionTask(Location start, Location dest, OnPostExecute<E> onPostExecute) {
        mStart = start;
        mDest = dest;
        mOnPostExecute = onPostExecute;
    }

    @Override
    protected E doInBackground(Void... params) {
        try {
            E retrievedValue;
            //http post
            String url = Settings.getGoogleApiUrl("http://maps.googleapis.com/maps/api/directions/json?origin="+mStart.getLatitude()+","+mStart.getLongitude()+"&destination="+mDest.getLatitude()+","+mDest.getLongitude()+"&mode=driving&sensor=false");

            Log.d(LOG_TAG, "GetGoogleDirectionTask::url::" + url);
            HttpPost httppost = new HttpPost(url);

            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    int resultByte;
                    // Reads one byte at a time until -1 marks the end of the stream, appending
                    // each byte as one char.
                    while((resultByte = is.read()) != -1) {
                        stringBuilder.append((char) resultByte);
                    }
                    // An empty body skips parsing and falls through to the final return of null.
                    if(stringBuilder.length() > 0) {
                        retrievedValue = parseJson(stringBuilder.toString());
                        return processRetrievedValue(retrievedValue);
                    }
                } finally {
                    // Closing in finally releases the stream on the return path and when parsing
                    // throws alike.
                    is.close();
                }
            } finally {
                // Shutting the connection manager down in finally frees the client's connections
                // even after a network exception.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on an empty body or after a caught network error, so onPostExecute then passes
        // null to the callback.
        return null;
    }

    /**
     * Hook applied after parsing; this default returns the parsed value unchanged, and subclasses
     * may convert it.
     */
    protected E processRetrievedValue(E value) {
        return value;
    }

    protected abstract E parseJson(String json);


    @Override
    protected void onPostExecute(E retrievedValueFromDirections) {
        if(mOnPostExecute != null) {
            mOnPostExecute.callBack(retrievedValueFromDirections);
        } else {
            Log.w(LOG_TAG, "onPostExecute::retrievedValueFromDirections=null");
        }
    }

}
