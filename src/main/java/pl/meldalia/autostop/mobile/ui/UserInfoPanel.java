package pl.meldalia.autostop.mobile.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.DebugInfo;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Base class for a user info card shown in a SlidingUpPanelLayout over the map. create looks up
 * the shared views and registers a one-shot global layout listener, which calls init once the
 * views are measured; subclasses must set mInfoPanelLayout before calling it. The expand and
 * collapse methods update mCurrentPanelHeight and mPreviousPanelHeight, then ask the map service
 * to fit the map and recentre the camera. mShowMode tracks hidden, basic or full display. Filling
 * with a user writes the name, gender, age and rating, and registers the photo and ETA views with
 * the user service.
 */
public abstract class UserInfoPanel {
	
	/**
	 * isVisible is false only for HIDE. Panel clicks set FULL, while showBasicInfo and growing
	 * expandPanel(float) set BASIC.
	 */
	public enum ShowMode{HIDE, BASIC, FULL};
	
    public static final String LOG_TAG = UserInfoPanel.class.getSimpleName();
	
	/**
	 * Alpha applied by setButtonEnabled to disabled buttons.
	 */
	protected static final float SEMI_TRANSPARENT_ALPHA = 0.4f;
    protected static final float FULL_VISIBLE_ALPHA = 1f;
	
	public static final int TYPE_DRIVER = 1;
	public static final int TYPE_PASSENGER = 2;
	
	protected User mUser = null;
	public UserCommonData userData = new UserCommonData();
	
	protected SlidingUpPanelLayout mSlidingUpPanelLayout = null;
	protected View mPartBasicInfo = null;
	
	protected int mPanelWidth = 0;
	protected int mPanelHeight = 0;
	
	protected int mType = 0;
	
	/**
	 * Set together before each expand or collapse; getMapHeight subtracts the current value from
	 * the layout height.
	 */
	protected int mCurrentPanelHeight = 0;
	protected int mPreviousPanelHeight = 0;
	
	private ShowMode mShowMode = ShowMode.HIDE;
	
	protected ViewGroup mInfoPanelLayout;
	
	public abstract void setLiftRequestingMode();
	
	public abstract void setPickupInProgressMode();

	public void create(View view, int infoPanelType) {
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout1);
		mPartBasicInfo = view.findViewById(R.id.ViewPanelPart1);
		
		L.d("panel orientation = " + App.getAppContext().getResources().getConfiguration().orientation);
		
		userData.fullName =(TextView)view.findViewById(R.id.tvUserFullName);
		userData.avgRating = (TextView)view.findViewById(R.id.tvAvgRating);
		userData.ratingsCount = (TextView)view.findViewById(R.id.tvRatingsCount);
		userData.ratingBar = (RatingBar)view.findViewById(R.id.avgRatingBar);
		userData.gender = (TextView)view.findViewById(R.id.tvGender);
		userData.age = (TextView)view.findViewById(R.id.tvAge);
		userData.photo = (CircularImageView)view.findViewById(R.id.civUserPhoto);
		
		userData.eta = (TextView)view.findViewById(R.id.tvETA);
		
