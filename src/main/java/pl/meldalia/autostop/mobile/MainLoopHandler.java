/*
 * Runs two periodic background sync loops on a dedicated looper thread, one refreshing users and
 * one refreshing the user's own offers. startSync and stopSync only send messages; handleMessage
 * then runs on that thread and posts the mUserSyncTask and mOfferSyncTask runnables after the
 * configured initial delay. Each task re-posts itself after a role-dependent period until
 * MainLoopTimeManager says to stop. Each loop shares state between the handler and its runnable: a
 * running flag and a count of pending posts. The user loop also refreshes the sticky notification
 * text.
 */
package pl.meldalia.autostop.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import org.joda.time.DateTime;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.notyfication.NotyficationHelper;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

public class MainLoopHandler extends HandlerThread implements Handler.Callback, HeyAutoService {

	private static final String THREAD_NAME = "MainThreadLooper";

	private static final String OFFER_SYNC = "Offer sync";

	private static final String LOG_TAG = MainLoopHandler.class.getSimpleName() + App.getAppInstanceLogTag();

	private static final String USER_SYNC = "User sync";

	/**
	 * Iteration numbers written into the network stats log; reset only when MSG_START finds that
	 * loop not running.
	 */
	private int                 mUserLoopCounter          = 0;

	private int                 mOfferLoopCounter         = 0;

	/**
	 * The periods are read from Settings once, at construction; the setters below change them per
	 * role afterwards.
	 */
	private long                mUserSyncPeriodForDriver  = Settings.getUserSyncPeriodForDriver();

	private long                mUserSyncPeriodForPassanger  = Settings.getUserSyncPeriodForPassenger();

	private long                mOfferSyncPeriodForDriver = Settings.getOfferSyncPeriodForDriver();

	private long                mOfferSyncPeriodForPassanger = Settings.getOfferSyncPeriodForPassenger();

	private static final int    RESET_COUNTER             = 0;

	private Handler             mBackgroundHandler;

	/**
	 * Set when a loop's first post is made and cleared by stop or by the time manager's stop
	 * decision; MSG_START skips a loop whose flag is still true, so a repeated start does not add
	 * a second post chain.
	 */
	private boolean             mIsOffersSyncRunning;

	private boolean             mIsUsersSyncRunning;

	private static final int    MSG_STOP                  = 0;

	private static final int    MSG_START                 = 1;

	private NotyficationHelper  mNotyficationHelper;

	/**
	 * Estimated next run times: startSync sets them to now plus the initial delay, and each
	 * successful run sets them to now plus the current period.
	 */
	private DateTime itsNextUserSync = null;

	private DateTime itsNextOfferSync = null;

	// Number of pending posts of each sync task; a run only proceeds when it is the last pending one
	private int                 mScheduledOfferSyncTaskCount = 0;

	private int                 mScheduledUserSyncTaskCount  = 0;

	private boolean             mThereWereNoOpenOffersBefore = true;


	public MainLoopHandler() {
		super(THREAD_NAME);

		// The thread must be started before initSyncHandler, because HandlerThread.getLooper
		// returns null for a thread that is not alive.
		super.start();

		initSyncHandler();

		initNotyficationHelper();
	}

	private void initNotyficationHelper() {
		Context mContext  = App.getAppContext();
		mNotyficationHelper = new NotyficationHelper.Builder(mContext).setNormalNotyfication().setSticyFlags().build();
	}

	private void showSimpleDebugLog() {
		Log.v(MainLoopHandler.LOG_TAG, "UserPrefs, started app as " + App.getUserService().getAppUser().getName()
				+ ", role=" + App.getUserService().getAppUser().getRoleName());

	}

	private void initSyncHandler() {
		// The handler is bound to this thread's looper, so handleMessage and both sync runnables
		// execute one at a time on the background thread, not on the caller's thread.
		mBackgroundHandler = new Handler(getLooper(), this);
	}

	private void setStartedTime() {
		MainLoopTimeManager.getInstance().markStartScheduling();
	}

