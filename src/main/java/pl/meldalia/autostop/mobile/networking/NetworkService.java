/*
 * Checks device connectivity and server reachability, and keeps named traffic counters.
 * performNetworkChecks first tests the active network synchronously and shows a toast when it is
 * down. It then starts an AsyncTask that requests the REST test URL on a background thread and
 * shows a toast on the main thread if that request fails. The server check starts whether or not
 * the device reported a connection. Counters are NetworkStats objects held in a map by id, plus
 * one static session counter.
 */
package pl.meldalia.autostop.mobile.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;

/**
 * This class is responsible for networking
 * Checks if network connection exist, checks data transfer etc
 *
 */
public class NetworkService {

  protected static final String LOG_TAG = "" + NetworkService.class.getSimpleName();

  /**
   * Created when the class is first loaded, so its byte counts run from that point.
   */
  private static NetworkStats sSessionNetStats = new NetworkStats( "session" );
  private boolean mWorking = false;
  /**
   * Keyed by a caller-chosen id. Adding an id that already exists replaces its counter, which
   * restarts that id's counts from the current totals.
   */
  HashMap<String, NetworkStats> mNetStatsMap = new HashMap<>();

  public NetworkService() {
    mWorking = true;
    Log.d("mastest3", "INIT: NetworkService initiated");
  }

  public boolean isWorking() {
    return mWorking;
  }

  /**
   * Checks if network conn exist and if server is reachable
   */
  public void performNetworkChecks() {
    this.isOnline();
    this.isConnectedToServer();
  }

  public static NetworkStats getSessionNetStats() {
    return sSessionNetStats;
  }

  public void addNewNetStatsObject( String netStatsId ) {
    if( netStatsId == null ) {
      Log.w( LOG_TAG, "addNewNetStatsObject:: netStatsId == null!! No netStats object has been created!!" );
      return;
    }
    NetworkStats netStats = new NetworkStats( netStatsId );
    mNetStatsMap.put( netStatsId, netStats );
  }

  /**
   * Returns null for an id that was never added or has since been removed.
   */
  public NetworkStats getNetStatsObject( String netStatsId ) {
    return mNetStatsMap.get( netStatsId );
  }

  public NetworkStats removeNetStatsObject( String netStatsId ) {
    return mNetStatsMap.remove( netStatsId );
  }

  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService( Context.CONNECTIVITY_SERVICE );
    // Offline means there is no active network or it is not connected. The toast is shown on every
    // offline result, before the flag is returned.
    boolean isConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    if( ! isConnected ) {
      Toast.makeText( App.getAppContext(), R.string.device_internet_connection_error_msg, Toast.LENGTH_LONG ).show();
    }
    return isConnected;
  }

  public void isConnectedToServer() {
    new CheckServerConnection().execute( Settings.REST_SERVER_API_TEST_URL );
  }

  private static class CheckServerConnection extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground( String... sUrl ) {

      HttpURLConnection urlc = null;
      try {
        URL url = new URL( sUrl[0] );
        urlc = (HttpURLConnection) url.openConnection();
        urlc.setRequestProperty( "User-Agent", "Android Application" );
        urlc.setRequestProperty( "Connection", "close" );
        urlc.setConnectTimeout( 10000 ); // 10s timeout
        urlc.connect();

        // Only status 200 counts as reachable. Any other code, or any thrown error including a
        // connect timeout, falls through to the false return below.
        if( urlc.getResponseCode() == 200 ) {
          Log.d( LOG_TAG, "REST Server " + sUrl[0] + " is reachable" );
          return true;
        }
      } catch( Throwable e ) {
        e.printStackTrace();
      } finally {
        // Runs on success and failure alike, so the connection is released whichever way the try
        // block ends.
        if( urlc != null ) {
          urlc.disconnect();
        }
      }

      Log.e( LOG_TAG, "REST Server " + sUrl[0] + " is unreachable" );
      return false;
    }

    /**
     * Runs on the main thread after doInBackground, which is why the toast is shown here and not
     * in the background method.
     */
    protected void onPostExecute( Boolean isConnected ) {
      if( ! isConnected ) {
        try {
          Toast.makeText( App.getAppContext(), R.string.server_connection_error_msg, Toast.LENGTH_LONG ).show();
        } catch( Exception e ) {
          e.printStackTrace();
        }

      }
    }
  }
}
