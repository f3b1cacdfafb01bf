package pl.meldalia.autostop.mobile.networking;

import android.net.TrafficStats;
import android.util.Log;

import pl.meldalia.autostop.mobile.App;

/**
 * Class facilitates logging network data usage.
 * 
 * 
 */
public class NetworkStats {

  /**
   * The instance log tag from App is read once, when this class loads.
   */
  protected static final String LOG_TAG              = NetworkStats.class.getSimpleName() + App.getAppInstanceLogTag();

  public static final int       METRIC_PREFIX_KILO   = 1;
  public static final int       METRIC_PREFIX_MEGA   = 2;

  private static final int      BYTES_PREFIX_DIVIDER = 1024;

  private String                mId                  = null;

  private long                  mRxBytesStart        = 0;
  private long                  mTxBytesStart        = 0;

  /**
   * Baselines are taken at construction. The getters report all traffic of the app's uid since
   * then, not just this caller's requests.
   */
  public NetworkStats( String id ) {
    mId = id;

    mRxBytesStart = TrafficStats.getUidRxBytes( App.getUid() );
    mTxBytesStart = TrafficStats.getUidTxBytes( App.getUid() );
  }

  public long getReceivedBytes() {
    long rxBytes = TrafficStats.getUidRxBytes( App.getUid() );
    return rxBytes - mRxBytesStart;
  }

  public long getTransferredBytes() {
    long txBytes = TrafficStats.getUidTxBytes( App.getUid() );
    return txBytes - mTxBytesStart;
  }

  public long getTotalBytes() {
    return this.getReceivedBytes() + this.getTransferredBytes();
  }

  /***
   * Logs network traffic up the logcat
   * @param refererInfo - sth that identifies caller of this method
   * @param metricPrefix - METRIC_PREFIX_KILO or METRIC_PREFIX_MEGA, force how logs should be formated
   */
  public void logStats( String refererInfo, int metricPrefix ) {
    // The id and the caller tag are wrapped as "[id|caller]" ahead of the figures.
    NetworkStats.logStats( this.getReceivedBytes(), this.getTransferredBytes(), "[" + mId + "|" + refererInfo + "]", metricPrefix );
  }

  private static void logStats( long rx, long tx, String refererInfo, int metricPrefix ) {

    String prefix = null;
    String precision = null;

    switch( metricPrefix ) {
      case METRIC_PREFIX_KILO:
        prefix = "k";
        // Kilo is shown without decimals and rounded half up. For example, 1536 bytes prints as 2.
        precision = ".0f";
        break;
      case METRIC_PREFIX_MEGA:
        prefix = "M";
        precision = ".2f";
        break;
      default: {
        Log.w( LOG_TAG, "logStats:: unknown metric prefix!!" );
      }
    }

    String log = String.format( App.getLocale(), "Rx[" + prefix + "B]=%" + precision + " | " + "Tx[" + prefix + "B]=%" + precision + " | " + "Total[" + prefix + "B]=%" + precision, NetworkStats.convertBytes( rx, metricPrefix ), NetworkStats.convertBytes( tx, metricPrefix ), NetworkStats.convertBytes( rx + tx, metricPrefix ) );

    Log.d( LOG_TAG, refererInfo + ": " + log );
  }

  /**
   * Logs the total amount of byte received / transferred by this process since install
   * @param refererInfo - sth that identifies caller of this method
   * @param metricPrefix - METRIC_PREFIX_KILO or METRIC_PREFIX_MEGA, force how logs should be formated
   */
  public static void logStatsSinceInstall( String refererInfo, int metricPrefix ) {
    // Raw cumulative counters with no baseline subtracted, unlike the instance logStats.
    long rx = TrafficStats.getUidRxBytes( App.getUid() );
    long tx = TrafficStats.getUidTxBytes( App.getUid() );
    NetworkStats.logStats( rx, tx, refererInfo + "(total)", metricPrefix );
  }

  /**
   * Binary multiples: kilo divides by 1024 and mega by 1048576. For example, 3145728 bytes gives
   * 3.00 MB. An unknown prefix leaves the divider at 1, so raw bytes are returned.
   */
  private static float convertBytes( long bytes, int toMetricPrefix ) {

    int divider = 1;

    switch( toMetricPrefix ) {
      case METRIC_PREFIX_KILO:
        divider = BYTES_PREFIX_DIVIDER;
        break;
      case METRIC_PREFIX_MEGA:
        divider = BYTES_PREFIX_DIVIDER * BYTES_PREFIX_DIVIDER;
        break;
      default: {
        Log.w( LOG_TAG, "convertBytes:: unknown metric prefix!!" );
      }
    }

    return (float) bytes / divider;
  }

}
