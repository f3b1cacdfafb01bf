/*
 * Adapter for a list of places that mixes search results, recent and favorite places, separators
 * and "view more" rows. The PlaceType of each place decides how its row looks and what a tap does.
 * getView fills the row, bolds the query inside the name and address, and attaches click and
 * long-click handlers for its position. A tap on a real place saves it as recent and opens the
 * mark-destination dialog, and a tap on a "more" row swaps the short favorites or recents block
 * for a longer one. A long press on a favorite deletes it, and the list passed in is edited in
 * place.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.utils.DestinationUtils;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

public class PlacesResultAdapter extends ArrayAdapter<Place> implements Filterable {

	/**
	 * These constants are matched against PlaceType.getValue(), which getItemViewType returns.
	 */
	private final static int ITEM_TYPE_NONE_VALUE = -1;
	private final static int ITEM_TYPE_SEARCH_VALUE = 0;
	private final static int ITEM_TYPE_RECENT_VALUE = 1;
	private final static int ITEM_TYPE_FAVORITE_VALUE = 2;
	private final static int ITEM_TYPE_MORE_FAV_VALUE = 3;
	private final static int ITEM_TYPE_MORE_REC_VALUE = 4;
	private final static int ITEM_TYPE_COUNT = 6;
	/**
	 * Limit passed to getRecentPlaces when the recents are expanded.
	 */
	private final static int MAX_RECENT_PLACE = 20;
	/**
	 * Row height, in pixels, for NONE separator rows.
	 */
	private final static int NON_PLACE_HEIGHT = 10;
	private ArrayList<Place> mResultList; 
	private String mQuery;
	private final Context mContext;
	private int mTextViewResourceId;


	public PlacesResultAdapter(Context context, int textViewResourceId, ArrayList<Place> resultList, String query) {
		super(context, textViewResourceId);
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mResultList = resultList;
		mQuery = query;
	}

	@Override
	public int getCount() {
		return mResultList != null ? mResultList.size() : 0;
	}

	@Override
	public Place getItem(int index) {
		return mResultList != null ? mResultList.get(index) : null;
	}


	@Override
	public int getItemViewType(int position) {
		// The view type is the numeric value of the place's PlaceType, so the list recycles a view
		// only for rows of the same type.
		return mResultList.get(position).getPlaceType().getValue();
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}


	private static class ViewHolder {
		public TextView mTvName;
		public TextView mTvAddress;
		public ImageView mImvPlaceIcon;
		public RelativeLayout mRow;
	}

	private ViewHolder mHolder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		mHolder = new ViewHolder();
	
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mTextViewResourceId, parent, false);
			mHolder.mRow = (RelativeLayout) view.findViewById(R.id.rlDestination);
			mHolder.mImvPlaceIcon = (ImageView) view.findViewById(R.id.imvDestinationAddress);	
			mHolder.mTvName = (TextView) view.findViewById(R.id.tvDestinationName);
			mHolder.mTvAddress = (TextView) view.findViewById(R.id.tvDestinationAddress);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
	
		if (mResultList != null && mResultList.get(position) != null) {
			Place place = getItem(position);
			int type = getItemViewType(position);
			switch (type) {
			// NONE rows become thin grey separators with all their content hidden.
			case ITEM_TYPE_NONE_VALUE:
				mHolder.mImvPlaceIcon.setVisibility(View.GONE);
				mHolder.mTvAddress.setVisibility(View.GONE);
				mHolder.mTvName.setVisibility(View.GONE);
				mHolder.mRow.setBackgroundResource(R.color.grey_light);
				mHolder.mRow.getLayoutParams().height = NON_PLACE_HEIGHT;
				break;
			// Search rows keep the layout's default icon.
			case ITEM_TYPE_SEARCH_VALUE:
				break;
			case ITEM_TYPE_RECENT_VALUE:
				mHolder.mImvPlaceIcon.setImageResource(R.drawable.ic_place_recent);						
				break;
			case ITEM_TYPE_FAVORITE_VALUE:
				mHolder.mImvPlaceIcon.setImageResource(place.getIcon());
				break;
			// A "more" row hides its icon and address and shows a centred label instead.
			case ITEM_TYPE_MORE_FAV_VALUE:
				mHolder.mImvPlaceIcon.setVisibility(View.GONE);
				mHolder.mTvAddress.setVisibility(View.GONE);
				mHolder.mTvName.setText(App.getFromStrings(R.string.btn_label_view_more_favorite_destinations));
				mHolder.mTvName.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams paramsFav = (RelativeLayout.LayoutParams) mHolder.mTvName.getLayoutParams();
				paramsFav.topMargin = 10;
				paramsFav.alignWithParent = false;
				paramsFav.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);;
				mHolder.mTvName.setLayoutParams(paramsFav);
				break;
			case ITEM_TYPE_MORE_REC_VALUE:		
				mHolder.mImvPlaceIcon.setVisibility(View.GONE);
				mHolder.mTvAddress.setVisibility(View.GONE);
				mHolder.mTvName.setText(App.getFromStrings(R.string.btn_label_view_more_recent_destinations));
				mHolder.mTvName.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams paramsRec = (RelativeLayout.LayoutParams) mHolder.mTvName.getLayoutParams();
				paramsRec.topMargin = 10;
				paramsRec.alignWithParent = false;;
				paramsRec.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);;
				mHolder.mTvName.setLayoutParams(paramsRec);
				break;
			default:
				break;
			}

			// The name is the text before the first comma and the address is the rest. With the
			// description "Main Street, Town" and the query "Main", the name shows a bold "Main"
			// before " Street" and the address is "Town". Every case-sensitive occurrence of the
			// query is wrapped in bold tags.
			if (!(place.getPlaceType() == PlaceType.NONE || place.getPlaceType() == PlaceType.MORE_FAVORITE || place.getPlaceType() == PlaceType.MORE_RECENT)){
				String[] arr = place.getDescription().split(",");
				if (arr.length > 0) {
					if (mHolder.mTvName != null && arr[0] != null) {
						if (mQuery != null){
							mHolder.mTvName.setText(Html.fromHtml(arr[0].replace(mQuery, "<b>"+mQuery+"</b>"))); 
						} else {
							mHolder.mTvName.setText(arr[0]);							
						}
					}
					if (mHolder.mTvAddress != null) {
						// When the first part is not followed by ", ", for example when there is
						// no comma, the whole description is shown as the address.
						String a = (place.getDescription().startsWith(arr[0] + ", ") ? place.getDescription().substring(arr[0].length() + 2) : place.getDescription());
						if (mQuery != null){
							mHolder.mTvAddress.setText(Html.fromHtml(a.replace(mQuery, "<b>"+mQuery+"</b>"))); 
						} else {
							mHolder.mTvAddress.setText(a);							
						}
						
					}	
				}			
			}		
		}

		// The listeners are set on every bind so that they capture the current position, even on a
		// recycled view.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				onItemOnClick(position);
			}
		});



		view.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Only favorites react: the place is deleted from storage and from this list. The
				// long press is consumed for every type.
				Place place = getItem(position);
				switch (place.getPlaceType()){
				case FAVORITE:
					PlaceUtils.deleteFavouritePlace(place);
					PlacesResultAdapter.this.mResultList.remove(place);
					PlacesResultAdapter.this.notifyDataSetChanged();
					break;
				default:
					break;

				}				
				return true;
			}
		});

		return view;
	}

	private void onItemOnClick(int position){
		Place chosePlace = mResultList.get(position);
		switch (chosePlace.getPlaceType()){
		case SEARCH:
		case RECENT:
		case FAVORITE:
			// Choosing any real place moves it into recents before the dialog opens.
			PlaceUtils.saveRecentPlace(chosePlace); // save place in recent
			DestinationUtils.showDialogMarkDestination(mContext, chosePlace);
			break;
		case MORE_FAVORITE:
			moreFavorites();
			break;
		case MORE_RECENT:
			moreRecents();
			break;
		default:
			break;
		}
	}

	/**
	 * Removes FAVORITE and MORE_FAVORITE entries from the front of the list and stops at the first
	 * entry of any other type. It then inserts every place from getFavorPlaces(-1) at positions 0
	 * onward, so the favorites block is expected at the head of the list.
	 */
	private void moreFavorites(){
		int i = 0;
		while (i < this.getCount()){
			if (this.getItem(i).getPlaceType() == PlaceType.FAVORITE){
				// to keep end of list and change old favorite record that position take new places tagged as favorite
				mResultList.remove(this.getItem(i)); 
				// i is not advanced here, because the removal shifts the next entry into index i.
				continue;   
			} else {
				if (this.getItem(i).getPlaceType() == PlaceType.MORE_FAVORITE){
					mResultList.remove(this.getItem(i));
					continue;   
				} else {
					i++;
					break;
				}
			}
		}
		// set new place records as favorites
		List<Place> newFavList = PlaceUtils.getFavorPlaces(-1);
		for (i = 0; i < newFavList.size(); i++){
			mResultList.add(i, newFavList.get(i));
		}

		this.notifyDataSetChanged();		
	}

	/**
	 * Finds the first RECENT entry, removes the run of RECENT and MORE_RECENT entries from there,
	 * and inserts the fetched recents at that same index. For [FAV, MORE_FAV, REC, REC, MORE_REC,
	 * NONE], startIndex is 2, the three entries from index 2 are removed, and the new recents fill
	 * positions 2 onward before NONE. With no RECENT entry, startIndex equals the count and the
	 * recents are appended.
	 */
	private void moreRecents(){
		int i = 0;
		while (i < this.getCount()){
			if (this.getItem(i).getPlaceType() == PlaceType.RECENT){
				break;
			} else {
				i++;
			}
		}
		int startIndex = i;

		while (i < this.getCount()){
			if (this.getItem(i).getPlaceType() == PlaceType.RECENT){
				mResultList.remove(this.getItem(i)); // to keep end of list
				continue;   
			} else {
				if (this.getItem(i).getPlaceType() == PlaceType.MORE_RECENT){
					mResultList.remove(this.getItem(i));
					continue;   
				} else {
					i++;
					break;
				}
			}
		}

		// set new place records as recents
		List<Place> newRecentList = PlaceUtils.getRecentPlaces(MAX_RECENT_PLACE);
		int t = startIndex;
		for (i = 0; i < newRecentList.size(); i++){
			mResultList.add(t, newRecentList.get(i));
			t++;
		}
		this.notifyDataSetChanged();
	}

	public ArrayList<Place> getResultList() {
		return mResultList;
	}

	public void setResultList(ArrayList<Place> resultList) {
		this.mResultList = resultList;
	}

}