	private void stopAllTasks() {
		stopOfferSync();
		stopUserSync();
	}

	private void stopOfferSync() {
		Log.d(LOG_TAG, "devtest::stopOfferSync");
		mBackgroundHandler.removeCallbacks(getOfferSyncTask());
		// The guard keeps the pending-post count from dropping below zero when stop is requested
		// with nothing scheduled.
		if (mScheduledOfferSyncTaskCount > 0) {
			mScheduledOfferSyncTaskCount--;
		}
		mIsOffersSyncRunning = false;
	}

	private void stopUserSync() {
		Log.d(LOG_TAG, "devtest::stopUserSync");
		mBackgroundHandler.removeCallbacks(mUserSyncTask);
		if (mScheduledUserSyncTaskCount > 0) {
			mScheduledUserSyncTaskCount--;
		}
		mIsUsersSyncRunning = false;
	}

	/*
	 * Only way to reStart is via sending new message, so any previous posts are
	 * automatically removed
	 */
	public void startSync() {
		Log.d(LOG_TAG, "devtest::startSync");
		// Start work goes through a message so that the flags, counters and first posts are
		// handled on the background thread.
		mBackgroundHandler.sendEmptyMessage(MSG_START);
		// These estimates are written on the calling thread right away, before the MSG_START
		// message is handled.
		itsNextUserSync = new DateTime(new DateTime().getMillis()+Settings.getDataSyncInitialDelay());
		itsNextOfferSync = new DateTime(new DateTime().getMillis()+Settings.getDataSyncInitialDelay());
	}

	public void stopSync() {
		Log.d(LOG_TAG, "devtest::stopSync");
		mBackgroundHandler.sendEmptyMessage(MSG_STOP);
	}

	/**
	 * Drops any pending post of the user task and posts it again, leaving the pending count
	 * unchanged; with one counted post the next run decrements it to 0 and proceeds. A delay of 0
	 * queues the task for immediate execution.
	 */
	protected void rescheduleNextUserSync(long delay) {
		L.d(LOG_TAG, "devtest:: delay="+delay);
		mBackgroundHandler.removeCallbacks(mUserSyncTask);
		if (delay == 0) {
			mBackgroundHandler.post(mUserSyncTask);
		} else {
			mBackgroundHandler.postDelayed(mUserSyncTask, delay);
		}
	}

	protected void rescheduleNextOfferSync(long delay) {
		mBackgroundHandler.removeCallbacks(mOfferSyncTask);
		if (delay == 0) {
			mBackgroundHandler.post(mOfferSyncTask);
		} else {
			mBackgroundHandler.postDelayed(mOfferSyncTask, delay);
		}
	}

	private String createNetworkLogText(String syncTypeText, int iteration) {
		String logFormatt = App.getFromStrings(R.string.network_log_formatt);

		long timeInSeconds = MainLoopTimeManager.getInstance().getWorkingTimeInSeconds();

		String logString = String.format(logFormatt, syncTypeText, iteration, timeInSeconds);

		return logString;
	}

	/**
	 * Only ROLE_PASSENGER gets the passenger period; a null user or any other role gets the driver
	 * period.
	 */
	protected long getUserSyncPeriod(User user) {
		if((user != null && user.getRole() == User.ROLE_PASSENGER)) {
			return mUserSyncPeriodForPassanger;
		} else {
			return mUserSyncPeriodForDriver;
		}
	}

	protected long getOfferSyncPeriod(User user) {
		if((user != null && user.getRole() == User.ROLE_PASSENGER)) {
			return mOfferSyncPeriodForPassanger;
		} else {
			return mOfferSyncPeriodForDriver;
		}
	}

	/**
	 * Only ROLE_DRIVER updates the driver period; every other role value updates the passenger
	 * period.
	 */
	protected void setUserSyncPeriod(long userSyncPeriod, int role) {
		switch (role) {
			case User.ROLE_DRIVER:
				this.mUserSyncPeriodForDriver = userSyncPeriod;
				break;
			default:
				this.mUserSyncPeriodForPassanger = userSyncPeriod;
				break;
		}
	}

