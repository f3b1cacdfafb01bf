/*
 * Raises an alert made of optional steps, set through constructors and setters before run: waking
 * the screen and disabling the keyguard, streaming an audio file from a URL with MediaPlayer,
 * playing the default notification sound, and vibrating. run gets a new MediaPlayer and the
 * Vibrator, then carries out the enabled steps in that order on an AsyncTask background thread.
 * The keyguard lock is static, so reenableKeyguard can undo turnScreenOn after the instance is
 * gone.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class MakeRingAndVibration {

    /**
     * A new player is created on every run and released when playback ends or when setup fails.
     */
    private MediaPlayer mMediaPlayer;
    private Context mContext;
	private boolean mEnableRing;
	private boolean mEnableVibration;
	/**
	 * Beep and screen wake stay false unless their setters are called, since no constructor sets
	 * them.
	 */
	private boolean mEnableBeep;
	private boolean mEnableScreen;
	/**
	 * Vibration length in milliseconds, as passed to Vibrator.vibrate(long).
	 */
	private int mVibrationTime;
	public static final String LOG_TAG = MakeRingAndVibration.class
			.getSimpleName();
	private Vibrator mVibrate;
    private String mAudioFileUrl;
    
    public static final String KEYGUARD_NAME = "MyKeyguardLock";
    public static final String WAKE_LOCK_NAME = "MyWakeLock";
    /**
     * Shared by all instances and created only once, so every disable and re-enable acts on the
     * same lock.
     */
    private static KeyguardManager.KeyguardLock sKeyguardLock;
    
	/**
	 * Defaults: ring and vibration on, a 1000 ms vibration and a built-in audio URL.
	 */
	public MakeRingAndVibration(Context context) {
		this.mContext = context;

		mEnableRing = true;
		mEnableVibration = true;
		mVibrationTime = 1000;
		mAudioFileUrl = "http://www.directlinkupload.com/uploads/203.0.113.7/ba_ba_banana.mp3";
	}

	public MakeRingAndVibration(Context context, boolean enableRing,
			boolean enableVibration) {
		this.mContext = context;

		this.mEnableRing = enableRing;
		this.mEnableVibration = enableVibration;

		mVibrationTime = 1000;
		mAudioFileUrl = "http://www.directlinkupload.com/uploads/203.0.113.7/ba_ba_banana.mp3";
	}

	public MakeRingAndVibration(Context context, boolean enableRing,
			boolean enableVibration, String ringtonUrl, int vibrateTime) {
		this.mContext = context;

		this.mEnableRing = enableRing;
		this.mEnableVibration = enableVibration;
		this.mVibrationTime = vibrateTime;
		this.mAudioFileUrl = ringtonUrl;
	}

	/**
	 * With a null context it only logs a warning. The background task reads the flags when it
	 * runs, so setters called just after run can still change what it does.
	 */
	public void run() {
        if (mContext != null) {

            mMediaPlayer = new MediaPlayer();

            mVibrate = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

        			if (mEnableScreen) {
		            turnScreenOn(mContext);
        			}
        			
                    if (mEnableRing) {
                        try {

                            // setDataSource and prepare block while the stream is fetched, which
                            // is one reason these steps run off the main thread.
                            mMediaPlayer.setDataSource(mAudioFileUrl);
                            mMediaPlayer.prepare();

                            // Each player serves a single playback: once the file ends, the
                            // listener stops, resets and releases it.
                            mMediaPlayer
                                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                        @Override
                                        public void onCompletion(
                                                MediaPlayer mp) {
                                            stopPlayer(mp);
                                        }
                                    });

                            mMediaPlayer.start();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            mMediaPlayer.release();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            mMediaPlayer.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            mMediaPlayer.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                            mMediaPlayer.release();
                        }
                    }

        			if (mEnableBeep) {
        				playBeepSound();
        			}
        			
                    if (mEnableVibration) {
                        mVibrate.vibrate(mVibrationTime);
                    }

                    return null;
                }
            }.execute();
        } else {
            Log.w(LOG_TAG, "Run::Context::NULL");
        }
	}

	/**
	 * Disables the keyguard through the shared lock and briefly holds a wake lock.
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and ON_AFTER_RELEASE
	 * keeps it on for a while after release, so an immediate release is enough to wake the
	 * display.
	 */
	protected void turnScreenOn(Context context) {

	KeyguardManager keyguardManager =
	(KeyguardManager) mContext.getSystemService("keyguard");
	      	      	      	       	       	       	        
	if (sKeyguardLock == null) {
		sKeyguardLock = keyguardManager.newKeyguardLock(KEYGUARD_NAME);
	}
	sKeyguardLock.disableKeyguard();   
	                          
	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	PowerManager.WakeLock wakeLock = pm.newWakeLock(
	PowerManager.FULL_WAKE_LOCK |
	PowerManager.ACQUIRE_CAUSES_WAKEUP |
	PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_NAME);
	wakeLock.acquire();		
	wakeLock.release();
	}

	/**
	 * Lets the lock screen show again after turnScreenOn disabled it; MapActivity calls this when
	 * destroyed.
	 */
	public static void reenableKeyguard() {
		if (sKeyguardLock != null) {
			sKeyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Tolerates null; a released player cannot be reused, which is why run creates a new one each
	 * time.
	 */
	private void stopPlayer(MediaPlayer mp) {
		if (mp != null) {
			mp.stop();
			mp.reset();
			mp.release();
		}
	}

	
	/**
	 * Plays the default notification sound. Any exception, including one from a null Ringtone, is
	 * only printed.
	 */
	private void playBeepSound() {
		
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
		    r.play();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	public String getAudioFileUrl() {
		return mAudioFileUrl;
	}

	public void setAudioFileUrl(String mAudioFileUrl) {
		this.mAudioFileUrl = mAudioFileUrl;
	}

	public int getVibrationTime() {
		return mVibrationTime;
	}

	public void setVibrationTime(int mVibrationTime) {
		this.mVibrationTime = mVibrationTime;
	}

	public boolean isEnableRing() {
		return mEnableRing;
	}

	public void setEnableRing(boolean mEnableRing) {
		this.mEnableRing = mEnableRing;
	}

	public boolean isEnableVibration() {
		return mEnableVibration;
	}

	public void setEnableVibration(boolean mEnableVibration) {
		this.mEnableVibration = mEnableVibration;
	}

	public void setEnableBeep(boolean mEnableBeep) {
		this.mEnableBeep = mEnableBeep;
	}

	public void setEnableScreen(boolean mEnableScreen) {
		this.mEnableScreen = mEnableScreen;
	}

}
