/*
 * Starts turn-by-turn navigation to a user's stored coordinates. startNavigationTo builds a
 * navigation URI and uses canHandleIntent to check that some installed activity resolves it. It
 * then either launches that activity or shows an error dialog. Everything is static and uses an
 * application Context captured when the class is first loaded.
 */
package pl.meldalia.autostop.mobile.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.users.User;

public class Navigation 
{
	private static final String NAVIGATION_INTENT_FORMATTER = "google.navigation:ll=";
	private final static String TAG = Navigation.class.getSimpleName();

	/**
	 * Taken once, when the class loads, so App's context must already be set before Navigation is
	 * first used. As an application context it can't host dialogs.
	 */
	private static final Context CONTEXT = App.getAppContext();
	
	
	public static void startNavigationTo(User user)
	{
		double lat = user.getLocLat();
		double lng = user.getLocLng();
		
		Log.d(TAG, "setting navigation to: " + String.valueOf(lat)+ " , " + String.valueOf(lng));
		
		// concat navigation intent's string
		String navigationUri = NAVIGATION_INTENT_FORMATTER + String.valueOf(lat) + ","+ String.valueOf(lng);
		
		
		// For lat 52.25 and lng 21.0 the URI is google.navigation:ll=52.25,21.0; String.valueOf
		// keeps full double precision.
		Uri naviUri = Uri.parse(navigationUri); 
		
		// Creating intent with action VIEW
		Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW,  naviUri);
		
		// Tell the intent that we want to start an activity
		navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// NEW_TASK is needed because the intent starts from the application context, and the
		// resolve check first avoids an ActivityNotFoundException.
		if(canHandleIntent(navIntent))
		{
			CONTEXT.startActivity(navIntent);			
		}
		else
		{
			showErrorDialog();
		}
	}
	
	
	private static void showErrorDialog() 
	{
		String dialogTitle = CONTEXT.getString(R.string.dialog_title_alert);
		String dialogMsg   = CONTEXT.getString(R.string.msg_info_need_install_google_maps);
		String buttonText  = CONTEXT.getString(android.R.string.ok);
		
		// The dialog is built on the current activity's context because an application context has
		// no window to attach it to; its only button dismisses it.
		AlertDialog alertDialog = new AlertDialog.Builder(App.getCurrentActivityContext()).create();
		alertDialog.setTitle(dialogTitle);
		alertDialog.setMessage(dialogMsg);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
		});
		alertDialog.show();
	}


	private static boolean canHandleIntent(Intent intent)
	{
		PackageManager packageManager = CONTEXT.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities in the default category, the same set
		// startActivity resolves an implicit intent against.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return activities != null && !activities.isEmpty();
	}
}
