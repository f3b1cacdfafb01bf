/*
 * Builds and runs a custom action bar for the map activity. initActionBar must run first: it
 * inflates the custom layout, keeps its views in fields and wires their click handlers to the
 * activity returned by App.getMapActivity(). It adds one tab per page of that activity, and
 * selecting a tab moves the activity's view pager to the same index. Later calls work on that same
 * view tree: the logo tint, the destination search text, which of the drivers and map items is
 * visible, and the driver count view that a getter exposes.
 */
package pl.meldalia.autostop.mobile.actionbar;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.menu.AppMenu;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.ui.TouchEffect;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.utils.DebugInfo;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

public class ActionBarManager {

	private static final String LOG_TAG = ActionBarManager.class.getSimpleName();
	
	/**
	 * Text placed in the driver count view when the bar is built, before anything else writes to
	 * that view.
	 */
	private static final String NUMBER_DRIVERS_DEFAULT = "0";
	
	/**
	 * These match the boolean argument of switchDriversAndMapIcon: true shows the drivers item,
	 * false shows the map item.
	 */
	public static final boolean SHOW_DRIVERS_ICON = true;
    public static final boolean SHOW_MAP_ICON = false;
    
    private Activity mContext;
    private ActionBar mActionBar;  
    private View mActionbarView;

    /**
     * Logo drawable and the view it is drawn on. Until initActionBar loads both, setLogoIconState
     * only logs an error and returns.
     */
    private Drawable mLogoIconDrawable = null;
    View mLogoIcon = null;
    /**
     * Current tint state. It starts at GREEN, and only setLogoIconState changes it.
     */
    private int mLogoIconState = LOGO_ICON_STATE_GREEN;
    /**
     * The states are the consecutive ints 1 to 4. setLogoIconState treats any value other than
     * RED, ORANGE or YELLOW as GREEN.
     */
    public static final int LOGO_ICON_STATE_GREEN 	= 1;
	public static final int LOGO_ICON_STATE_RED 	= LOGO_ICON_STATE_GREEN+1;
	public static final int LOGO_ICON_STATE_ORANGE 	= LOGO_ICON_STATE_RED+1;
	public static final int LOGO_ICON_STATE_YELLOW 	= LOGO_ICON_STATE_ORANGE+1;

	private LinearLayout mLlActionSetting;
	private LinearLayout mLlActionMap;
	private RelativeLayout mRlActionDrivers;
	private TextView mTvActionSearch;
	private TextView mTvNumDrivers;