		// The debug dialog opens only when the setting allows it. Returning false leaves the long
		// click unconsumed.
		userData.photo.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(Settings.isShowDebugInfoOnUserPhotoLongClick()){
					DebugInfo.showUserDebugInfo(mUser, App.getMapActivity());
				}
				return false;
			}
		});
		
		addOnGlobalLayoutListener();
	}
	
	 public int getType() {
		return mType;
	}

	/**
	 * The listener removes itself on its first call, so init runs once per create, after the views
	 * have real sizes. removeOnGlobalLayoutListener needs API 16, hence the target annotation.
	 */
	protected void addOnGlobalLayoutListener() {
		ViewTreeObserver vto = mInfoPanelLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				Log.d("mastest", "### onGlobalLayout()");
				
				L.d("panel orientation = " + App.getAppContext().getResources().getConfiguration().orientation);
				
				mInfoPanelLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mInfoPanelLayout.setOnClickListener(null);
				
				init();

				mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
	                @Override
	                public void onPanelSlide(View panel, float slideOffset) {
	                }

	                @Override
	                public void onPanelCollapsed(View panel) {
	                	// Tracks heights when the user drags the panel closed, using the layout's
	                	// current peek height.
	                	mPreviousPanelHeight = mCurrentPanelHeight;
	                	mCurrentPanelHeight = 	mSlidingUpPanelLayout.getPanelHeight();
	                }

	                @Override
	                public void onPanelExpanded(View panel) {
	              
	                }

	                @Override
	                public void onPanelAnchored(View panel) {
	                }

	                @Override
	                public void onPanelHidden(View panel) {
	                }
	            });
			}

		});
	}
	
	
	//TODO check for sliding panel height is > main info height
	
	protected void init() {
		// Starts with a zero peek height so the panel is hidden. The width can be read now because
		// layout has already measured the views.
		setPanelHeight(0);
		collapsePanel();
		
		mPanelWidth = mPartBasicInfo.getWidth();
		
		// Colour 0 is fully transparent, so the map under the panel is not dimmed.
		mSlidingUpPanelLayout.setCoveredFadeColor(0); //przezroczysty
		mSlidingUpPanelLayout.setClickable(true);
		
		setOnPanelClickListener(mPartBasicInfo);
	}
	
	/**
	 * For example, a 1200 px layout with a 350 px current panel leaves 850 px for the map.
	 */
	public int getMapHeight() {
		return mSlidingUpPanelLayout.getHeight() - getCurrentPanelHeight();
	}
	
	public int getSlidingUpPanelLayoutHeight() {
		return mSlidingUpPanelLayout.getHeight();
	}
	
	public boolean isPanelFullyExpanded() {
		return mSlidingUpPanelLayout.isPanelExpanded();
	}
	
	public boolean isPanelExpandedToBasicInfo() {
		return mSlidingUpPanelLayout.isPanelAnchored();
	}
	
	public boolean isPanelCollapsed() {
		// Collapsed means neither fully expanded nor anchored.
		return !(isPanelFullyExpanded() || isPanelExpandedToBasicInfo());
	}
	
	/**
	 * The height bookkeeping runs before the map service calls and before the layout expands, with
	 * the full layout-params height as the new current height.
	 */
	public boolean expandPanel() {
		mPreviousPanelHeight = mCurrentPanelHeight;
		mCurrentPanelHeight = getPanelHeigh();
		App.getMapService().adjustMapViewToPanelHeight();
    	App.getMapService().moveCameraToCenterLocation();
		
		return mSlidingUpPanelLayout.expandPanel();
	}
	
	/**
	 * Expands only when the offset gives more height than the current one. For example, with a 350
	 * px panel and offset 0.43, the new height is 150: from a current height of 0 it expands and
	 * stores 150, but at 350 it only refreshes the map and returns false.
	 */
	public boolean expandPanel(float mSlideOffset) {
		
		boolean expand = false;
		
		int newPanelHeigh = (int) (getPanelHeigh() * mSlideOffset);
		
		if(newPanelHeigh > mCurrentPanelHeight){
			mShowMode = ShowMode.BASIC;
			mPreviousPanelHeight = mCurrentPanelHeight;
			mCurrentPanelHeight = (int) (getPanelHeigh() * mSlideOffset);
			App.getMapService().adjustMapViewToPanelHeight();
	    	App.getMapService().moveCameraToCenterLocation();
			
			expand = mSlidingUpPanelLayout.expandPanel(mSlideOffset);
		}
		else{
			mPreviousPanelHeight = mCurrentPanelHeight;
			App.getMapService().adjustMapViewToPanelHeight();
	    	App.getMapService().moveCameraToCenterLocation();
		}
		
		return expand;
	}

	/**
	 * The current height becomes the layout's peek height, so callers set that first with
	 * setPanelHeight.
	 */
	public boolean collapsePanel() {
		mPreviousPanelHeight = mCurrentPanelHeight;
		mCurrentPanelHeight = 	mSlidingUpPanelLayout.getPanelHeight();
		App.getMapService().adjustMapViewToPanelHeight();
    	App.getMapService().moveCameraToCenterLocation();
    	
		return mSlidingUpPanelLayout.collapsePanel();
	}
	
	public float getAnchorPoint() {
		return mSlidingUpPanelLayout.getAnchorPoint();
	}

	public void setAnchorPoint(float anchorPoint) {
		mSlidingUpPanelLayout.setAnchorPoint(anchorPoint);
	}

	public void setPanelHeight(int val) {
		mSlidingUpPanelLayout.setPanelHeight(val);
	}
	
	/**
	 * Toggles between states: a full panel drops to basic info, and any other state expands fully.
	 */
	protected void setOnPanelClickListener(View view){
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(UserInfoPanel.this.isPanelFullyExpanded()){
					showBasicInfo();
				}else{
					mShowMode = ShowMode.FULL;
					UserInfoPanel.this.expandPanel();
				}
			}
		});
	}
	
	/**
	 * Does nothing before create has found the basic part. A collapsed panel is first anchored at
	 * the basic part. The peek height is then set to the basic part's height so that collapsePanel
	 * records it as current, and finally reset to 0.
	 */
	public void showBasicInfo() {
		if(mPartBasicInfo != null){
			
			if(isPanelCollapsed()){
				expandPanel(getAnchorPoint());
			}
			mShowMode = ShowMode.BASIC;
			setPanelHeight(mPartBasicInfo.getHeight());
			
			collapsePanel();
			setPanelHeight(0);
		}
	}
	
	/**
	 * Sets the layout height and puts the anchor at the fraction taken by the basic part. Because
	 * this is float division, a zero panelHeight gives an infinite or NaN anchor.
	 */
	protected void setAsProperUserPanel(int panelHeight) {
		ViewGroup.LayoutParams layoutParams = mInfoPanelLayout.getLayoutParams();
		layoutParams.height = panelHeight;
		mInfoPanelLayout.setLayoutParams(layoutParams);
		
		setAnchorPoint((float)mPartBasicInfo.getHeight() / panelHeight);
	}
	
	/**
	 * Reads the layout-params height that setAsProperUserPanel wrote; before that, it is whatever
	 * the layout resource declared.
	 */
	protected int getPanelHeigh() {
		return mInfoPanelLayout.getLayoutParams().height;
	}
	
	/**
	 * Uses the last displayed user; if there is none yet, the fill only logs the null.
	 */
	public void refresh(){
		fillUserInfoPanelDataWithUser(mUser);
	}
	
	public void refresh(User user){
		if(user != null){
			fillUserInfoPanelDataWithUser(user);
		}
	}
	
	public void fillUserInfoPanelDataWithUser(User user){
		fillGeneralUserInfoPanelDataWithUser(user);
	}
	
	protected void fillGeneralUserInfoPanelDataWithUser(User user){
		if(user == null){
			Log.e(LOG_TAG, "fillGeneralUserInfoPanelDataWithUser, user == null !!!");
			return;
		}
		
		mUser = user;
		
		if(userData.photo != null){
			App.getUserService().setUserProfilePhoto(user.getId(), userData.photo);
		}
		
		// Font steps: under 15 chars gives 20sp, 15–19 gives 18, 20–24 gives 16, 25–29 gives 14,
		// and 30 or more gives 12; e.g. a 22-character name is shown at 16sp.
		if(user.getFullName() != null){
			// longer names get a smaller font
			int fontSize = 20;
			int textLength = user.getFullName().length();
			if ( textLength < 15 ) {
				fontSize = 20;
			} else if ( textLength >= 15   && textLength < 20 ) {
				fontSize = 18;
			} else if ( textLength >=  20   && textLength < 25  ) {
				fontSize = 16;
			} else if ( textLength >=  25   && textLength < 30  ) {
				fontSize = 14;
			} else if ( textLength >= 30  ) {
				fontSize = 12;
			} 
			userData.fullName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			userData.fullName.setText(user.getFullName());
		}else{
			userData.fullName.setText(App.getFromStrings(R.string.title_default_fullname_info));
		}
		
		if(user.getGender() != null){
			userData.gender.setText(user.getGenderName());
		}else{
			userData.gender.setText(App.getFromStrings(R.string.title_default_gender_info));
		}
		
		if(user.getAge() != null){
			userData.age.setText(user.getAge().toString() + " lat");
		}else{
			userData.age.setText(App.getFromStrings(R.string.title_default_age_info));
		}
		
		// The rating bar is display-only.
		userData.ratingBar.setEnabled(false);
		if(user.getAvgRating() != null){
			userData.avgRating.setText(userData.avgRatingformat.format(user.getAvgRating()));
			userData.ratingBar.setRating(user.getAvgRating());
			
			// When the average exists but the count is null, the count view keeps its previous
			// text.
			if(user.getRatingsCount() != null){
				userData.ratingsCount.setText(user.getRatingsCount().toString());
			}
		} else {
			// With no average, the average, stars and count all show 0.
			Integer ratingInt = new Integer(0);
			userData.avgRating.setText(Integer.toString(ratingInt));
			userData.ratingBar.setRating(ratingInt);
			userData.ratingsCount.setText(Integer.toString(ratingInt));
		}
		
		// The ETA is filled in later through the user service, with default text until then.
		App.getUserService().registerViewForEtaInsert(userData.eta, user.getId(), App.getFromStrings(R.string.title_default_eta_info));
	}
	
	/**
	 * Disabled buttons are dimmed to 0.4 alpha as well as made unclickable.
	 */
	public void setButtonEnabled(BootstrapButton btn, boolean enable){
		if(enable){
			btn.setAlpha(FULL_VISIBLE_ALPHA);
		}else{
			btn.setAlpha(SEMI_TRANSPARENT_ALPHA);
		}
		btn.setEnabled(enable);
	}
	
	public static class UserCommonData{
		public TextView fullName = null;
		public TextView avgRating = null;
		public TextView ratingsCount = null;
		public TextView gender = null;
		public TextView age = null;
		public CircularImageView photo = null;
		public RatingBar ratingBar = null;
		public TextView eta = null;
		public DecimalFormat avgRatingformat = null;
		
		/**
		 * Always shows one decimal with '.' as separator, whatever the locale, e.g. 4 becomes
		 * "4.0" and 3.76 becomes "3.8".
		 */
		public  UserCommonData() {
			avgRatingformat = new DecimalFormat("0.0");
			avgRatingformat.setDecimalSeparatorAlwaysShown(true);
			DecimalFormatSymbols sym = avgRatingformat.getDecimalFormatSymbols();
			sym.setDecimalSeparator('.');
			avgRatingformat.setDecimalFormatSymbols(sym);
		}
	}
	
	/**
	 * Returns null while no user has been filled in.
	 */
	public Integer getDisplayedUserId () {
		return this.mUser == null ? null : this.mUser.getId();
	}
	
	public int getCurrentPanelHeight() {
		return mCurrentPanelHeight;
	}

	public int getPreviousPanelHeight() {
		return mPreviousPanelHeight;
	}

	public ViewGroup getmInfoPanelLayout() {
		return mInfoPanelLayout;
	}

	public void setmInfoPanelLayout(ViewGroup mInfoPanelLayout) {
		this.mInfoPanelLayout = mInfoPanelLayout;
	}

	public int getmPanelWidth() {
		return mPanelWidth;
	}

	public void setmPanelWidth(int mPanelWidth) {
		this.mPanelWidth = mPanelWidth;
	}

	public int getmPanelHeight() {
		return mPanelHeight;
	}

	public void setmPanelHeight(int mPanelHeight) {
		this.mPanelHeight = mPanelHeight;
	}
	
	/**
	 * Works on the panel returned by the map fragment, not necessarily on this instance, and also
	 * clears the selected map marker.
	 */
	public void hide(){
		mShowMode = ShowMode.HIDE;
		App.getMyMapFragment().getUserInfoPanel().setPanelHeight(0);
		App.getMyMapFragment().getUserInfoPanel().collapsePanel();
		App.getMarkerManager().setSelectedMarker(null);
	}
	
	public boolean isVisible(){
		return !(mShowMode == ShowMode.HIDE);
	}
	
	public ShowMode getShowMode(){
		return mShowMode;
	}
}
