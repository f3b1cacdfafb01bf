package pl.meldalia.autostop.mobile.resurrection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Receiver which repeatedly starts OffersCheckingService through an alarm
 * to wake up the application and check internal conditions whether to start
 * a new Application instance or not.
 * 
 */
public class ResurrectionService extends WakefulBroadcastReceiver {
	
	private static final String LOG_TAG = ResurrectionService.class.getSimpleName() + App.getAppInstanceLogTag();

	public static final String KEY_USER_INFO_BUNDLE = "KEY_USER_INFO_BUNDLE";
	
	private boolean mIsWorking = false;
	
	/**
	 * Parameter used for testing with silent resurrects
	 */
	public static final boolean SILENT_RESURRECT = true;
	
	private PendingIntent mAlarmIntent;
	private AlarmManager mAlarmMgr;
	
	/**
	 * The system creates a new receiver instance for every broadcast, so each alarm delivery marks
	 * the app as not properly closed. mIsWorking describes only this instance and is always true
	 * once constructed.
	 */
	public ResurrectionService () {
		App.setAppProperlyClosed(false);
		mIsWorking = true;
	}
	
	public boolean isWorking() {
		return mIsWorking;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.content.WakefulBroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		L.d("ResurrectionService::onReceive");
		Intent service = new Intent(context, OffersCheckingService.class);
		// Holds a wake lock until OffersCheckingService passes this intent to
		// completeWakefulIntent.
		startWakefulService(context, service);
		App.getGeoLocationService().checkIfGpsIsOn();
	}
	
	/**
	 * Set alarm which will be repeated roughly every 10 seconds to check
	 * if there is a need to resurrect application
	 * @param context
	 */
	public void setAlarm(Context context) {
		L.d("ResurrectionService::setAlarm");
		L.d("ResurrectionService::App.isAppProperlyClosed()=" + App.isAppProperlyClosed());
		if (App.isAppProperlyClosed()) {
			L.d(LOG_TAG, "Application is probably during closing process. Skipping setting alarm...");
		} else if (App.getUserService() == null || App.getOfferService() == null) {
			L.e("ERROR, can't set an alarm - some services are down!! App.getUserService()=" + App.getUserService() + "; App.getOfferService()=" + App.getOfferService());
		} else {
			User appUser = App.getUserService().getAppUser();
			if (appUser.getRole() == null) {
				L.e(LOG_TAG, "appUser.getRole() is null! Probably should not happen");
			}
			// Alarm condition: role 2 always, otherwise any open offer regardless of role.
			// Example: role 1 with no open offer gets no alarm; role 3 with an open offer does.
			boolean isRoleUser = appUser.getRole() != null && appUser.getRole().intValue() == 2;
			boolean isAnyOfferOpen = App.getOfferService().isAnyOfferOpen();
			if (!App.isAppProperlyClosed() && (isRoleUser || isAnyOfferOpen)) {
				mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// create an intent required by getBroadcast method
				Intent intent = new Intent(context, ResurrectionService.class);
				// hold a reference to PendingIntent to cancel the alarm if needed
				mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				// first trigger 10 seconds from now
				Calendar cal = Calendar.getInstance();
				// First delivery at now + 10000 ms, then repeating every 10000 ms. Inexact
				// repeating lets the system batch deliveries, so they may arrive later than that.
				cal.add(Calendar.MILLISECOND, 10000);
				// start getting updates
				mAlarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 10000L, mAlarmIntent);
				L.i(LOG_TAG, "devtest::ResurrectionService::Alarm set");
				// turn the ResurrectionService on
				componentEnabledSetting(context);
			}
		}
	}

	/**
	 * Cancel currently running Alarm. This method should be called when reason to
	 * resurrect an application is no longer valid.
	 * @param context
	 */
	public void cancelAlarm(Context context) {
		L.d("ResurrectionService::cancelAlarm");
		// alarm manager needs reference to itself to cancel the alarm
		mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (mAlarmMgr != null) {
			// create an intent required by getBroadcast method
			Intent intent = new Intent(context, ResurrectionService.class);
			// PendingIntent needed to cancel alarm
			mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			// Cancel alarm manager
			mAlarmMgr.cancel(mAlarmIntent);
			L.i(LOG_TAG, "devtest::ResurrectionService::Alarm cancelled");
		}

		// keep the ResurrectionService receiver enabled
		componentEnabledSetting(context);
	}
	
	private void componentEnabledSetting(Context context) {
		ComponentName receiver = new ComponentName(context, ResurrectionService.class);
		PackageManager pm = context.getPackageManager();
		// state 1 is enabled
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Used by {@link OffersCheckingService} to check conditions for new application instance:
	 * role 2 always, role 1 only while any offer is open.
	 * @return true if offers sync should be kept working
	 */
	public boolean shouldKeepOffersSyncWorking() {
		// Role 2 always returns true. Role 1 returns true only while an offer is open, and every
		// other role returns false. Example: role 1 with no open offer returns false, so no
		// restart happens.
		boolean offersCheckingServiceShouldBeRestarted = true;
		int appUserRole = App.getUserService().getAppUserRole();

		if (appUserRole == User.ROLE_DRIVER) {
			L.d("ResurrectionService::shouldKeepOffersSyncWorking? YES (case 1)");
		} else if (appUserRole == User.ROLE_PASSENGER && App.getOfferService().isAnyOfferOpen()) {
			L.d("ResurrectionService::shouldKeepOffersSyncWorking? YES (case 2)");
		} else {
			L.d("ResurrectionService::shouldKeepOffersSyncWorking? NO");
			offersCheckingServiceShouldBeRestarted = false;
		}
		
		return offersCheckingServiceShouldBeRestarted;

	}

	/**
	 * Starts a new application instance.
	 */
	public void startNewApplicationInstance() {
		L.d("devtest::ResurrectionService::Resurrecting Application");
		App.reinitApplicationOnResurrect();
	}
	
}
