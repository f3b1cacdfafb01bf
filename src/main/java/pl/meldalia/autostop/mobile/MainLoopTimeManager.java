/*
 * Decides when the background sync loops should stop, based on how long the app has been paused.
 * It also reports how long the app has been working. It is a lazily created singleton that keeps
 * the last pause time in memory and in user preferences. markPause and markResume set and clear
 * that time under a lock. The shouldStop methods read it and compare the elapsed seconds against a
 * per-role threshold from Settings, unless a threshold override has been set.
 */
package pl.meldalia.autostop.mobile;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

public class MainLoopTimeManager {

    public static final String DEFAULT_TIME_IN_BACKGROUND_TO_STOP_OFFERS_SYNC_FOR_PASSENGER = "time.in.background.to.stop.offers.sync.for.passenger";
    public static final String DEFAULT_TIME_IN_BACKGROUND_TO_STOP_OFFERS_SYNC_FOR_DRIVER = "time.in.background.to.stop.offers.sync.for.driver";
    public static final String DEFAULT_TIME_IN_BACKGROUND_TO_STOP_USERS_SYNC_FOR_PASSENGER = "time.in.background.to.stop.users.sync.for.passenger";
    public static final String DEFAULT_TIME_IN_BACKGROUND_TO_STOP_USERS_SYNC_FOR_DRIVER = "time.in.background.to.stop.users.sync.for.driver";

    protected static final String LOG_TAG = MainLoopTimeManager.class.getSimpleName() + App.getAppInstanceLogTag();

	/**
	 * The threshold must exceed this value for a time-based stop to apply, so a threshold of 0 or
	 * less never stops a loop by time.
	 */
	private static final long MIN_TIME_TO_PROCEED = 0;

	/**
	 * Sentinel meaning "not paused" for mPausedAt, and "no override" for the two time-to-stop
	 * fields.
	 */
	private static final long INVALID_PAUSE_TIME = -666;

	private long mPausedAt;

	private ReentrantLock mLock = new ReentrantLock();

	private long mStartedAt;

	private long mTimeToStopForUser = INVALID_PAUSE_TIME;

	private long mTimeToStopForOffers = INVALID_PAUSE_TIME;

	/**
	 * Initialization on demand holder idiom.
	 */
	private static class SingletonHolder {
		private static final MainLoopTimeManager INSTANCE = new MainLoopTimeManager();
	}

	public static MainLoopTimeManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private MainLoopTimeManager() {
		L.i(LOG_TAG,"devtest");
		// Restoring the stored pause time lets a pause recorded before the instance existed still
		// count toward stopping.
		mPausedAt = App.getUserPrefs().getPausedAtTime(INVALID_PAUSE_TIME);
	}

	public void markPause() {
		mLock.lock();
		try {
			mPausedAt = System.currentTimeMillis();
			App.getUserPrefs().storePausedAtTime(mPausedAt);
			Log.i(LOG_TAG, "devtest::markPause mPausedAt="+mPausedAt);
		} finally {
			mLock.unlock();
		}
	}

