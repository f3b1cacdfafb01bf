/*
 * Reacts to connectivity changes reported by NetworkStateHolder once register has been called. On
 * each change it may show a lost or restored toast and records when the connection was lost. It
 * also updates the action bar logo icon state and marks the app user online or offline without
 * committing. On a loss it schedules a check that shows an error dialog if the network is still
 * down after the configured delay.
 */
package pl.meldalia.autostop.mobile.networking;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Application network handler.
 */
public class NetworkStateHandler implements NetworkStateHolder.NetworkStateListener {

  /**
   * Null while connected, otherwise the moment of the latest reported loss.
   */
  private DateTime mConnectionLostDate = null;

  private Handler mHandler = new Handler();

  private static final String ERROR_CONNECTION_DIALOG_ID = "ERROR_CONNECTION_DIALOG_ID";
  private static final long MINIMUM_TIME_TO_START = 0L;

  public void register() {
    NetworkStateHolder.registerListener( this );
  }

  public void unregister() {
    NetworkStateHolder.unregisterListener( this );
  }

  @Override
  public void onNetworkConnectionChanged( boolean isNetworkAvailable ) {

    L.d( "network connection state has changed -> isNetworkAvailable = " + isNetworkAvailable );

    boolean doShowConnectionInfoToast = Settings.showConnectionInfoToast();

    if( doShowConnectionInfoToast ) {
      if( ! isNetworkAvailable ) {
        Toast.makeText( App.getAppContext(),
                        R.string.network_connection_lost,
                        Toast.LENGTH_LONG ).show();
      } else if( mConnectionLostDate != null ) {
        Toast.makeText( App.getAppContext(),
                        R.string.network_connection_connected,
                        Toast.LENGTH_LONG ).show();
      }
    }

    // Must run after the toast check above, which reads the loss date from the previous report.
    if( isNetworkAvailable ) {
      mConnectionLostDate = null;
    } else {
      mConnectionLostDate = new DateTime();
    }

    if( App.getAppState() == 1 && App.getActionBarManager() != null ) {
      if( isNetworkAvailable ) {
        App.getActionBarManager().setLogoIconState( 1 );
      } else {
        App.getActionBarManager().setLogoIconState( 2 );
      }
    }

    if( isNetworkAvailable ) {
      if( App.getUserService() != null && App.getUserService().getAppUser() != null ) {
        App.getUserService().setAppUserOnlineButDontCommit();
      }
    } else {
      if( App.getUserService() != null && App.getUserService().getAppUser() != null ) {
        App.getUserService().setAppUserOfflineButDontCommit();
      }
    }

    // show error dialog only if there is long lost of netwrok connection (without reconnection)
    if( ! isNetworkAvailable ) {
      Integer timeInSecToShowMsg = Settings.getNetworkMsgSheduleTime();
      // Settings gives seconds and null falls back to 0. For example, 30 becomes 30000 ms, while 0
      // or null skips scheduling the dialog entirely.
      long mNetworkScheduleTime = TimeUnit.SECONDS.toMillis( timeInSecToShowMsg != null ? timeInSecToShowMsg : MINIMUM_TIME_TO_START );

      // show alert dialog if connection hasn't been restored yet
      if( mNetworkScheduleTime > 0 ) {
        new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {

          @Override
          public void run() {
            // Reads the holder's cached state when the delay ends, so the dialog appears only if
            // the network is down at that moment.
            if( ! NetworkStateHolder.hasNetworkConnection() ) {
              showBrokenConnectionDialog();
            }
          }
        }, mNetworkScheduleTime );
      }
    }

  }

  public Integer getTimeElapsedSinceConnectionHasBeenLost() {
    // Gives whole seconds from the recorded loss to now, or null while connected; a loss 90.5 s
    // ago gives 90.
    return mConnectionLostDate == null ? null : Seconds.secondsBetween( mConnectionLostDate, new DateTime() ).getSeconds();
  }

  private void showBrokenConnectionDialog() {
    String title = App.getFromStrings( R.string.network_connection_error_title );
    String message = App.getFromStrings( R.string.network_connection_error_msg );

    DialogBuilder.showDelayedAlertDialog( 2, ERROR_CONNECTION_DIALOG_ID, title, message, 1000, true );
  }

}
