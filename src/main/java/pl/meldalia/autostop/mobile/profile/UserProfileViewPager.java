package pl.meldalia.autostop.mobile.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.sliding.SamplePagerItem;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;

/**
 * Content of UserProfileActivity: a pager with the personal data page (PERSON_VIEWPOS) and the
 * vehicle data page (VEHICLE_VIEWPOS). The pager is the view R.id.mPager, which the activity also
 * looks up itself.
 */
public class UserProfileViewPager extends Fragment {

    protected static final String LOG_TAG = UserProfileViewPager.class.getSimpleName();

    private static final String FILL_DATA_DIALOG_ID = "idDlgProfileFillData";

    private final List<SamplePagerItem> mPagerItems = new ArrayList<SamplePagerItem>();
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No tab strip is drawn, so the pages need no title, indicator or divider colour.
        mPagerItems.add(new SamplePagerItem(UserProfileActivity.PERSON_VIEWPOS, null, 0, 0));
        mPagerItems.add(new SamplePagerItem(UserProfileActivity.VEHICLE_VIEWPOS, null, 0, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_viewpager, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.mPager);
        // The pages are children of this fragment. Both stay alive (default offscreen limit 1), so
        // their views, which they look up through the activity, always exist.
        mViewPager.setAdapter(new ProfilePagerAdapter(getChildFragmentManager()));
        return view;
    }

    /**
     * Shown when the profile is opened right after the first driver settings: moves to the
     * vehicle page and asks the user to fill in the missing profile data. Needs the view, which
     * exists from the activity's onStart on.
     */
    public void proceedWithFillDataDialog() {
        Log.d(LOG_TAG, "proceedWithFillDataDialog");
        mViewPager.setCurrentItem(UserProfileActivity.VEHICLE_VIEWPOS);
        DialogBuilder.showAlertDialog(DialogBuilder.STYLE_INFO,
                FILL_DATA_DIALOG_ID,
                getString(R.string.dialog_title_missing_profile),
                getString(R.string.msg_info_need_update_profile),
                getActivity());
    }

    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mPagerItems.get(position).createFragment();
        }

        @Override
        public int getCount() {
            return mPagerItems.size();
        }
    }
}
