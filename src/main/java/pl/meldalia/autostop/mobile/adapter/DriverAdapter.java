/*
 * Adapts a list of driver users to list rows. getView fills a recycled or newly inflated row
 * through a view holder with the name, a mode icon dimmed for unavailable drivers, price per km,
 * ETA and average rating. It highlights the row whose position the drivers list manager holds as
 * selected. Tapping a row returns the parent view pager to page 0, centers the map on that driver
 * and records the driver and position as selected before redrawing. updateRow refreshes one
 * visible row in place, setSelectedUser maps a user to a position and scrolls there, and
 * sortDriverList reorders the items in place by ETA, rating or daytime cost per km.
 */
package pl.meldalia.autostop.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Collections;
import java.util.Comparator;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.enumeration.SortType;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.PriceCalendar;

public class DriverAdapter extends ArrayAdapter<User> {
	
	protected static final String LOG_TAG = DriverAdapter.class.getSimpleName();

	/**
	 * Row views are cached in the row's tag so recycled rows skip findViewById. mUserId is the
	 * driver the row's ETA view was last registered for.
	 */
	private static class ViewHolder {
		private TextView mTvFullname;
		private TextView mTvDriverRatingsCount;
		private TextView mTvDriverEta;
		private TextView mTvDriverCostPerKm;
		private TextView mTvDriverAvgRating;

		private RatingBar mAvgDriverRatingBar;
		
		public ImageView mIvDriverCostPerKmIcon;
		private Integer mUserId;
	}

	private final Context mContext;
	/**
	 * Replaced on every getView call, so it only holds the holder of the row being bound right
	 * now.
	 */
	ViewHolder mHolder;
	private ViewPager mParentViewPager;

	/**
	 * The context must be an Activity, because it is cast to one to find the pager. If the layout
	 * has no pager, the field stays null and row clicks skip the page change.
	 */
	public DriverAdapter(Context context) {
		mContext = context;
		mParentViewPager = (ViewPager) ((Activity) mContext).findViewById(R.id.pager);
	}

	/**
	 * Ids come from the user ids, so every item needs a non-null id. With stable ids, the list
	 * keeps row state tied to the same driver after a sort or an update.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// Fixing AbsListView inconsistency.
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Every row is enabled, in line with areAllItemsEnabled.
	 */
	@Override
	public boolean isEnabled(int arg0) {
		return true;
	}
	
	public void updateRow(ListView listview, final int pos) {
        Log.d(LOG_TAG, "updateRow::adamtest");
        // The adapter position becomes a child index among the visible rows; for example, pos 12
        // with first visible 10 gives child 2. A row scrolled off screen yields null, and then
        // nothing is updated.
        int position = pos - listview.getFirstVisiblePosition();
        View rowView = listview.getChildAt(position);
        if (rowView!=null) {
		final User user = (User) getItem(pos);

		if (user.getFullName()!=null)
			((TextView)rowView.findViewById(R.id.tvUserFullName)).setText(user.getFullName().toString());
		
		// Hands this row's ETA view to the user service for this driver, along with the default
		// ETA text.
		App.getUserService().registerViewForEtaInsert(((TextView)rowView.findViewById(R.id.tvETA)), user.getId(), 
				App.getFromStrings(R.string.title_default_eta_info));
		// We are changing image depending on user current driving mode
		Drawable driverIcon;
		if (user.getDrivingMode() == User.DRIVING_MODE_TAXI) {
			driverIcon = mContext.getResources().getDrawable(R.drawable.ic_taxi_mode_driver_list);
		} else {
			driverIcon = mContext.getResources().getDrawable(R.drawable.ic_hitch_hiking_mode_driver_list);
		}
	    driverIcon.setBounds(0, 0, driverIcon.getIntrinsicWidth()+40, driverIcon.getIntrinsicHeight());
	    ((TextView)rowView.findViewById(R.id.tvUserFullName)).setCompoundDrawablesWithIntrinsicBounds(driverIcon, null, null, null);
		
		if (user.getDriverParams()!=null &&
				PriceCalendar.getCurrentPricePerKm(user) != null) {
			((TextView)rowView.findViewById(R.id.tvCostPerKM)).setText(PriceCalendar.getCurrentPricePerKm(user).toString());
		}
		
		TextView tvAvgRating = (TextView) rowView.findViewById(R.id.tvAvgRating);
		TextView tvRatingsCount = (TextView) rowView.findViewById(R.id.tvRatingsCount);
		RatingBar avgRatingBar = (RatingBar) rowView.findViewById(R.id.avgRatingBar);		
		avgRatingBar.setEnabled(false);
		
		// Without an average rating, the text, the bar and the count all show 0.
		if (user.getAvgRating() != null){
			tvAvgRating.setText(App.getMyMapFragment().getUserInfoPanel().userData.avgRatingformat.format(user.getAvgRating()));
			avgRatingBar.setRating(user.getAvgRating());
			tvRatingsCount.setText(user.getRatingsCount().toString());
		}
		else{
			Integer defaultAvgRating = 0;
			tvAvgRating.setText(Integer.toString(defaultAvgRating));
			avgRatingBar.setRating((float) defaultAvgRating);
			tvRatingsCount.setText(Integer.toString(defaultAvgRating));
		}				
        }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is filled only for a newly inflated row; a recycled row swaps it for the
		// holder stored in its tag.
		mHolder = new ViewHolder();
		View view = convertView;
		final User user = (User) getItem(position);

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_row, parent, false);

