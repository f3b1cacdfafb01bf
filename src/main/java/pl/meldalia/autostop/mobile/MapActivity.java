package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.map.CustomViewPager;
import pl.meldalia.autostop.mobile.map.DriversListFragment;
import pl.meldalia.autostop.mobile.map.MarkerManager;
import pl.meldalia.autostop.mobile.map.MyMapFragment;
import pl.meldalia.autostop.mobile.menu.AppMenu;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.ManagedDialog;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.users.UserPreferences;
import pl.meldalia.autostop.mobile.utils.GoToForeground;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.LocationUtils;
import pl.meldalia.autostop.mobile.utils.MakeRingAndVibration;

public class MapActivity extends BaseHeyAutoFragmentActivity {

	public static final String ID = MapActivity.class.getSimpleName();
	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();
	private static final String LOGOUT_DIALOG_ID = "LOGOUT_DIALOG_ID";
	private static final String DRIVER_PARAMS_DIALOG_ID = "DRIVER_PARAMS_DIALOG_ID";
    public static final String LOCATION_WAIT_DIALOG_ID = "LOCATION_WAIT_DIALOG_ID";

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private CustomViewPager mViewPager;
	private final int mPageCount = 2;
    public static final int MAP_FRAGMENT = 0;
    public static final int DRIVER_LIST_FRAGMENT = 1;
    public static final int DONT_SHOW_WAIT_DIALOG = 0;
    public static final int SHOW_WAIT_DIALOG = 1;
    public static final int FORCE_SHOW_WAIT_DIALOG = 2;
    public static final String KEY_MOVE_TO_BACK_AFTER_CREATION = "pl.meldalia.autostop.mobile.KEY_MOVE_TO_BACK_AFTER_CREATION";

	/**
	 * App menu
	 */
	private AppMenu mAppMenu;


	/**
	 * Logout/Exit dialog
	 */
	private ManagedDialog mLogoutWaitDialog;
	private ManagedDialog mLocationWaitDialog;

	/**
	 * exit signaling
	 */
	private long mBackTimeStamp = 0;
	private int mBackButtonCounter = 0;
	/**
	 * Held so inner listeners have the activity as a context for toasts.
	 */
	private final Activity mActivity = this;
    private Intent mLastIntent = null;

    private ShowcaseView mShowcaseView;
    private boolean mIsWorking = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("onCreate");

	    App.setCurrentActivityContext(this, ID);
		setContentView(R.layout.activity_passenger_map);
		L.d("onCreate::userRole:" + App.getUserService().getAppUser().getRoleName());

