/*
 * Hosts the map screen and adapts it to the app user's role. onCreateView inflates the layout,
 * creates one info panel, hides the disabled parameter and destination buttons, registers the
 * fragment with App and overlays a role-specific hint text. onResume reloads the app and db users
 * from preferences when they are empty and refreshes the driver count. The public cbk methods act
 * on the user currently selected in App's marker manager: they call that user, request a lift, or
 * pass the offer with that user to LiftAction. Other code uses getUserInfoPanel,
 * whichInfoPanelIsExpanded and collapseInfoPanel to query or step back the panel built here.
 */
package pl.meldalia.autostop.mobile.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.ui.DriverInfoPanel;
import pl.meldalia.autostop.mobile.ui.PassengerInfoPanel;
import pl.meldalia.autostop.mobile.ui.UserInfoPanel;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

public class MyMapFragment extends Fragment 
{
	public static final String ARG_SECTION_NUMBER = "section_number1";	
	public final static String LOG_TAG = MyMapFragment.class.getSimpleName() + App.getAppInstanceLogTag();	
	/**
	 * View id given to the hint TextView so that removeInfoOnTheMapAboutHitchHike can find it
	 * again in the root view.
	 */
	public static final int INFO_ON_THE_MAP_ID = 34792814;
	
	// class properties
	private MyMapFragment 	mThisFragment = null;
	/**
	 * Captured in onCreate and used as the context for toasts, lift requests and LiftAction; it
	 * stays null until onCreate runs.
	 */
	private Activity 		mThisActivity = null;
	
	private ImageButton		mIbtnParameters = null;
	private ImageButton		mIbtnDestination = null;	
	
	// rootView na ktorym budujemy calego fragmenta MyMapFragment 
	private View			mRootView = null;
	
	/**
	 * onCreateView creates only one of these two panels, chosen by role, and leaves the other
	 * null; getUserInfoPanel and whichInfoPanelIsExpanded rely on that.
	 */
	private PassengerInfoPanel mPassengerInfoPanel = null;
	private DriverInfoPanel mDriverInfoPanel = null;
	
	// settings button - disabled
	private static final boolean IS_SETTINGS_BUTTON_ENABLED = false;
	
	// destination button - disabled
	private static final boolean IS_DESTINATION_BUTTON_ENABLED = false;
	
	
	// class methods	
	public MyMapFragment()
	{
		L.d("INIT constructing MyMapFragment");		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		
		L.d("MyMapFragment::onCreate");
		
		// zapamietaj curctx
		mThisFragment = this; 
		
		mThisActivity = mThisFragment.getActivity();
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		L.d("MyMapFragment::onPause");
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		L.d("MyMapFragment::onDestroy");		
	}	
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		L.d("onResume");
		
		// check if app killed user
		if (App.getUserService().getAppUser().isEmpty())
		{
			// An empty user is taken to mean the in-memory user was lost, so it is reloaded from
			// preferences; the db user below is handled the same way.
			Log.w(LOG_TAG, "appUser has been KILLED!!! Restoring from prefs...");
			App.getUserService().restoreAppUserFromPrefs();
		}
		
		if (App.getUserService().getDbUser().isEmpty())
		{
			Log.w(LOG_TAG, "dbUser has been KILLED!!! Restoring from prefs...");
			App.getUserService().restoreDbUserFromPrefs();
		}
		
