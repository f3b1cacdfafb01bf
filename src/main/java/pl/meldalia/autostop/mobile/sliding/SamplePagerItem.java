/*
 * Holds one pager page's title, indicator colour and divider colour, plus a two-element fragment
 * array built in the constructor; the page's position indexes that array when its fragment is
 * requested.
 */
package pl.meldalia.autostop.mobile.sliding;

import android.support.v4.app.Fragment;

import pl.meldalia.autostop.mobile.profile.UserInfoFragment;
import pl.meldalia.autostop.mobile.profile.VehicleInfoFragment;

/**
 * This class represents an entry in this app's {@link ViewPager}.
 */
public class SamplePagerItem {
    private final CharSequence mTitle;
    private final int mIndicatorColor;
    private final int mDividerColor;
    private Fragment[] mListFragments;
    private final int mPosition;

    public SamplePagerItem(int position, CharSequence title, int indicatorColor, int dividerColor) {
        mTitle = title;
        mPosition = position;
        mIndicatorColor = indicatorColor;
        mDividerColor = dividerColor;
        // Index 0 holds the user info fragment and index 1 the vehicle info fragment, so only
        // positions 0 and 1 map to a fragment.
        mListFragments = new Fragment[] {UserInfoFragment.newInstance(), VehicleInfoFragment.newInstance()};
    }

    /**
     * @return the {@link android.support.v4.app.Fragment} stored for this pager item's position.
     */
    public Fragment createFragment() {
    	// Returns the same stored instance on every call; e.g. position 1 yields the vehicle info
    	// fragment unless setListFragments replaced the array.
    	return mListFragments[mPosition];
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public int getIndicatorColor() {
        return mIndicatorColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }

	public Fragment[] getListFragments() {
		return mListFragments == null ? null : mListFragments.clone();
	}

	public void setListFragments(Fragment[] mListFragments) {
		this.mListFragments = mListFragments == null ? null : mListFragments.clone();
	}
    
}