		// register this activity in the app
		if (this != null) {
			App.setMapActivity(this);
		} else {
			L.e("Can't App.setMapActivity with null reference!! MapActivity hasn't been created yet");
		}

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page 1 is the drivers list. While it is shown the side menu is locked and the
				// action bar shows the map icon.
				if (position == 1) {
					if (mAppMenu != null) {
						mAppMenu.lockMenu();
					}
					App.getActionBarManager().switchDriversAndMapIcon(false);

                    //refresh the driver list first time
                    App.getDriversListManager().refreshFirstTime();

				} else {
					if (mAppMenu != null) {
						mAppMenu.unlockMenu();
					}
					App.getActionBarManager().switchDriversAndMapIcon(true);
				}
			}
		});

		// init action bar manager
		App.getActionBarManager().initActionBar(this);

		// extend with drawer layout
		makeDrawerOnTop(R.layout.sided_menu, R.id.container);

		// add side menu
		mAppMenu = new AppMenu(this);

		// fix for displaying menu in action bar on phones with menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clearing this platform flag makes the action bar show its overflow menu even on
			// devices with a hardware menu key. Any reflection failure is only printed, so on
			// platforms without the field the menu simply stays as the platform decides.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

        //prepare showcase casing contextual hints about app's features after it is started
        // role 1 is passenger, role 2 is driver
        if (App.getUserService().getAppUserRole().intValue() == 1) {
            boolean showDestinationHintAgain = App.getUserService().isAppUserAnonymous() ? App.getUserPrefs().shouldAnonymousPassengerDestinationHintBeShownAgain() : App.getUserPrefs().shouldPassengerDestinationHintBeShownAgain();
            // Anonymous passengers have a separate "don't show again" preference. The preference
            // is marked only by the showcase button. Dismissing the hint by touching outside keeps
            // it due on the next creation.
            if (showDestinationHintAgain) {
                mShowcaseView = new ShowcaseView.Builder(this)
                        .setTarget(new ViewTarget(R.id.llActionSearch, this))
                        .setContentText(Html.fromHtml(getString(R.string.passenger_destination_hint)))
                        .hideOnTouchOutside()
                        .setStyle(R.style.HeyautoShowcaseTheme)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mShowcaseView != null) {
                                    mShowcaseView.hide();
                                }

                                if (App.getUserService().isAppUserAnonymous()) {
                                    App.getUserPrefs().markAnonymousPassengerDestinationHintToNotShowAgain();
                                } else {
                                    App.getUserPrefs().markPassengerDestinationHintToNotShowAgain();
                                }
                            }
                        })
                        .build();
                mShowcaseView.setButtonText(getString(R.string.dont_show_again));
            }
        } else if (App.getUserService().getAppUserRole().intValue() == 2) {
            if (App.getUserPrefs().shouldDriverDestinationHintBeShownAgain() ) {
                mShowcaseView = new ShowcaseView.Builder(this)
                        .setTarget(new ViewTarget(R.id.llActionSearch, this))
                        .setContentText(Html.fromHtml(getString(R.string.driver_destination_hint)))
                        .hideOnTouchOutside()
                        .setStyle(R.style.HeyautoShowcaseTheme)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mShowcaseView != null) {
                                    mShowcaseView.hide();
                                }
                                App.getUserPrefs().markDriverDestinationHintToNotShowAgain();
                            }
                        })
                        .build();
                mShowcaseView.setButtonText(getString(R.string.dont_show_again));
            }
        }

		// Anonymous users are asked for a phone number on every creation of this activity.
		if(App.getUserService().isAppUserAnonymous()){
			showPhoneNoPromptDialog();
		}

	}

	/**
	 * Called when the activity is becoming visible to the user.
	 * 
	 * Followed by onResume(). But it only called when if the activity was either created or if it was stopped previously.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		L.d("onStart");
		// This runs on every start, not only on creation, so the params dialog returns each time a
		// driver comes back while params for that user id are still unset.
		tryShowSetupDriverParamsDialog();
	}

	private void tryShowSetupDriverParamsDialog() {
		User appUser = App.getUserService().getAppUser();
		int userRole = appUser.getRole().intValue();

		UserPreferences prefs = App.getUserPrefs();

		boolean isDriver = userRole == User.ROLE_DRIVER;
		boolean areParamsSet = prefs.isDriverParamsSet(appUser.getId());
		if (isDriver && !areParamsSet) {
			showSetupDriverParamsDialog();
		}
	}

	/**
	 * Shows simple information dialog which will inform user about missing params and lead him through params settings if he wants to
	 */
	private void showSetupDriverParamsDialog() {
		String title = getString(R.string.dialog_title_driver_params);
		String msg = getString(R.string.msg_define_driver_params) + "<br><br>" + getString(R.string.msg_initial_payment_information);
		DialogBuilder.showInfoDialog(DRIVER_PARAMS_DIALOG_ID, title, msg, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Goes through App's registered map activity rather than this instance.
				App.getMapActivity().getAppMenu().openParamsSettings();
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        L.d(LOG_TAG, "devtest");
        mLastIntent = intent;

        // The extra is removed before acting so the move to the background happens only once per
        // intent. onNewIntent does not replace getIntent(), so onResume would not see this extra;
        // it has to be handled here.
        if (mLastIntent.hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION)) {
            L.d(LOG_TAG, "devtest::moving MapActivity to background after creation");
            mLastIntent.removeExtra(KEY_MOVE_TO_BACK_AFTER_CREATION);
            App.moveAppToBack();

            //restore offer state if necessary
            if (App.getOfferService() != null) {
                App.getOfferService().restoreAppStateDuringOfferIfNecessary();
            }
        } else {
            L.d(LOG_TAG, "devtest::not moving MapActivity to background after creation::mLastIntent.hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION)=" + mLastIntent.hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION));
        }
	}

    /**
     * True only until the end of the first onResume after creation. It limits the user sync and
     * offer-state restore below to that first resume.
     */
    private boolean mCreationInProgress = true;
	/**
	 * Called when the activity starts interacting with the user, after onStart()
	 */
	@Override
	protected void onResume() {

		super.onResume();
		L.d("onResume");

        // Covers the first launch, where the extra arrives with the creating intent. Removing it
        // keeps later resumes from sending the app to the background again.
        if (getIntent().hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION)) {
            L.d(LOG_TAG, "devtest::moving MapActivity to background after creation");
            getIntent().removeExtra(KEY_MOVE_TO_BACK_AFTER_CREATION);
            App.moveAppToBack();

            //restore offer state if necessary
            if (App.getOfferService() != null) {
                App.getOfferService().restoreAppStateDuringOfferIfNecessary();
            }

        } else {
            L.d(LOG_TAG, "devtest::not moving MapActivity to background after creation::getIntent().hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION)=" + getIntent().hasExtra(KEY_MOVE_TO_BACK_AFTER_CREATION));
        }

		// Marks the app as running. The delayed check in onPause reads this flag to decide whether
		// to show the minimizing toast.
		App.setAppProperlyClosed(false);

		//// set current activity to app
		App.setCurrentActivityContext(this, ID);

		// init app menu user data
		mAppMenu.refreshUserData();

		App.getGeoLocationService().checkIfGpsIsOn();
		
		//if either of pools of services is not working, restart it here.
		L.d("checking if both pools of services are working and reinitiating them if not");
		if (App.reinitBothPoolsOfServices()) {
			App.rescheduleNextOfferSync(0); //reload offer data immediately
			
			//reinitiate geolocation, so it'll track new location
			App.getGeoLocationService().reInitService();
		}
	
        //on first resume after creation re-request user data unless the app had a clean start
        if(!App.isAppCleanStart() && mCreationInProgress) {
            // Skipped on a clean start. Otherwise user data is fetched again 1000 ms after the
            // activity is rebuilt.
            App.rescheduleNextUserSync(1000); //1 second delay
        }

        if (mCreationInProgress && App.getOfferService() != null) {
            App.getOfferService().restoreAppStateDuringOfferIfNecessary();
        }

        mCreationInProgress = false;
	}

	/**
	 * The system calls this method as the first indication that user is leaving activity (though it doesn't always mean the activity is being destroyed) - it indicates that the activity is no longer in the
	 * foreground, though it remains visible if the user is in multi-window mode.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		L.d("onPause");

		//// set current activity to app
		App.unsetCurrentActivityContext(this, ID);

        // The check waits 1000 ms so that whatever is replacing this activity has reached the top
        // of the task list. The toast appears only when another package is on top, the app state
        // is 2, and the app was not closed through the normal path.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                L.d(LOG_TAG, "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());
                String componentInfo = taskInfo.get(0).topActivity.getPackageName();
                String srcString = App.getAppContext().getPackageName();
                //if another app is on top and this app was not properly closed
                if (!componentInfo.equals(srcString) && App.getAppState() == 2 && !App.isAppProperlyClosed()) {
                    Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.resurrect_toast_when_minimizing), Toast.LENGTH_LONG).show();
                }
            }
        }, 1000);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		// sync the toggle state after onRestoreInstanceState has occured
		mAppMenu.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// The marker is re-selected because the current marker is invalid after rotation.
		mAppMenu.onConfigurationChanged(newConfig);
		// reselect marker because it's set as invalid after rotation
		MarkerManager mm = App.getMarkerManager();
		if(mm != null && mm.getCurrentMarker() != null) {
			Log.d(LOG_TAG, "onConfigurationChanged::ReSelectMarkerOnMap");
			mm.selectMarkerOnMap(mm.getCurrentMarker());
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		// The hardware menu key toggles the side menu. The event is still passed on to super.
		case KeyEvent.KEYCODE_MENU:
			if (mAppMenu.isOpened()) {
				mAppMenu.closeMenu();
			} else {
				mAppMenu.openMenu();
			}
		}

		return super.onKeyDown(keycode, e);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// inflate menu to actionbar
		App.getActionBarManager().onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// pass to actionbar manager for item handling
		if (App.getActionBarManager().onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// Back is handled in a fixed priority: close the side menu, then return from the list tab
		// to the map, then collapse an info panel, and only then count toward exit.
		MyMapFragment mapFragment = mSectionsPagerAdapter.getMapFragment();
		// close app menu
		if (mAppMenu.isOpened()) {
			mAppMenu.closeMenu();

            // go to map tab
		} else if (mViewPager != null && mViewPager.getCurrentItem() == 1) {
			mViewPager.setCurrentItem(0);

		} else if (mapFragment.whichInfoPanelIsExpanded() != null) {
			// collapse expanded info panel
			mapFragment.collapseInfoPanel();

		} else {
			// perform default back click
			handleDefaultBackClick();
		}
	}

	private void handleDefaultBackClick() {
		// Double-press exit. The first press shows a toast and starts a 3500 ms window, and a
		// press inside that window exits. For example, a first press at t=0 followed by one at
		// t=3000 exits. A second press at t=4000 only shows the toast again and opens a new window
		// that lasts until t=7500. Once the exit succeeds, mIsWorking stays false and further back
		// presses do nothing. The debug setting turns exiting by back entirely off.
		if(mIsWorking == true && Settings.isShowOffersDebugInfoOnBackButton() == false) {
			if(mBackButtonCounter == 0) {

				// show message on first click
				Toast.makeText(MapActivity.this, R.string.msg_exit_app_toast, Toast.LENGTH_LONG).show();
				mBackButtonCounter++;
				mBackTimeStamp = System.currentTimeMillis();

			} else {
				// in second or n-th click check time from first click
				if (System.currentTimeMillis() - mBackTimeStamp <= 3500) {
					// If exit or logout is refused, the counter is cleared so that the next press
					// starts a fresh double-press sequence.
					if(App.exitOrLogout(false) == true) {
						mIsWorking = false;
					} else {
						// reset counter so user will see toast and will be able to click back button again
						resetBackButtonCounter();
					}

				} else {
					Toast.makeText(MapActivity.this, R.string.msg_exit_app_toast, Toast.LENGTH_LONG).show();
					mBackTimeStamp = System.currentTimeMillis();
				}
			}
		}
	}

	public void resetBackButtonCounter() {

		mBackButtonCounter = 0;
		mBackTimeStamp = 0;
	}

	/**
	 * Extends with drawing layout to the top of the content view
	 * 
	 * @param sidedMenuId
	 *            layout resource id
	 * @param containerId
	 *            container id from sides menu
	 */
	@SuppressWarnings("deprecation")
	private void makeDrawerOnTop(int sidedMenuId, int containerId) {

		// create drawer layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		DrawerLayout drawer = (DrawerLayout) inflater.inflate(sidedMenuId, null);

		// get current content view
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		View child = decor.getChildAt(0);
		decor.removeView(child);

		// find container id content and add content view
		FrameLayout container = (FrameLayout) drawer.findViewById(containerId);
		container.addView(child);

		// add drawing layout
		decor.addView(drawer);
	}

	public void cbkRequestLift(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkRequestLift(v);
	}

	public void cbkMakePhoneCall(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkMakePhoneCall(v);
	}

	public void cbkAcceptLift(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkAcceptLift(v);
	}

	public void cbkRejectLift(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkRejectLift(v);
	}

	public void cbkCancelPickupAsPassenger(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkCancelPickupAsPassenger(v);
	}

	public void cbkCancelPickupAsDriver(View v) {

		mSectionsPagerAdapter.getMapFragment().cbkCancelPickupAsDriver(v);
	}

	public void openDriverList() {

		mViewPager.setCurrentItem(1);
		App.getActionBarManager().switchDriversAndMapIcon(false);
	}

	public void openMap() {

		mViewPager.setCurrentItem(0);
		App.getActionBarManager().switchDriversAndMapIcon(true);
	}

	public void openAppMenuOnMapFragment() {

		mAppMenu.openMenu();
	}

	@Override
	protected void onDestroy() {

		L.d("onDestroy");
		destroyLogoutWaitDialog();
		destroyLocationWaitDialog();
		if (mAppMenu != null) {
			mAppMenu.detachSyncListener();
		}
		GoToForeground.reenableKeyguard();
		MakeRingAndVibration.reenableKeyguard();
		super.onDestroy();
	}

	public AppMenu getAppMenu() {

		return mAppMenu;
	}

	public CustomViewPager getViewPager() {

		return mViewPager;
	}

	public int getPageCount() {

		// Must match mPageCount and the cases in getItem and getPageTitle.
		return 2;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private SparseArray<Fragment> mFragmentsMap = new SparseArray<Fragment>();
		private MyMapFragment mMapFragment = null;
		// fragments are registered in mFragmentsMap under their page position shifted by this value
		private static final int CORRECT_POSITION_VALUE = 1;

		public SectionsPagerAdapter(FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.

			Fragment fragment;
			String key = "section_number";
			// Fragments are stored one above their page index. Page 0 (map) is stored under key 1
			// with argument "section_number1", and page 1 (list) under key 2 with argument
			// "section_number2".
			int position2 = position + CORRECT_POSITION_VALUE;
			switch (position) {
			case 0:
				mMapFragment = new MyMapFragment();
				fragment = mMapFragment;
				key += position2;
				break;
			case 1:
				fragment = new DriversListFragment();
				key += position2;
				break;
			default:
				// Positions beyond the two pages get no fragment.
				return null;
			}

			Bundle args = new Bundle();
			args.putInt(key, position2);
			fragment.setArguments(args);
			mFragmentsMap.put(position2, fragment);
			return fragment;
		}

		/**
		 * Get fragment registered on specified position This is necessary because ViewPager doesn't destroy it's fragments
		 * 
		 * @param position
		 *            fragment position (0-based)
		 * @return Fragment registered on specified position
		 */
		public Fragment getFragment(int position) {

			// get fragment registered on specified position
			Fragment fragment = null;
			if (mFragmentsMap != null) {
				// The position is an index into the sparse array, not a key. This matches the page
				// only while both fragments are registered. If only the list fragment was created,
				// index 0 returns it.
				if (position >= 0 && position < mFragmentsMap.size()) {
					int key = mFragmentsMap.keyAt(position);
					fragment = mFragmentsMap.get(key);
				}
			}

			return fragment;
		}
		
		public int getMapFragmentPosition() {
			// Lookup is by identity. It returns -1 while the map fragment is not registered in
			// mFragmentsMap, which is the case when the FragmentManager restored the pages without
			// calling getItem.
			return mFragmentsMap.indexOfValue(mMapFragment);
		}
		
		/*
		 * Looks up the map fragment by the tag the ViewPager assigned to it
		 */
		public MyMapFragment getMapFragment() {
			// Resolving by tag rather than through mMapFragment returns the live map fragment even
			// after the activity was recreated. It is null until the pager has added page 0.
			return (MyMapFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(mViewPager.getId(), 0));
		}

		public DriversListFragment getListFragment() {
			// Uses the shifted key, so this is key 2. It is null if getItem has not built the list
			// page in this adapter instance.
			return (DriversListFragment) mFragmentsMap.get(DRIVER_LIST_FRAGMENT + CORRECT_POSITION_VALUE);
		}

		@Override
		public int getCount() {

			return mPageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = App.getLocale();
			String label = null;

			switch (position) {
			case 0:
				label = getString(R.string.label_map).toUpperCase(l);
				break;
			case 1:
				label = getString(R.string.label_list).toUpperCase(l);
				break;
			}

			return label;
		}

		private String getFragmentTag(int viewPagerId, int position) {

			// This is the tag FragmentPagerAdapter gives each fragment it adds, built from the
			// pager id and the item id. Looking fragments up by it also finds those the
			// FragmentManager restored after recreation, when getItem was never called again.
			return "android:switcher:" + viewPagerId + ":" + position;
		}
	}

	/**
	 * Show location wait dialog if requested
	 */
	public void showLocationWaitDialog(int showWaitDialog) {
        // Any existing dialog is always closed first. Passing DONT_SHOW_WAIT_DIALOG therefore just
        // hides it.
        destroyLocationWaitDialog();

        // only show dialog when showing is requested or forced
        if (showWaitDialog >= SHOW_WAIT_DIALOG) {
            createLocationWaitDialog(showWaitDialog);
        }
    }

    private void createLocationWaitDialog(int showWaitDialog) {
        boolean locationInited = App.getMapService().isAppUserLocationInitiated();
        Boolean gpsOn = LocationUtils.isGpsOn();

        // If the GPS state can't be read, no dialog is shown at all, even when forced.
        if (gpsOn == null) {
            L.e("ERROR: can't check if gps is on!!");
        } else {
            boolean permitDialogToForce = showWaitDialog == FORCE_SHOW_WAIT_DIALOG;
            // The dialog appears only while the user's location is not initiated. With GPS off it
            // appears only when forced. For example, SHOW with GPS off shows nothing, while
            // FORCE_SHOW with GPS off shows the dialog.
            boolean showDialog = !locationInited && (gpsOn || permitDialogToForce);
            if (showDialog) {
                String title = getString(R.string.dialog_title_wait);
                String msgCode = getString(R.string.msg_dialog_geolocation_wait);
                // The dialog can't be cancelled by the user. Dismissing it also clears its entry
                // in the app's dialog manager.
                mLocationWaitDialog = DialogBuilder.showAlertDialog(3, LOCATION_WAIT_DIALOG_ID, title, msgCode, this).setCancelable(false).setCanceledOnTouchOutside(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        App.getDialogManager().dismissDialog(LOCATION_WAIT_DIALOG_ID);
                    }
                });
            }
        }
    }

	private void destroyLocationWaitDialog() {
		if (mLocationWaitDialog != null) {
			mLocationWaitDialog.dismiss();
			mLocationWaitDialog = null;
		}
	}

	public void showPhoneNoPromptDialog() {
		Log.d(LOG_TAG, "devtest::showPhoneNoPromptDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.phone_no_prompt_dialog_title);
		builder.setMessage(Html.fromHtml(getString(R.string.phone_no_prompt_dialog_message)));

		final LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		builder.setView(layout);

		final EditText etPhoneNo = new EditText(this);
		etPhoneNo.setInputType(InputType.TYPE_CLASS_PHONE);
		LinearLayout.LayoutParams etPhoneNoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		etPhoneNoLayoutParams.setMargins(0,20,0,20);
		etPhoneNo.setLayoutParams(etPhoneNoLayoutParams);

		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String myPhoneNumber = tMgr.getLine1Number();
		// The field is prefilled with the SIM's line number when the platform provides one.
		etPhoneNo.setText(myPhoneNumber);
		layout.addView(etPhoneNo);

		// The builder gets no listener for the positive button, so clicking it does not dismiss
		// the dialog automatically. The real handler is attached in onShow, which keeps the dialog
		// open when validation fails.
		builder.setPositiveButton(getString(R.string.phone_no_prompt_dialog_positive_btn), null);
		builder.setNegativeButton(getString(R.string.phone_no_prompt_dialog_negative_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPhoneNo.getWindowToken(), 0);
				// Refusing to give a number, whether by this button or by cancelling, exits or
				// logs out the app.
				App.exitOrLogout(false);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPhoneNo.getWindowToken(), 0);
				App.exitOrLogout(false);
			}
		});

		final android.app.AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button b = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String phoneNo = etPhoneNo.getText().toString();
						// getText().toString() is never null, so the emptiness test is what
						// decides here. Input of 1 to 8 characters gets the "too short" toast, and
						// 9 or more is saved.
						if(phoneNo != null && phoneNo.length() != 0) {
							if(phoneNo.length() < 9) {
								Toast.makeText(mActivity, getString(R.string.msg_error_least_n_letter_phoneno), Toast.LENGTH_LONG).show();
							} else {
								App.getUserService().getAppUser().setPhoneNo(phoneNo);
								App.getUserService().commitAppUser(new UpdateUserCallback() {
									@Override
									protected void onFinishWithSuccess() {

										super.onFinishWithSuccess();
										InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(etPhoneNo.getWindowToken(), 0);
										// The dialog closes only after the server confirms the
										// update. On failure it stays open for another attempt.
										dialog.dismiss();
									}
								});
							}
						} else {
							Toast.makeText(mActivity, getString(R.string.msg_error_empty_phoneno), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		alertDialog.show();
	}

	public void showLogoutDialog() {

		String title = getString(R.string.dialog_title_wait);
		String msgCode = getString(R.string.msg_dialog_logout_wait);

		// Only one logout dialog is held at a time. onDestroy dismisses it, so it does not outlive
		// the window.
		destroyLogoutWaitDialog();
		mLogoutWaitDialog = DialogBuilder.showAlertDialog(3, LOGOUT_DIALOG_ID, title, msgCode, this);
	}

	private void destroyLogoutWaitDialog() {

		if (mLogoutWaitDialog != null) {
			mLogoutWaitDialog.dismiss();
			mLogoutWaitDialog = null;
		}
	}
}