	/**
	 * Tabs carry no content of their own. Selecting one only copies its index onto the map
	 * activity's view pager, so the tab count has to stay equal to the page count, as
	 * initActionBar sets it up.
	 */
	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			App.getMapActivity().getViewPager().setCurrentItem(tab.getPosition());
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
	};
    
	public void onCreateOptionsMenu(Menu menu) {
	}

	
	/**
	 * The app menu gets the first chance at the item. The settings item is handled here only when
	 * the app menu declines it, and even then the method returns false, so true comes back only
	 * from the app menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
        AppMenu appMenu = App.getMapActivity().getAppMenu();
        if (appMenu.onOptionsItemSelected(item)){
        	ret = true;
        }
        else {
        	switch (item.getItemId()) {
        		case R.id.action_settings:
        			appMenu.openParamsSettings();
        			break;	
        		default:        	
        	}
        }
		return ret;
	}
	
	@SuppressLint("InflateParams")
	public void initActionBar(Activity context) {
		mContext = context;
		
		mActionBar = mContext.getActionBar();	
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);	
	    // setDisplayOptions replaces every display flag at once and leaves only the custom view.
	    // The calls inside the loop then turn home display and the home button back on; with a
	    // page count of 0 the loop never runs and those flags stay off.
	    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent because setCustomView attaches it at the end of this method;
	    // the lint warning for a null root is suppressed above.
	    mActionbarView = mInflater.inflate(R.layout.custom_actionbar, null);	    
	    
	    // one tab per page
	    for (int i=0; i<App.getMapActivity().getPageCount(); i++) {    	
    		mActionBar.addTab(mActionBar.newTab().setTabListener(mTabListener));    		
	        mActionBar.setDisplayShowTitleEnabled(false); 
	        mActionBar.setDisplayHomeAsUpEnabled(false);	
	        mActionBar.setDisplayUseLogoEnabled(false);
	        mActionBar.setHomeButtonEnabled(true);	       
	        mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);	      
	    }
 	   // A transparent icon leaves the home area in place but blank. The visible logo is the
 	   // imvActionLogo view inside the custom layout.
 	   mActionBar.setIcon( new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));     
 	   mLogoIconDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_logo);
 	   mLogoIcon = mActionbarView.findViewById(R.id.imvActionLogo);	
 	   // mLogoIconState already starts at GREEN, so the equality check in setLogoIconState makes
 	   // this call change nothing; the drawable is first applied on a later switch to another
 	   // state.
 	   setLogoIconState(LOGO_ICON_STATE_GREEN);
 	  
	   // A tap opens the app menu on the map fragment. The long press is wired only when the
	   // settings flag is on, and it returns true so that no click follows it.
	   mLogoIcon.setOnTouchListener(new TouchEffect());
	   mLogoIcon.setOnClickListener(new View.OnClickListener() {		
	    	@Override
			public void onClick(View v) {
	    		App.getMapActivity().openAppMenuOnMapFragment();
			}
		});
	   
		if (Settings.isShowOffersDebugInfoOnLogoLongClick()){
			mLogoIcon.setOnLongClickListener(new View.OnLongClickListener() {		
			    	@Override
					public boolean onLongClick(View v) {
			    		DebugInfo.showOfferServiceDebugInfo(mContext);
						return true;
					}
				});
		}
		
		RelativeLayout llActionSearch = (RelativeLayout) mActionbarView.findViewById(R.id.llActionSearch);
		llActionSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The returned text goes into the search bar at once: either the current
					// destination's description or the prompt string when the search activity was
					// just started.
					String destintionTitle = actionbarDestinationOnClick();
					updateDestinationSearchBarText(destintionTitle);
				
					App.getMapActivity().openMap();
				}
			});
		
		mLlActionSetting = ((LinearLayout)mActionbarView.findViewById(R.id.llActionSetting));
			mLlActionSetting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
          App.getMapActivity().getAppMenu().openParamsSettings();
				}

			});
			
        mRlActionDrivers = ((RelativeLayout)mActionbarView.findViewById(R.id.llActionDrivers));

        // Role 1 keeps the drivers item clickable. Any other role removes it with GONE so its
        // space is freed, widens the search item to weight 2.5 and centers the settings icon in
        // its own item.
        if (App.getUserService().getAppUser().getRole().intValue() == 1) {
            mRlActionDrivers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getMapActivity().openDriverList();
                    // updating data about it (eg. number of drivers)
                    App.getDriversListManager().updateDriversCount();
                }
            });
        }
        else  {
            // Hide drivers icon
            mRlActionDrivers.setVisibility(View.GONE);
            // Increase search bar size in order to fill the space
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llActionSearch.getLayoutParams();
            param.weight = 2.5f;
            llActionSearch.setLayoutParams(param);

            // Now, align icon in the center
            ImageView imvActionSetting = (ImageView)mActionbarView.findViewById(R.id.imvActionSetting);
            LinearLayout.LayoutParams paramSetting = (LinearLayout.LayoutParams) imvActionSetting.getLayoutParams();
            paramSetting.gravity = Gravity.CENTER;

            imvActionSetting.setLayoutParams(paramSetting);
        }

		mLlActionMap = ((LinearLayout)mActionbarView.findViewById(R.id.llActionMap));
		mLlActionMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        App.getMapActivity().openMap();
			}

		});
		
		mTvActionSearch = (TextView) mActionbarView.findViewById(R.id.tvActionSearch);
		mTvNumDrivers = (TextView) mActionbarView.findViewById(R.id.tvActionNumberDrivers);
        mTvNumDrivers.setText(NUMBER_DRIVERS_DEFAULT);
        
	    // FILL_PARENT on both axes with left gravity lets the custom view take the whole bar area.
	    ActionBar.LayoutParams params = new ActionBar.LayoutParams(
	    		ActionBar.LayoutParams.FILL_PARENT,
	    		ActionBar.LayoutParams.FILL_PARENT,
	            Gravity.LEFT);
	   mActionBar.setCustomView(mActionbarView, params);
	   Log.d(LOG_TAG, "initActionBar::init::done");
	}
	
	public int getLogoIconState() {
		return mLogoIconState;
	}

	
	/**
	 * Sets top left logo icon state in layout
	 * @param logoState the state of icon to be set
	 */
	public void setLogoIconState(int logoState){
		// Passing the current state returns at once, so the drawable is tinted and applied again
		// only on a real change.
		if (logoState!=getLogoIconState()){
			if (mLogoIconDrawable==null){
				L.e("mLogoIconDrawable == null");
				return;
			}
			if (mLogoIcon==null){
				L.e("mLogoIcon == null");
				return;
			}
			// The old filter is cleared first so that GREEN, which sets no new filter, shows the
			// drawable's own colors. In the other cases SRC_IN paints the chosen color over the
			// drawable's opaque pixels only, which keeps its shape.
			mLogoIconDrawable.clearColorFilter();
			switch (logoState){
				case LOGO_ICON_STATE_RED:
					mLogoIconDrawable.setColorFilter(App.getAppContext().getResources().getColor(R.color.red_error), PorterDuff.Mode.SRC_IN);
					mLogoIconState = LOGO_ICON_STATE_RED;
					break;
				case LOGO_ICON_STATE_ORANGE:
					mLogoIconDrawable.setColorFilter(App.getAppContext().getResources().getColor(R.color.orange_halloween), PorterDuff.Mode.SRC_IN);
					mLogoIconState = LOGO_ICON_STATE_ORANGE;
					break;
				case LOGO_ICON_STATE_YELLOW:
					mLogoIconDrawable.setColorFilter(App.getAppContext().getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
					mLogoIconState = LOGO_ICON_STATE_YELLOW;
					break;
				// Any unknown value lands here; for example, setLogoIconState(9) stores GREEN and
				// leaves the filter cleared.
				default:
					mLogoIconState = LOGO_ICON_STATE_GREEN;
					break;
			}
			// The tinted drawable is set as the view's background, not as an image source.
			mLogoIcon.setBackground(mLogoIconDrawable);
		}
	}
	
	/**
	 * With a saved destination marker, the marker is removed and added again at the same position
	 * with a fresh title, and the new marker replaces the saved one. The title comes from the
	 * current place when one exists, and from the old marker's title otherwise. Without a marker,
	 * the search activity is started and the prompt string is returned.
	 */
	private String actionbarDestinationOnClick() {
        String description;

        Marker dest = DestinationSearchActivity.getCurrentDestination();
        if (dest!=null){
        	if (DestinationSearchActivity.getCurrentPlace()!=null) {
                description = DestinationSearchActivity.getCurrentPlace().getDescription();
            } else {
                description = dest.getTitle();
            }
            dest.remove();
            // Re-add the destination marker to the map
        	Marker newMarker = PlaceUtils.addDestinationOnMap(App.getMapService().getMap(), dest.getPosition(),
                                description);
        	DestinationSearchActivity.saveCurrentDestination(newMarker);
        } else {
            // No destination yet: open the search activity
            Intent intent = new Intent(mContext, DestinationSearchActivity.class);
            mContext.startActivity(intent);
            description = App.getFromStrings(R.string.msg_where_do_you_want_to_go);
        }
        return description;
	}
	
	/**
	 * Exactly one of the drivers and map items stays visible. Call this only after initActionBar,
	 * since both fields are null before it.
	 */
	public void switchDriversAndMapIcon(boolean showDriversIcon){
		
		if (showDriversIcon) {
			mRlActionDrivers.setVisibility(View.VISIBLE);
			mLlActionMap.setVisibility(View.GONE);
		}
		else {        
            mRlActionDrivers.setVisibility(View.GONE);
            mLlActionMap.setVisibility(View.VISIBLE);
		}
	}

    private void updateDestinationSearchBarText(String text) {
        // The null check lets this run before initActionBar has found the text view.
        if (mTvActionSearch!=null){
            mTvActionSearch.setText(text);
        }
    }
    
	@SuppressWarnings("deprecation")
	public void updateActionBar() {
        // Rebuilds the bar's text from shared state: the current place's description or the
        // prompt. It then asks the drivers list manager to refresh the count.
        Place destPlace = DestinationSearchActivity.getCurrentPlace();
        if (destPlace != null) {
            updateDestinationSearchBarText(destPlace.getDescription());
        } else {
            updateDestinationSearchBarText(App.getFromStrings(R.string.msg_where_do_you_want_to_go));
        }
        App.getDriversListManager().updateDriversCount();
    }
	
    public void hideDestinationSearchWidget() {
        // INVISIBLE, unlike GONE, keeps the item's space, so the other items do not shift.
        mActionbarView.findViewById(R.id.llActionSearch).setVisibility(View.INVISIBLE);
    }

    public TextView getTextViewNumberDrivers(){
    	return mTvNumDrivers;
    }
    
    public RelativeLayout getDriverListActionBarItem(){
    	return mRlActionDrivers;
    }
}
