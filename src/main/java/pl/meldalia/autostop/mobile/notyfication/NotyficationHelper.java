/*
 * Builds, posts, replaces and cancels the app's status-bar notification. A caller creates a
 * Builder with a Context, calls setNormalNotyfication and optionally setSticyFlags, then build().
 * build() copies the builder's manager, notification, flags and PendingIntent into the helper.
 * sendNotyfication posts that prepared notification. updateNotyfication builds a new one with
 * different text but the same tap target and flags, and the static cancelNotyfication removes it.
 * All three use NOTYFICATION_ID, so every call acts on the same notification slot.
 */
package pl.meldalia.autostop.mobile.notyfication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;

public class NotyficationHelper
{
	private static final String LOG_TAG = NotyficationHelper.class.getSimpleName();
	/**
	 * Passed as the PendingIntent flags; 0 sets none, so a matching PendingIntent that already
	 * exists is returned unchanged.
	 */
	private static final int NOTYFICATION_FLAG = 0;
	private static final int NOTYFICATION_REQUEST_CODE = 0;
	public static final String KEY_STARTED_FROM_NOTYFICATION = "started_from_notyfication";
	public static final int NOTYFICATION_ID = 1638;
	/**
	 * Target activity used when setNormalNotyfication receives null.
	 */
	public static final Class<?> DEFAULT_CLASS = MapActivity.class;
	
	/**
	 * Holds only the builder of the most recent update; each updateNotyfication call replaces it.
	 */
	private NotificationCompat.Builder mUpdateBuilder;
	private final Context mContext;
	private final NotificationManager mNotificationManager;
	private final Notification mNotyfication;
	private final int mFlags; //for notyfication
	private final PendingIntent mPendingIntent;

	/**
	 * setNormalNotyfication must have run on the builder before build(), because the notification
	 * it creates is dereferenced below.
	 */
	public NotyficationHelper(Builder notyficationBuilder)
	{
		mContext = notyficationBuilder.mContext;
		mNotificationManager = notyficationBuilder.mNotificationManager;
		mNotyfication = notyficationBuilder.mNotyfication;
		mFlags = notyficationBuilder.mFlags;
		mPendingIntent = notyficationBuilder.mPendingIntent;
		// OR-ing keeps the flags the notification already had; when setSticyFlags was never
		// called, mFlags is 0 and nothing changes.
		mNotyfication.flags |= mFlags;
	}
	
	public void sendNotyfication()
	{
		Log.d(LOG_TAG, "bringToFrontTest, sendNotyfication");
		// Posting again with the same id replaces the shown notification instead of adding a
		// second one.
		mNotificationManager.notify(NOTYFICATION_ID, mNotyfication);
	}
	
	public void updateNotyfication(String textUpdate)
	{	
		// A fresh builder is used instead of editing mNotyfication, and it repeats the icon, title
		// and PendingIntent, so only the text differs from the original.
		mUpdateBuilder = new NotificationCompat.Builder(mContext)
			    .setSmallIcon(R.drawable.ic_hand)
			    .setContentTitle(mContext.getString(R.string.app_name))
			    .setContentText(textUpdate)
			    .setContentIntent(mPendingIntent);
			    
		Notification notyficationUpdate = mUpdateBuilder.build();
		// Flags are applied again because this newly built notification does not carry the flags
		// ORed into mNotyfication.
		notyficationUpdate.flags |= mFlags;
		// the same id replaces the notification already shown
		
		mNotificationManager.notify(NOTYFICATION_ID, notyficationUpdate);
	}

	
	/**
	 * Static so the notification can be cleared from any Context without a helper instance; it
	 * fetches the manager itself.
	 */
	public static void cancelNotyfication(Context ctx)
	{
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTYFICATION_ID);
	}
	
	/*
	 * Builder pattern
	 */
	public static class Builder
	{
		private final Context mContext;
		private final NotificationManager mNotificationManager;
		private Notification mNotyfication;
		private int mFlags;
		private PendingIntent mPendingIntent;
		
		public Builder(Context context)
		{
			mContext = context;
			// The manager is looked up once here and passed on to the helper in build().
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		/**
		 * Default, most used notyfication settings.
		 * No parameters :)
		 * @return Builder
		 */
		public Builder setSticyFlags()
		{
			// notyfication can't be cleared by the user and is shown as ongoing
			mFlags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			return this;
		}
		
		/**
		 * Set normal notyficaton.
		 * @return Builder
		 */
		public Builder setNormalNotyfication()
		{
			// Delegates with null, which selects the default launcher intent for DEFAULT_CLASS.
			return setNormalNotyfication(null);
		}
		
		/**
		 * Set normal notyficaton.
		 * Set custom class to be autostarted.
		 * @param classToShowIntent - this param can be null
		 * @return Builder
		 */
		public Builder setNormalNotyfication(Class<?> classToShowIntent)
		{
			Intent resultIntent = null;
			// Null gives DEFAULT_CLASS with ACTION_MAIN and CATEGORY_LAUNCHER, the same shape as a
			// launcher intent; a given class gets a plain explicit intent.
			if(classToShowIntent == null)
			{
				resultIntent = new Intent(mContext, DEFAULT_CLASS);
				resultIntent.setAction(Intent.ACTION_MAIN);
				resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			else
			{
				resultIntent = new Intent(mContext, classToShowIntent);
			}

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_hand)
							.setContentTitle(mContext.getString(R.string.app_name))
							.setContentText(mContext.getString(R.string.notyfication_text));
				    
			// The PendingIntent is kept in the builder so the helper can attach it again in
			// updateNotyfication.
			mPendingIntent = PendingIntent.getActivity(mContext, NOTYFICATION_REQUEST_CODE, resultIntent, NOTYFICATION_FLAG);
			mBuilder.setContentIntent(mPendingIntent);
			// The notification is only stored here; nothing is shown until sendNotyfication is
			// called.
			mNotyfication = mBuilder.build();
			
			return this;
		}

		
		public NotyficationHelper build()
		{
			return new NotyficationHelper(this);
		}
	}
}
