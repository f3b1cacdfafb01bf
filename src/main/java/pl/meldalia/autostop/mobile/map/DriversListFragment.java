/*
 * A fragment that inflates the drivers list layout and offers a sort-by quick menu with price per
 * km, ETA and rating. Picking a menu item flips that sort's direction in the app-wide
 * DriversListManager, updates the icons, and then applies the sort. The list view and the count
 * label are looked up in the map activity rather than in this fragment's own layout. The manager
 * supplies the rows by calling setAdapter.
 */
package pl.meldalia.autostop.mobile.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.adapter.DriverAdapter;
import pl.meldalia.autostop.mobile.enumeration.SortType;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.widget.ActionMenuItem;
import pl.meldalia.autostop.mobile.widget.QuickMenuAction;

public class DriversListFragment extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number2";
    protected final static String LOG_TAG = DriversListFragment.class.getSimpleName();

	/**
	 * Built in onQuickMenuAction during onCreateView; the click listener checks it for null before
	 * showing it.
	 */
	private QuickMenuAction mQuickAction;

	private ListView mListView;
	private ImageView mImvSortBy;
	private View mRootView;
	private AnimationAdapter mAnimAdapter;

	public DriversListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_drivers_list, container, false);
		// Resolved from the map activity's view tree, not mRootView, so it is null if that view is
		// not present yet.
		mListView = getListView();

		final LinearLayout llSortBy = (LinearLayout) mRootView.findViewById(R.id.llSortBy);
		mImvSortBy = (ImageView) mRootView.findViewById(R.id.ivSortby);
		// The sort icon opens the menu, anchored on the surrounding llSortBy container.
		mImvSortBy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mQuickAction != null) {
					mQuickAction.show(llSortBy);
				}
			}
		});

		// Must run after mImvSortBy is assigned, because changeActionMenuIcon sets that view's
		// image.
		onQuickMenuAction();

		return mRootView;
	}

	private void onQuickMenuAction() {
		// Each item's action id is its SortType integer value, which onItemClick maps back to the
		// enum; price and ETA start with the ascending icon and rating with the descending one.
		final ActionMenuItem amiMenuPrice = new ActionMenuItem(SortType.BY_PERKM.getValue(), getActivity().getString(R.string.drivers_list_menu_sort_by_price), getActivity().getResources().getDrawable(R.drawable.ic_sortby_a));
		final ActionMenuItem amiMenuEta = new ActionMenuItem(SortType.BY_ETA.getValue(), getActivity().getString(R.string.drivers_list_menu_sort_by_eta), getActivity().getResources().getDrawable(R.drawable.ic_sortby_a));
		final ActionMenuItem amiMenuRating = new ActionMenuItem(SortType.BY_RATING.getValue(), getActivity().getString(R.string.drivers_list_menu_sort_by_rating), getActivity().getResources().getDrawable(R.drawable.ic_sortby_d));

		mQuickAction = new QuickMenuAction(getActivity(), 1);
		mQuickAction.addActionItem(amiMenuPrice);
		mQuickAction.addActionItem(amiMenuEta);
		mQuickAction.addActionItem(amiMenuRating);

		mQuickAction.setOnActionItemClickListener(new QuickMenuAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickMenuAction source, int pos, int actionId) {
				// An action id that matches none of the three values falls back to BY_NONE.
				SortType sortType = SortType.BY_NONE;
				if (actionId == SortType.BY_PERKM.getValue()) {
					sortType = SortType.BY_PERKM;
				} else if (actionId == SortType.BY_ETA.getValue()) {
					sortType = SortType.BY_ETA;
				} else if (actionId == SortType.BY_RATING.getValue()) {
					sortType = SortType.BY_RATING;
				}

				// The direction is flipped before the icon is drawn, so the icon shows the new
				// direction; for example, price per km starts ascending, and its first tap makes
				// it descending. setSortType then re-sorts the list and reselects the current
				// user.
				App.getDriversListManager().changeAscending(sortType);
				changeActionMenuIcon(pos, App.getDriversListManager().isAscending(sortType));
				App.getDriversListManager().setSortType(sortType);

			}
		});

		// Position 0 is the price item, the first one added, so the initial icon shows the per-km
		// direction; without a manager the icon keeps its layout default.
		if (App.getDriversListManager() != null) {
			changeActionMenuIcon(0, App.getDriversListManager().isAscending(SortType.BY_PERKM));
		}
		else {
            L.w("App.getDriversListManager() == null!!");
		}
	}
	
	/**
	 * The position is the item's index in the menu; mImvSortBy always reflects the direction of
	 * the sort that was last chosen.
	 */
	private void changeActionMenuIcon(int position, boolean isAscending) {

		if (isAscending) {
			mImvSortBy.setImageResource(R.drawable.ic_sortby_a);
		} else {
			mImvSortBy.setImageResource(R.drawable.ic_sortby_d);
		}

		mQuickAction.changeActionMenuView(getActivity(), position, isAscending);

	}

    /**
     * The list view is looked up again on every call because it lives in the activity. When the
     * map activity or the adapter is missing, this method only logs a warning.
     */
    public void setAdapter(DriverAdapter adapter, boolean animation) {
        if (App.getMapActivity() != null && adapter != null) {
            mListView = getListView();
            if (mListView != null && !animation) {
                mListView.setAdapter(adapter);
            } else if (mListView != null && animation) {
                // The animation wrapper is bound to the list view before it is set as the adapter,
                // then both the wrapper and the wrapped adapter are told the data changed.
                mAnimAdapter = new SwingBottomInAnimationAdapter(adapter);
                mAnimAdapter.setAbsListView(mListView);
                mListView.setAdapter(mAnimAdapter);
                adapter.notifyDataSetChanged();
                mAnimAdapter.notifyDataSetChanged();
            } else {
                Log.w(LOG_TAG, "setData::mListView::NULL");
            }
        } else {
            Log.w(LOG_TAG, "setData::mParent::NULL");
        }
    }

    /**
     * Throws if App.getMapActivity() returns null; returns null when the activity has no view with
     * this id.
     */
    public ListView getListView() {
        return (ListView) App.getMapActivity().findViewById(R.id.activity_listview);
    }

    public TextView getListSizeTextView() {
        return (TextView) App.getMapActivity().findViewById(R.id.tvNumOfItems);
    }

}
