/*
 * Keeps one process-wide flag for whether WiFi or mobile data is connected or connecting, and
 * passes changes on to listeners. The first registerListener call registers a connectivity
 * broadcast receiver on the application context. Each broadcast recomputes the state and, only
 * when it differs from the cached value, stores it and calls every registered listener. All state
 * is static, so every caller shares the same flag and listener set. ViewEnableListener uses this
 * to keep a view enabled only while connected.
 */
package pl.meldalia.autostop.mobile.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Holder for network state
 */
public class NetworkStateHolder {

  private static NetworkStateReceiver sReceiver;
  /**
   * Copy-on-write set, so duplicates are ignored. Listeners may remove themselves during
   * notification because iteration runs over a snapshot.
   */
  private static Set<NetworkStateListener> mListeners;
  /**
   * Starts false, so the first broadcast that finds a connection counts as a change and notifies
   * listeners. Until a broadcast arrives, hasNetworkConnection returns this initial value.
   */
  private static Boolean hasNetworkConnection = false;

  public static void registerListener( NetworkStateListener listener ) {
    // The receiver is registered once, for the first listener; later calls only add to the set.
    if( sReceiver == null ) {
      register();
    }
    if( mListeners == null ) {
      mListeners = new CopyOnWriteArraySet<>();
    }
    mListeners.add( listener );
  }

  public static void unregisterListener( NetworkStateListener listener ) {
    if( mListeners != null ) {
      mListeners.remove( listener );
    }
  }

  public static void enableViewOnNetworkAvailable( View v ) {
    registerListener( new ViewEnableListener( v ) );
  }

  private static void register() {
    if( mListeners == null ) {
      mListeners = new CopyOnWriteArraySet<>();
    }

    IntentFilter filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
    sReceiver = new NetworkStateReceiver();
    App.getAppContext().registerReceiver( sReceiver, filter );
  }

  private static void unregister() {
    App.getAppContext().unregisterReceiver( sReceiver );
    // Clearing the reference makes a later registerListener register a fresh receiver.
    sReceiver = null;
  }

  public static boolean hasNetworkConnection() {
    if( hasNetworkConnection == null ) {
      hasNetworkConnection = getUpdatedNetworkConnection();
    }
    return hasNetworkConnection;
  }

  private static boolean getUpdatedNetworkConnection() {

    ConnectivityManager mConnectivityManager = (ConnectivityManager) App.getAppContext().getSystemService( Context.CONNECTIVITY_SERVICE );

    NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

    NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
    NetworkInfo mobileNetworkInfo = mConnectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

    // The active-network flags are only logged; the returned result depends on the WiFi and mobile
    // flags alone.
    boolean isConnected = networkInfo != null && networkInfo.isConnected(); // get the information from the active network

    boolean isConnectedOrConnecting = networkInfo != null && networkInfo.isConnectedOrConnecting(); // check if there is any connection available

    boolean isWifiConnected = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    boolean isWifiConnectedOrConnecting = wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting();

    boolean isMobileConnected = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
    boolean isMobileConnectedOrConnecting = mobileNetworkInfo != null && mobileNetworkInfo.isConnectedOrConnecting();

    if( wifiNetworkInfo != null ) {
      L.d( "WIFI network isAvailable = " + wifiNetworkInfo.isAvailable() );
      L.d( "WIFI network isConnected = " + wifiNetworkInfo.isConnected() );
      L.d( "WIFI network isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting() );
      L.d( "WIFI network extraInfo = " + wifiNetworkInfo.getExtraInfo() );
    } else {
      L.d( "WIFI network == null" );
    }

    if( mobileNetworkInfo != null ) {
      L.d( "MOBILE network isAvailable = " + mobileNetworkInfo.isAvailable() );
      L.d( "MOBILE network isConnected = " + mobileNetworkInfo.isConnected() );
      L.d( "MOBILE network isConnectedOrConnecting = " + mobileNetworkInfo.isConnectedOrConnecting() );
      L.d( "MOBILE network extraInfo = " + mobileNetworkInfo.getExtraInfo() );
    } else {
      L.d( "MOBILE network == null" );
    }

    if( networkInfo != null ) {
      L.d( "ACTIVE network (" + networkInfo.getTypeName() + ") isAvailable = " + networkInfo.isAvailable() );
      L.d( "ACTIVE network (" + networkInfo.getTypeName() + ") isConnected = " + networkInfo.isConnected() );
      L.d( "ACTIVE network (" + networkInfo.getTypeName() + ") isConnectedOrConnecting = " + networkInfo.isConnectedOrConnecting() );
      L.d( "ACTIVE network extraInfo = " + networkInfo.getExtraInfo() );
    } else {
      L.d( "ACTIVE network == null" );
    }

    boolean hasNetworkConnection = isWifiConnected || isMobileConnected;
    boolean hasNetworkConnectionOrConnecting = isWifiConnectedOrConnecting || isMobileConnectedOrConnecting;

    L.d( "network is connected = " + isConnected );
    L.d( "network is any connected = " + hasNetworkConnection );
    L.d( "network is any connected or connecting = " + hasNetworkConnectionOrConnecting );
    // Returns connected-or-connecting, so a link still being set up already counts as available.
    // For example, WiFi connecting with mobile down gives true.
    return hasNetworkConnectionOrConnecting;
  }

  private static class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {

      L.d( "onReceive" );
      if( intent != null ) {

        String action = intent.getAction();

        if( ConnectivityManager.CONNECTIVITY_ACTION.equals( action ) ) {
          boolean networkConnection = getUpdatedNetworkConnection();
          L.d( "getUpdatedNetworkConnection = " + networkConnection );
          // Listeners hear only real transitions, and broadcasts that repeat the cached state are
          // dropped.
          if( hasNetworkConnection.booleanValue() != networkConnection ) {
            hasNetworkConnection = networkConnection;
            for( Iterator<NetworkStateListener> i = mListeners.iterator(); i.hasNext(); ) {
              L.d( "invoking onNetworkConnectionChanged..." );
              i.next().onNetworkConnectionChanged( hasNetworkConnection );
            }

          }
        }
      } else {
        L.e( "intent == null" );
      }
    }
  }

  public static class ViewEnableListener implements NetworkStateListener {

    private WeakReference<View> mViewRef;

    public ViewEnableListener( View view ) {
      mViewRef = new WeakReference<>( view );
      // Applies the cached state right away, because the listener is called only on later changes.
      view.setEnabled( hasNetworkConnection() );
    }

    @Override
    public void onNetworkConnectionChanged( boolean isNetworkAvailable ) {

      L.d( "isNetworkAvailable = " + isNetworkAvailable );
      View v = mViewRef.get();
      // Once the view has been garbage collected, the listener removes itself from the shared set
      // instead of acting.
      if( v == null ) {
        mListeners.remove( this );
      } else {
        v.setEnabled( isNetworkAvailable );
      }
    }
  }

  /**
   * Callbacks come from the receiver's onReceive, which Android runs on the main thread for a
   * receiver registered without a handler.
   */
  public interface NetworkStateListener {

    public void onNetworkConnectionChanged( boolean isNetworkAvailable );
  }
}
