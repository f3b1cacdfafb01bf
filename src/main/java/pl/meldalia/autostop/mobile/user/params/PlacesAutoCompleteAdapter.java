/*
 * Adapter for an autocomplete field that looks up places for the typed text. Its filter fetches
 * matches through PlaceUtils.placeSearch on the filtering thread and also picks out the ones whose
 * description starts with the typed text. publishResults then swaps mResultList, refills
 * mSuggestions and, when there are prefix matches, reloads the adapter's own items with them.
 * getCount, getItem and getView read mResultList, and setSuggestions must be given a list before
 * the first results are published.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

	/**
	 * Full search results; drives the count, the items and the row views.
	 */
	private ArrayList<Place> mResultList;
	/**
	 * Prefix matches; the constructor leaves this null, so it is set from outside.
	 */
	private ArrayList<Place> mSuggestions;
	private final Context mContext;
	private int mTextViewResourceId;

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
		mTextViewResourceId = textViewResourceId;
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
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint returns empty results with null values, which publishResults
				// ignores.
				if (constraint != null) {
					// Retrieve the autocomplete results.
					ArrayList<Place> resultList = PlaceUtils.placeSearch(constraint.toString(), -1);
					// The match is a case-sensitive prefix test, so typing "War" keeps "Warsaw,
					// Poland" but not "warehouse".
					ArrayList<Place> suggestions = new ArrayList<Place>();
					for (Place place : resultList) {
						if (place.getDescription().startsWith(constraint.toString())) {
							// Copied into mSuggestions on the main thread; mSuggestions has to be
							// set through setSuggestions before the first filtering.
							suggestions.add(place);
						}
					}				
					
					// Both lists travel in one array, with the full results at index 0 and the
					// prefix matches at index 1. The count holds only the prefix matches.
					filterResults.values = new Object[] { resultList, suggestions };
					filterResults.count = suggestions.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) {
					Object[] lists = (Object[]) results.values;
					// publishResults runs on the main thread, so the shared lists are replaced
					// only here.
					mResultList = (ArrayList<Place>) lists[0];
					mSuggestions.clear();
					mSuggestions.addAll((ArrayList<Place>) lists[1]);
					notifyDataSetChanged();
				}
				// The adapter's own items are rebuilt from mSuggestions only when there is at
				// least one prefix match.
				if (results != null && results.count > 0) {
					ArrayList<Place> filteredList = mSuggestions;
					clear();
					for (Place p : filteredList){
						add(p);
					}
					notifyDataSetChanged();
				}
			}
		};
		return filter;
	}

	private static class ViewHolder {
		public TextView mTvName;
		public TextView mTvAddress;
	}

	private ViewHolder mHolder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call, but it is replaced by the tagged one when a view is
		// recycled.
		mHolder = new ViewHolder();
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mTextViewResourceId, parent, false);
			mHolder.mTvName = (TextView) view.findViewById(R.id.tvDestinationName);
			mHolder.mTvAddress = (TextView) view.findViewById(R.id.tvDestinationAddress);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		if (mResultList != null) {
			Place place = mResultList.get(position);
			if (place != null) {
				if (mHolder.mTvName != null && place.getDescription() != null) {
					mHolder.mTvName.setText(place.getDescription());
				}
				// Both text views show the full description.
				if (mHolder.mTvAddress != null && place.getDescription() != null) {
					mHolder.mTvAddress.setText(place.getDescription());
				}
			}
		}
		return view;
	}

	public ArrayList<Place> getResultList() {
		return mResultList;
	}

	public void setResultList(ArrayList<Place> resultList) {
		this.mResultList = resultList;
	}

	public ArrayList<Place> getSuggestions() {
		return mSuggestions;
	}

	public void setSuggestions(ArrayList<Place> suggestions) {
		this.mSuggestions = suggestions;
	}

}