			mHolder.mTvFullname 		= (TextView) view.findViewById(R.id.tvUserFullName);
			mHolder.mTvDriverRatingsCount = (TextView) view.findViewById(R.id.tvRatingsCount);
			mHolder.mTvDriverEta 		= (TextView) view.findViewById(R.id.tvETA);
			mHolder.mTvDriverCostPerKm	= (TextView) view.findViewById(R.id.tvCostPerKM);
			mHolder.mIvDriverCostPerKmIcon = (ImageView) view.findViewById(R.id.ivCostPerKM);
			mHolder.mTvDriverAvgRating = (TextView) view.findViewById(R.id.tvAvgRating);
			mHolder.mAvgDriverRatingBar = (RatingBar) view.findViewById(R.id.avgRatingBar);
			mHolder.mAvgDriverRatingBar.setEnabled(false);
			
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}

		// The ETA view is registered again only when the row now shows another driver.
		if (mHolder.mUserId == null || !mHolder.mUserId.equals(user.getId())) {
			mHolder.mUserId = user.getId();
			App.getUserService().registerViewForEtaInsert(mHolder.mTvDriverEta, user.getId(), 
					App.getFromStrings(R.string.title_default_eta_info));
		}
		
		// Runs on every bind because a recycled row keeps the background of the driver it showed
		// before.
		changeItemBackgroundColor(position, view, (ListView)parent);

		if (user != null) {
			if (user.getFullName()!=null)
				mHolder.mTvFullname.setText(user.getFullName().toString());
			else
				mHolder.mTvFullname.setText(App.getFromStrings(R.string.title_default_fullname_info));
			// We are changing image depending on user current driving mode
			Drawable driverIcon;
			if (user.getDrivingMode() == User.DRIVING_MODE_TAXI) {
				driverIcon = mContext.getResources().getDrawable(R.drawable.ic_taxi_mode_driver_list);
			} else {
				driverIcon = mContext.getResources().getDrawable(R.drawable.ic_hitch_hiking_mode_driver_list);
			}
			// mutate gives this row its own drawable state, so the alpha set below does not carry
			// over to other rows that loaded the same resource.
			driverIcon = driverIcon.mutate();
			driverIcon.setBounds(0, 0, driverIcon.getIntrinsicWidth()+40, driverIcon.getIntrinsicHeight());
			// Available drivers draw the icon at full opacity, and others at 76 of 255, about 30
			// percent.
			if (App.getUserService().isUserAvailable(user)){
				driverIcon.setAlpha(255);
			} else {
				driverIcon.setAlpha(76);
			}
		    mHolder.mTvFullname.setCompoundDrawablesWithIntrinsicBounds(driverIcon, null, null, null);
			
			// The price and its icon show only when the driver has parameters and the calendar
			// returns a current price; otherwise the default cost text is shown.
			if (user.getDriverParams()!=null &&
					PriceCalendar.getCurrentPricePerKm(user) != null ) {
				mHolder.mTvDriverCostPerKm.setText(PriceCalendar.getCurrentPricePerKm(user).toString());
				mHolder.mIvDriverCostPerKmIcon.setImageResource(PriceCalendar.getCurrentImgResIdOfPricePerKm());
			} else {
				mHolder.mTvDriverCostPerKm.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));
			}
			
			if (user.getAvgRating() != null){
				mHolder.mTvDriverAvgRating.setText(App.getMyMapFragment().getUserInfoPanel().userData.avgRatingformat.format(user.getAvgRating()));
				mHolder.mAvgDriverRatingBar.setRating(user.getAvgRating());
				mHolder.mTvDriverRatingsCount.setText(user.getRatingsCount().toString());
			}
			else{
				Integer defaultAvgRating = 0;
				mHolder.mTvDriverAvgRating.setText(Integer.toString(defaultAvgRating));
				mHolder.mAvgDriverRatingBar.setRating(defaultAvgRating);
				mHolder.mTvDriverRatingsCount.setText(Integer.toString(defaultAvgRating));
			}
			
			// A new listener is set on each bind, capturing this row's user and position.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				    //Return to first page
					if (mParentViewPager!=null) {
						mParentViewPager.setCurrentItem(0);
					}
					// convertView is the view passed into this getView, and it is null for a row
					// inflated here, in which case this call does nothing. notifyDataSetChanged
					// below rebinds the rows, and getView then colors them from the newly stored
					// selected position.
					changeItemBackgroundColor(position, convertView, (ListView)parent);
					App.getMapService().setCenterLocation(user.getLatLng());
					App.getMapService().centerMapOnUserAndShowBasicInfo(user);
					App.getDriversListManager().selectUser(user);
					App.getDriversListManager().setSelectedUserPos(position);

					DriverAdapter.this.notifyDataSetChanged();
				}
			});

		}
		return view;
	}


	/**
	 * The selected position comes from the drivers list manager, so the highlight follows whatever
	 * position was last stored there, not any state of the view itself.
	 */
	private void changeItemBackgroundColor(int position, View view, ListView listView) {
		if (view!=null && listView!=null){
			
			// For a row already attached to the list, both branches call setSelectionFromTop with
			// the row's current top, keeping the row at its on-screen offset.
			if (position == App.getDriversListManager().getSelectedUserPos()) {
				view.setBackgroundResource(R.color.blue_lighter);
				if (view.getParent() == listView) listView.setSelectionFromTop(position, view.getTop());
			} else {
				view.setBackgroundResource(R.color.white);
				if (view.getParent() == listView) listView.setSelectionFromTop(position, view.getTop());
			}
		}
	}

	/**
	 * A user not in the list gives pos -1, and that is stored as the selected position. No row
	 * position equals -1, so no row is highlighted. The scroll is skipped while the fragment has
	 * no list view.
	 */
	public void setSelectedUser(User user) {
		if (user!=null) {
            int pos = getIndexOfUserWithId(user.getId());
            App.getDriversListManager().setSelectedUserPos(pos);
			// Scroll the list to the selected row
            if (App.getDriversListFragment().getListView()!=null) {
                App.getDriversListFragment().getListView().smoothScrollToPosition(pos);
            }
			Log.d(LOG_TAG, "adamtest::setSelectedUser::userId="+user.getId()+"; pos="+pos);
		}
	}

	/**
	 * Linear search by id in list order. It returns the first match, or -1 for a null id or no
	 * match; every item must have a non-null id because equals is called on it.
	 */
	public int getIndexOfUserWithId(Integer userId) {
		if (userId!=null){
			int index=0;
			for (User u : getItems()) {
			    if (u.getId().equals(userId)) {
			        return index;
			    }
			    ++index;
			}
		}
		return -1;
	}

	/**
	 * Each comparator turns a missing value into NaN. Float.compareTo ranks NaN above every number
	 * and equal to itself, so drivers without a value go last in ascending order and first in
	 * descending order. For example, an ascending ETA sort of 5, null, 3 gives 3, 5, null.
	 */
	public void sortDriverList(final SortType sortType) {
		Comparator<User> comparator = null;
		switch (sortType) {
			case BY_ETA:			
				comparator = new Comparator<User>() {
					@Override
					public int compare(final User u1, final User u2) {
						Integer le_o1 = u1.getEta();
						Integer le_o2 = u2.getEta();
						
						//Comparing float with float ;)
					    Float s1 = le_o1 != null ? le_o1.floatValue() : Float.NaN;
					    Float s2 = le_o2 != null ? le_o2.floatValue() : Float.NaN;
					    
					    // The direction is read from the drivers list manager on every comparison.
					    return	App.getDriversListManager().isAscending(sortType) ? s1.compareTo(s2) : s2.compareTo(s1);
					}
				};
				break;
				
			case BY_RATING:			
				comparator = new Comparator<User>() {
					@Override
					public int compare(final User u1, final User u2) {
						Float s1 = Float.NaN;
						Float s2 = Float.NaN;
						
						//Comparing Float with float ;)
						if (u1 != null && u1.getAvgRating() != null){
							s1 = 	u1.getAvgRating();
						}
					
						if (u2 != null && u2.getAvgRating() != null){
							s2 = 	u2.getAvgRating();
						}
					    return	App.getDriversListManager().isAscending(sortType) ? s1.compareTo(s2) : s2.compareTo(s1);
					}
				};
				
				
				break;
				
			case BY_PERKM:
			    Log.d(LOG_TAG, "App.getDriversListManager().isAscending(sortType)="+App.getDriversListManager().isAscending(sortType));
				comparator = new Comparator<User>() {
					@Override
					public int compare(final User u1, final User u2) {

						Float s1 = Float.NaN;
						Float s2 = Float.NaN;
						
						//Comparing float with float ;)
						if (u1 != null && u1.getDriverParams() != null && u1.getDriverParams().getCostPerKmDayTime() != null){
							s1 = 	u1.getDriverParams().getCostPerKmDayTime();
						}
					
						if (u2 != null && u2.getDriverParams() != null && u2.getDriverParams().getCostPerKmDayTime() != null){
							s2 = 	u2.getDriverParams().getCostPerKmDayTime();
						}
					    
					    return App.getDriversListManager().isAscending(sortType) ? s1.compareTo(s2) : s2.compareTo(s1);
					}
				};
				break;
				
			// Any other sort type leaves both the items and the view untouched.
			default:
				break;
		}
		if(comparator!= null) {
				// Collections.sort is stable, so drivers with equal keys keep their previous
				// relative order. The items are sorted in place, then the list is redrawn.
				Collections.sort(getItems(), comparator);
		    	notifyDataSetChanged();
		}
	}
	
	
}