		// The drivers list manager may not exist yet, so the count is refreshed only when it does.
		if (App.getDriversListManager() != null)
		{
			App.getDriversListManager().updateDriversCount();
		}
		
	}
	
	
	private User setFlagColorByState()
	{
		User appUser = null;
		
		if (mIbtnDestination == null)
		{
			mIbtnDestination = (ImageButton) getActivity().findViewById(R.id.ibtnDestination);
		}
		
		if (mIbtnDestination != null)
		{   
			appUser = App.getUserService().getAppUser();
			mIbtnDestination.setImageResource(R.drawable.ic_destination_flag);
			
			if (appUser != null && 
				appUser.isDestLocationValid())
			{
				mIbtnDestination.getDrawable().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
				return appUser;
			}
			else
			{
				mIbtnDestination.getDrawable().mutate().setColorFilter(	
																	   getActivity().getResources().getColor(R.color.light_grey), 
																	   PorterDuff.Mode.MULTIPLY);
			}
		}
		
		return null;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		L.d("MyMapFragment::onCreateView start..");
		
		// zapamietaj rootview -- na ktorym bedziemy pracowac
		setRootView( (View) inflater.inflate(R.layout.fragment_my_map, container, false) );
		
		// The role decides which panel exists: a passenger gets a DriverInfoPanel and a driver
		// gets a PassengerInfoPanel, both built on the freshly inflated root view.
		switch(App.getUserService().getAppUserRole().intValue())
	    {
		
			case User.ROLE_PASSENGER:
				
				mDriverInfoPanel = new DriverInfoPanel();
				mDriverInfoPanel.create(getRootView());
				
		        break;				
			case User.ROLE_DRIVER:			
				
				mPassengerInfoPanel = new PassengerInfoPanel();
				mPassengerInfoPanel.create(getRootView());
				
				break;
				
			// An undefined role is only logged through a stack trace; no panel is created, so
			// getUserInfoPanel later returns null.
			default:
				try
				{				
					throw new Exception("MyMapFragment::onCreateView::AppUser doesn't have any role defined!!");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
	    }  
				
		
		// obsluga guziora Parameters		
		mIbtnParameters = (ImageButton) getRootView().findViewById(R.id.ibtnParameters);		
		// Both buttons are looked up only so they can be hidden while their enable flags are
		// false; no click handling is attached here.
		if (mIbtnParameters != null)
		{
			// settings button - disabled
			if (IS_SETTINGS_BUTTON_ENABLED == false)
			{
				mIbtnParameters.setVisibility(View.GONE);
			}
		}
		
		// obsluga guziora Destination
		mIbtnDestination = (ImageButton) getRootView().findViewById(R.id.ibtnDestination);		
		if (mIbtnDestination != null)
		{
			// destination button - disabled
			if(IS_DESTINATION_BUTTON_ENABLED == false)
			{
				mIbtnDestination.setVisibility(View.GONE);
			}
		}
	   
		L.d("MyMapFragment::onCreateView finish..");
		// App gets this fragment before the hint is added, so other code, including
		// removeInfoOnTheMapAboutHitchHike, can reach this root view.
		App.setMyMapFragment(this);
		
		addInfoOnTheMapAboutHitchHike();
		
		return getRootView();	
    }
	
	private void addInfoOnTheMapAboutHitchHike()
	{
		// The hint is added only if the layout contains RelativeLayout1. It is pinned to the top,
		// centred horizontally and full width, with 20 px left and top margins and 80 px on the
		// right.
		RelativeLayout rlayout = (RelativeLayout) getRootView().findViewById(R.id.RelativeLayout1);
        if (rlayout != null) 
        {
        	
			TextView hitchHikeInfo = new TextView(getActivity());
			hitchHikeInfo.setId(INFO_ON_THE_MAP_ID);
				
			RelativeLayout.LayoutParams params = 
			        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 
			        RelativeLayout.TRUE);
			    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 
			        RelativeLayout.TRUE);
			    
			// left, top, right, bottom
		    params.setMargins(20, 20, 80, 0);

			hitchHikeInfo.setLayoutParams(params);
			
			hitchHikeInfo.setTextColor(getResources().getColor(R.color.text_lighter));
			
			// Role value 2 gets the driver hint string and 1 gets the passenger one, each parsed
			// as HTML; any other role adds no view at all.
			if(App.getUserService().getAppUserRole().intValue() == 2)
			{
				hitchHikeInfo.setText(Html.fromHtml(App.getFromStrings(R.string.info_on_the_map_for_driver_about_hitchhike_mode)));
				rlayout.addView(hitchHikeInfo);
			}
			else if(App.getUserService().getAppUserRole().intValue() == 1)
			{
				hitchHikeInfo.setText(Html.fromHtml(App.getFromStrings(R.string.info_on_the_map_for_passenger_about_hitchhike_mode)));
				rlayout.addView(hitchHikeInfo);
			}
        }
	}
	
	public void removeInfoOnTheMapAboutHitchHike()
	{
		// Finds the hint by INFO_ON_THE_MAP_ID through the fragment registered in App and hides it
		// with GONE, so it no longer takes layout space; it depends on
		// addInfoOnTheMapAboutHitchHike having added the view.
		TextView hitchHikeInfo = (TextView) App.getMyMapFragment().getRootView().findViewById(INFO_ON_THE_MAP_ID);
		hitchHikeInfo.setVisibility(View.GONE);
	}
	
	private void openGoogleMapsApp()
	{				
		float latToGo = (float) 12.0;
		float lngToGo = (float) 2.0;		
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&daddr=%f,%f (%s)", 
				latToGo, 
				lngToGo,
				"Where the party is at");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
		Uri.parse(uri));
		intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		try
		{
		startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
		try
		{
		Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(unrestrictedIntent);
		}
		catch(ActivityNotFoundException innerEx)
		{
		Toast.makeText(mThisActivity, "Please install a maps application", Toast.LENGTH_LONG).show();
		}
		}
	}
	
	public UserInfoPanel getUserInfoPanel()
	{
		UserInfoPanel panel = null;
		
		// The role is an Integer that the switch below unboxes, so null is checked first; a null
		// role or any role outside the two cases returns null.
		if(App.getUserService().getAppUserRole() == null)
		{
			L.w(LOG_TAG, "devtest::App.getUserService().getAppUserRole() == null!");
		}
		else
		{
			switch(App.getUserService().getAppUserRole())
			{		
				case User.ROLE_PASSENGER:
					
					panel = mDriverInfoPanel;
					
					break;				
				case User.ROLE_DRIVER:			
			
					panel = mPassengerInfoPanel;
					
					break;	
					
			}
		}
		
		return panel;
	}

	
	public void cbkMakePhoneCall(View v)
	{	  
		// Does nothing when no marker user is selected; the View argument is not used.
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			String userToCallRole = null;
			
			// Toast z informacja do kogo dzwonimy
			switch (App.getMarkerManager().getSelectedUser().getRole())
			{
			case User.ROLE_PASSENGER:				
				userToCallRole = "pasa\u017cera";
				
				break;
				
			case User.ROLE_DRIVER:				
				userToCallRole = "kierowcy";
				
				break;
				
			default:				
					try
					{				
						throw new Exception("MyMapFragment::cbkMakePhoneCall:: selected user doesn't have any role defined!!");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				
				break;
			}			
			
			// If the selected user's role matched neither case, userToCallRole is still null and
			// the toast text shows "null" in its place.
			Toast.makeText(mThisActivity, "Dzwonisz do " + userToCallRole + ": " + App.getMarkerManager().getSelectedUser().getFullName(), Toast.LENGTH_LONG).show();

			// makePhoneCall
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			
			// ACTION_CALL places the call directly instead of opening the dialer, which Android
			// allows only with the CALL_PHONE permission; the phone number goes into the tel: URI
			// unchanged.
			String phoneNumber = App.getMarkerManager().getSelectedUser().getPhoneNo();
			callIntent.setData(Uri.parse("tel:" + phoneNumber ));
			startActivity(callIntent);		
		}
	}
	
	public void cbkRequestLift(View v)
	{
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			// The selected user and the activity captured in onCreate are handed to the offer
			// service, which builds the request.
			App.getOfferService().createLiftRequest(App.getMarkerManager().getSelectedUser(), mThisActivity);			
		}
		else
		{
			// With no selected user the request is skipped, logged, and the role's info panel is
			// collapsed.
			Log.e(LOG_TAG, "App.getMarkerManager().getSelectedUser() = null - This probably should not happen!");
			
			// close wrong display
			getUserInfoPanel().collapsePanel();
		}
	}
	
	public void cbkAcceptLift(View v)
	{
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			User passenger = App.getMarkerManager().getSelectedUser();
			Offer offer = App.getOfferService().getMyOfferWithUser(passenger);
			
			// The accept, reject and two cancel callbacks share one pattern: look up my offer with
			// the selected user, then pass it to LiftAction.perform with a fixed action code. Only
			// the code differs.
			LiftAction.perform(210, offer, mThisActivity);
		}
	}
	
	public void cbkRejectLift(View v)
	{
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			User passenger = App.getMarkerManager().getSelectedUser();
			Offer offer = App.getOfferService().getMyOfferWithUser(passenger);
			
			// Same offer lookup as cbkAcceptLift, with a different action code.
			LiftAction.perform(220, offer, mThisActivity);
		}
	}
	
	public void cbkCancelPickupAsPassenger(View v)
	{
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			User driver = App.getMarkerManager().getSelectedUser();
			Offer offer = App.getOfferService().getMyOfferWithUser(driver);
			
			LiftAction.perform(440, offer, mThisActivity);
		}
	}
	
	public void cbkCancelPickupAsDriver(View v)
	{		
		if (App.getMarkerManager().getSelectedUser() != null)
		{
			User passenger = App.getMarkerManager().getSelectedUser();
			Offer offer = App.getOfferService().getMyOfferWithUser(passenger);
			
			LiftAction.perform(460, offer, mThisActivity);
		}
	}
 
	
	public UserInfoPanel whichInfoPanelIsExpanded()
	{
		UserInfoPanel expandedPanel = null;
		
		// The passenger panel is checked first, so it wins if both exist and are visible; null
		// means neither panel is visible.
		if (mPassengerInfoPanel != null && 
			mPassengerInfoPanel.isVisible())
		{
			expandedPanel = mPassengerInfoPanel;
		}
		else if
		(
			mDriverInfoPanel != null && 
			mDriverInfoPanel.isVisible()
		)
		{
			expandedPanel = mDriverInfoPanel;
		}
		
		return expandedPanel;
	}

	
	public void collapseInfoPanel()
	{			
		UserInfoPanel expandedInfoPanel = whichInfoPanelIsExpanded();
		
		if (expandedInfoPanel != null && 
			expandedInfoPanel.isVisible())
		{
			// Collapsing steps back one level: FULL drops to basic info and any other visible mode
			// hides the panel, so a full panel needs two calls to disappear; nothing happens when
			// no panel is visible.
			switch (expandedInfoPanel.getShowMode())
			{
			case FULL:	
				// collapse expanded info panel until basic mode
				expandedInfoPanel.showBasicInfo();
				break;
				
			default:				
				// collapse to hidden mode (standard)
				expandedInfoPanel.hide();
				break;
			}		
		}		
	}


	public View getRootView()
	{
		// Null until onCreateView inflates the layout.
		return mRootView;
	}


	private void setRootView(View mRootView)
	{
		this.mRootView = mRootView;
	}
	
}