	protected void setOfferSyncPeriod(long offerSyncPeriod, int role) {
		switch (role) {
			case User.ROLE_DRIVER:
				this.mOfferSyncPeriodForDriver = offerSyncPeriod;
				break;
			default:
				this.mOfferSyncPeriodForPassanger = offerSyncPeriod;
				break;
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		// MSG_STOP and any unknown message code both stop both loops.
		switch (msg.what) {
		case MSG_START:
			if (!mIsOffersSyncRunning) {
				clearOfferCounter();
				startOfferSync();
			}
			if (!mIsUsersSyncRunning) {
				clearUserCounter();
				startUserSync();
			}
			// The start time and the notification are refreshed on every MSG_START, even when both
			// loops were already running.
			setStartedTime();
			startNotyfication();
			break;
		case MSG_STOP:
		default:
			stopAllTasks();
		}
		return true;
	}

	private void startUserSync() {
		L.d(LOG_TAG, "devtest::startUserSync");
		// The first user sync runs after the initial delay; the increment records this post so the
		// task's own count check lets it proceed.
		mBackgroundHandler.postDelayed(mUserSyncTask, Settings.getDataSyncInitialDelay());
		mScheduledUserSyncTaskCount++;
		mIsUsersSyncRunning = true;
	}

	private void startOfferSync() {
		L.d(LOG_TAG, "devtest::startOfferSync");
		mBackgroundHandler.postDelayed(getOfferSyncTask(), Settings.getDataSyncInitialDelay());
		mScheduledOfferSyncTaskCount++;
		mIsOffersSyncRunning = true;
	}

	private final Runnable mUserSyncTask = new Runnable() {

		@Override
		public void run() {
			// Each run first consumes its own post. If the count was 1 it becomes 0 and the sync
			// proceeds. If two posts were counted, this run sees 1 and returns without re-posting,
			// so only one self-rescheduling chain survives.
			mScheduledUserSyncTaskCount--;
			if (mScheduledUserSyncTaskCount > 0) {
				L.e(LOG_TAG, "devtest::there is already another offer sync task scheduled");
			} else {
				User appUser = App.getUserService().getAppUser();

				// On a stop decision the task does not re-post itself, and removeCallbacks also
				// drops any other queued post of it.
				if (MainLoopTimeManager.getInstance().shouldStopUserSyncing(appUser)) {
					mBackgroundHandler.removeCallbacks(this);
					mIsUsersSyncRunning = false;
				} else {
					App.getUserService().syncUsersWithDb();

					String info = App.getFromStrings(R.string.touch_to_get_back_to_app);
					// In debug mode the tap hint is replaced by uptime, total megabytes and a
					// projected usage figure.
					if (Settings.isShowDebugInfoInNotyfications()) {
						long receivedAndSentBytes = App.getNetworkService().getNetStatsObject("mainLoop").getTotalBytes();
						double mbytesTransfered = ((receivedAndSentBytes / 1024d) / 1024d);
						long workingTime = MainLoopTimeManager.getInstance().getWorkingTimeInSeconds();
						// Megabytes are scaled to 864000 seconds and divided by 1024. For example,
						// 36 MB over 3600 s gives 864000*36/3600/1024 ≈ 8.44, printed as the month
						// estimate in GB.
						double projectedMonthMbUsage = 10 * 24 * 60 * 60 * mbytesTransfered / workingTime / 1024d; // 10 days projection
						info = String.format("%d s / %.2f MB (month est: %.2f GB)", workingTime, mbytesTransfered, projectedMonthMbUsage);
					}
					mNotyficationHelper.updateNotyfication(info);

					App.getNetworkService().getNetStatsObject("mainLoop").logStats(createNetworkLogText(USER_SYNC, mUserLoopCounter), 1);
					mUserLoopCounter++;
					// Re-posting with the period for the current user's role keeps the loop going;
					// the count is raised to match.
					mBackgroundHandler.postDelayed(this, getUserSyncPeriod(appUser));
					mScheduledUserSyncTaskCount++;
					setNextEstimatedUserSyncTime(new DateTime(new DateTime().getMillis()+getUserSyncPeriod(appUser)));
				}
			}
		}

	};

	private final Runnable mOfferSyncTask = new Runnable() {

		@Override
		public void run() {
			// The offer task uses the same pending-count scheme as the user task, but has no
			// notification update.
			mScheduledOfferSyncTaskCount--;
			if (mScheduledOfferSyncTaskCount > 0) {
				L.e(LOG_TAG, "devtest::there is already another offer sync task scheduled");
			} else {
				User appUser = App.getUserService().getAppUser();
				if (MainLoopTimeManager.getInstance().shouldStopOfferSyncing(appUser)) {
					mBackgroundHandler.removeCallbacks(this);
					mIsOffersSyncRunning = false;
				} else {
					App.getOfferService().syncMyOffersWithDb();
					showSimpleDebugLog();
					App.getNetworkService().getNetStatsObject("mainLoop").logStats(createNetworkLogText(OFFER_SYNC, mOfferLoopCounter), 1);
					mOfferLoopCounter++;
					mBackgroundHandler.postDelayed(this, getOfferSyncPeriod(appUser));
					mScheduledOfferSyncTaskCount++;
					setNextEstimatedOfferSyncTime(new DateTime(new DateTime().getMillis()+getOfferSyncPeriod(appUser)));
				}
			}
		}
	};

	private void clearUserCounter() {
		mUserLoopCounter = RESET_COUNTER;
	}

	private void clearOfferCounter() {
		mOfferLoopCounter = RESET_COUNTER;
	}

	private void startNotyfication() {
		mNotyficationHelper.sendNotyfication();
	}

	@Override
	public boolean isWorking() {
		// True only while both loops are running; a single stopped loop makes it false.
		return mIsOffersSyncRunning && mIsUsersSyncRunning;
	}

	public boolean isOffersSyncWorking() {
		return mIsOffersSyncRunning;
	}

	public boolean isUsersSyncWorking() {
		return mIsUsersSyncRunning;
	}

	@Override
	public void reInitService() {
		Log.d(LOG_TAG, "devtest::reInitService");
		// Loops that are still running are not restarted; only loops whose flag is false get fresh
		// counters and new posts.
		startSync();
	}

	public boolean isNextOfferSyncScheduled() {
		L.d(LOG_TAG, "mScheduledOfferSyncTaskCount=" + mScheduledOfferSyncTaskCount);
		// True while at least one post of the offer task is counted as pending.
		return mScheduledOfferSyncTaskCount > 0;
	}

	public boolean isNextUserSyncScheduled() {
		L.d(LOG_TAG, "mScheduledUserSyncTaskCount=" + mScheduledUserSyncTaskCount);
		return mScheduledUserSyncTaskCount > 0;
	}

	protected DateTime getNextEstimatedUserSyncTime() {
		return itsNextUserSync;
	}

	protected void setNextEstimatedUserSyncTime(DateTime itsNextUserSync) {
		this.itsNextUserSync = itsNextUserSync;
	}


	protected DateTime getNextEstimatedOfferSyncTime() {
		return itsNextOfferSync;
	}

	protected void setNextEstimatedOfferSyncTime(DateTime itsNextOfferSync) {
		this.itsNextOfferSync = itsNextOfferSync;
	}

	protected Runnable getOfferSyncTask() {
		return mOfferSyncTask;
	}

	public boolean isThereWereNoOpenOffersBefore() {
		return mThereWereNoOpenOffersBefore;
	}

	public void setThereWereNoOpenOffersBefore(boolean thereWereNoOpenOffersBefore) {
		this.mThereWereNoOpenOffersBefore = thereWereNoOpenOffersBefore;
	}
}