	public void markResume() {
		mLock.lock();
		try {
			// Only the in-memory value is reset; the time stored in user preferences is left as it
			// was.
			mPausedAt = INVALID_PAUSE_TIME; //reset
			Log.i(LOG_TAG, "devtest::markResume");
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Returns true when the app is properly closed. Returns false while any offer is open.
	 * Otherwise it stops only when the app is paused and the elapsed seconds reach the threshold.
	 * An exception in the check, such as a null user reaching getRole, is swallowed and leaves the
	 * result false.
	 */
	public boolean shouldStopUserSyncing(User user) {
		boolean result = false;

		if (App.isAppProperlyClosed()) {
			L.w("App was already set to properly close, so no offer user should take place");
			result = true;
		} else if (App.getOfferService().isAnyOfferOpen()) {
			//result =  false because should not be paused while there are still some open offers
		} else {
			mLock.lock();
			try {
				int timeInBackgroundToStopSync;
				// The per-role setting is used only while no override was set through
				// setTimeToStopForUser.
				if (mTimeToStopForUser == INVALID_PAUSE_TIME) {
					if (user.getRole() == User.ROLE_DRIVER) {
						timeInBackgroundToStopSync = Settings.getTimeToStopSyncFor(DEFAULT_TIME_IN_BACKGROUND_TO_STOP_USERS_SYNC_FOR_DRIVER);
					} else {
						timeInBackgroundToStopSync = Settings.getTimeToStopSyncFor(DEFAULT_TIME_IN_BACKGROUND_TO_STOP_USERS_SYNC_FOR_PASSENGER);
					}
				}
				//mTimeToStopForUser set via setTimeToStopForUser overrides configured value
				else {
                    // The override is narrowed to int, so values beyond the int range wrap.
                    timeInBackgroundToStopSync = (int) mTimeToStopForUser;
				}

				boolean isAppPausedAlready = (mPausedAt != INVALID_PAUSE_TIME);
				boolean wasAppInBackgroundAtLeastForMinimalTime = (timeInBackgroundToStopSync > MIN_TIME_TO_PROCEED);
				if (isAppPausedAlready && wasAppInBackgroundAtLeastForMinimalTime) {
					long approxTimeDiff = System.currentTimeMillis() - mPausedAt;
					// Example: paused at time P with a threshold of 600 s; at P+605000 ms the
					// elapsed time is 605 s, and 605 ≥ 600 gives true.
					result = TimeUnit.MILLISECONDS.toSeconds(approxTimeDiff) >= timeInBackgroundToStopSync;
					L.d(LOG_TAG, "devtest::mTimeToStopForUser="+mTimeToStopForUser+"; timeToStop="+timeInBackgroundToStopSync+"; timeDiff="+TimeUnit.MILLISECONDS.toSeconds(approxTimeDiff)+"; mPausedAt="+mPausedAt);
				}
			} catch (Throwable e) {
				// ignored, result keeps its current value
			} finally {
				mLock.unlock();
			}
			if (result) {
				Log.i(LOG_TAG, "devtest::shouldStopUserSyncing true");
			}
		}
		return result;
	}

	public boolean shouldStopOfferSyncing(User user) {
		// Starting at true makes a properly closed app return true; both other branches reset the
		// result to false first.
		boolean result = true;

		if (App.isAppProperlyClosed()) {
			L.w("App was already set to properly close, so no offer sync should take place");
		} else if  (App.getOfferService().isAnyOfferOpen()) {
			//should not be paused while there are still some open offers
			result = false;
		} else {
			// The reset comes before the lock, so a swallowed exception during the check yields
			// false rather than true.
			result = false;
			mLock.lock();
			try {
				int timeInBackgroundToStopSync;
				if (mTimeToStopForOffers == INVALID_PAUSE_TIME) {
					if (user.getRole() == User.ROLE_DRIVER) {
						timeInBackgroundToStopSync = Settings.getTimeToStopSyncFor(DEFAULT_TIME_IN_BACKGROUND_TO_STOP_OFFERS_SYNC_FOR_DRIVER);
					} else {
						timeInBackgroundToStopSync = Settings.getTimeToStopSyncFor(DEFAULT_TIME_IN_BACKGROUND_TO_STOP_OFFERS_SYNC_FOR_PASSENGER);
					}
				}
				//mTimeToStopForOffers set via setTimeToStopForOffers overrides configured value
				else {
					timeInBackgroundToStopSync = (int) mTimeToStopForOffers;
				}

				boolean isAppPausedAlready = (mPausedAt != INVALID_PAUSE_TIME);
				boolean wasAppInBackgroundAtLeastForMinimalTime = (timeInBackgroundToStopSync > MIN_TIME_TO_PROCEED);
				if (isAppPausedAlready && wasAppInBackgroundAtLeastForMinimalTime) {
					long approxTimeDiff = System.currentTimeMillis() - mPausedAt;
					result = TimeUnit.MILLISECONDS.toSeconds(approxTimeDiff) >= timeInBackgroundToStopSync;
				}
			} catch (Throwable e) {
				// ignored, result keeps its current value
			} finally {
				mLock.unlock();
			}
			if (result) {
				Log.i(LOG_TAG, "devtest::shouldStopOfferSyncing true");
			}
		}
		return result;
	}

	public long getWorkingTimeInSeconds() {
		long secondsSinceFirstRun = 0;
		mLock.lock();
		try {
			// Defaulting to the current time makes the result 0 when no start time is stored.
			long firstRunStartTime = App.getUserPrefs().getStartTime(System.currentTimeMillis());
			long approxFirstRunTime = System.currentTimeMillis() - firstRunStartTime;
			secondsSinceFirstRun = TimeUnit.MILLISECONDS.toSeconds(approxFirstRunTime);
		} catch (Throwable e) {
			// ignored, 0 is returned
		} finally {
			mLock.unlock();
		}
		return secondsSinceFirstRun;
	}

	public void markStartScheduling() {
		mLock.lock();
		try {
			mStartedAt = System.currentTimeMillis();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Passing the sentinel value -666 restores the configured per-role threshold; this field is
	 * not guarded by the lock.
	 */
	public void setTimeToStopForUser(long timeToStopForUser) {
		this.mTimeToStopForUser = timeToStopForUser;
	}

	public void setTimeToStopForOffers(long timeToStopForOffers) {
		this.mTimeToStopForOffers = timeToStopForOffers;
	}
}
