/*
 * Holds the drivers list adapter and the list state: the current sort type, one direction flag per
 * sort type, and the selected user. Online-user events add, update or remove rows. Each such
 * change re-sorts through setSortType, which re-applies the selection. Adds and removes also
 * refresh the driver count labels. UI work is posted through Handlers, so it runs after the
 * current message rather than inline.
 */
package pl.meldalia.autostop.mobile.map;

import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.adapter.DriverAdapter;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.enumeration.SortType;
import pl.meldalia.autostop.mobile.users.User;

public class DriversListManager {

    private static final String LOG_TAG = DriversListManager.class.getSimpleName();
    /**
     * Marks that no row position is selected.
     */
    private static final int RESET_SELECT_VALUE = -1;
    /**
     * A zero delay still defers the runnable to a later turn of the calling thread's looper.
     */
    private static final int DELAY_TIME_FIRST_UPDATE_LIST = 0;
    private static final int DELAY_TIME_DATA_SET_CHANGE = 0;
    /**
     * A diff that serializes to this string is treated as carrying no changes.
     */
    private static final String EMPTY_JSON = "{}";

    private DriverAdapter mDriverAdapter;
    private boolean mIsOpenFirstTime;

    private SortType mSortType;

    private User mSelectedUser;
    private int mSelectedUserPos;
    private boolean mIsAscendingEta;
    private boolean mIsAscendingPerKm;
    private boolean mIsAscendingRating;

    /**
     * Needs the map activity to exist for the adapter's context; the defaults sort by per-km
     * price, with per-km and rating ascending and ETA descending.
     */
    public DriversListManager() {
        mDriverAdapter = new DriverAdapter(App.getMapActivity());
        mIsOpenFirstTime = true;
        mSortType = SortType.BY_PERKM;
        mSelectedUser = null;
        mSelectedUserPos = RESET_SELECT_VALUE;
        mIsAscendingEta = false;
        mIsAscendingPerKm = true;
        mIsAscendingRating = true;
    }

    /**
     * A user whose id is already in the adapter is ignored, so only a new row triggers a sort and
     * a count refresh.
     */
    public void addOnlineUser(final User user) {
        Log.d(LOG_TAG, "devtest::addOnlineUser::adding user with id=" + user.getId());
        final int index = mDriverAdapter.getIndexOfUserWithId(user.getId());
        if (index < 0) {
            mDriverAdapter.add(user);
            sortDriversList();
            updateDriversCount();
            Log.d(LOG_TAG, "devtest::addOnlineUser::added user with id=" + user.getId());
        }
    }

    public void updateOnlineUser(final User onlineUserToUpdate, final User fromUserData) {
        Log.d(LOG_TAG, "devtest::updateOnlineUser::updating user with id=" + onlineUserToUpdate.getId());

        // The diff is a copy of the incoming data with its id cleared, so the id alone never
        // counts as a change.
        final User diffData = User.createFromUser(fromUserData);
        diffData.setId(null);

        if (!diffData.serializeToJson().equals(EMPTY_JSON)) {
            // Name, destination, ratings count and driver params are checked as an else-if chain,
            // and avg rating is checked on its own. For example, a diff that has only driver
            // params with both costs null and no avg rating causes no update.
            boolean needUpdate = false;
            if (diffData.getFullName() != null) {
                needUpdate = true;
            }
            else if (diffData.getDestLocation() != null) {
                needUpdate = true;
            }
            else if (diffData.getRatingsCount() != null) {
                needUpdate = true;
            }
            else if (diffData.getDriverParams() != null) {
                if (diffData.getDriverParams().getCostPerKmDayTime() != null) {
                    needUpdate = true;
                }
                else if (diffData.getDriverParams().getCostPerKmNightTime() != null) {
                    needUpdate = true;
                }
            }
            if (diffData.getAvgRating() != null) {
                needUpdate = true;
            }

            if (needUpdate) {
                // The row is found by the existing user's id. If that user is not in the list, it
                // is added instead, which also sorts and refreshes the count.
                final int index = mDriverAdapter.getIndexOfUserWithId(onlineUserToUpdate.getId());
                if (index >= 0) {
                    mDriverAdapter.updateRow(App.getDriversListFragment().getListView(), index);
                    Log.d(LOG_TAG, "updateOnlineUser::devtest::sortDriversList");
                    sortDriversList();

                    Log.d(LOG_TAG, "updateOnlineUser::updated user with id=" + onlineUserToUpdate.getId());
                }
                else {
                    App.getDriversListManager().addOnlineUser(onlineUserToUpdate);
                }
            }
        }
    }

    public void removeUser(final int userId) {
        Log.d(LOG_TAG, "devtest::removeUser::removing user with id=" + userId);
        User user = null;
        // A linear scan by id; an id that is not found leaves the list and the count unchanged.
        for (final User u : mDriverAdapter.getItems()) {
            if (u.getId() == userId) {
                user = u;
                break;
            }
        }

        if (user != null) {
            mDriverAdapter.remove(user);
            sortDriversList();
            updateDriversCount();
            Log.d(LOG_TAG, "devtest::removeUser::removed user with id=" + userId);
        }
    }

    public void redraw() {
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mDriverAdapter.notifyDataSetChanged();
            }
        }, DELAY_TIME_DATA_SET_CHANGE);
    }

    /**
     * A one-shot call. The flag is cleared right after posting, so a second call, even before the
     * runnable runs, posts nothing. The runnable applies any pending selection and attaches the
     * adapter to the fragment for role 1 users only, then sorts.
     */
    public void refreshFirstTime() {


        if (mIsOpenFirstTime) {
            Log.d(LOG_TAG, "devtest::refreshFirstTime::mIsOpenFirstTime=true");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mSelectedUser != null) {
                        mDriverAdapter.setSelectedUser(mSelectedUser);
                        mDriverAdapter.notifyDataSetChanged();
                    }
                    if (App.getUserService().getAppUser().getRole().intValue() == 1) {
                        App.getDriversListFragment().setAdapter(mDriverAdapter, Settings.isEnableDriverListAnimation());
                    }
                    sortDriversList();
                }
            }, DELAY_TIME_FIRST_UPDATE_LIST);
            mIsOpenFirstTime = false;
        }

    }

    private void sort(final SortType sortType) {
        mDriverAdapter.sortDriverList(sortType);
    }

    /**
     * A null user is only logged. Otherwise the selection is stored and marked in the adapter on a
     * later turn, and the redraw is posted once more after that.
     */
    public void reselectUser(final User user) {
        if (user == null) {
            Log.d(LOG_TAG, "devtest::reselectUser::userId=null");
        }
        else {
            Log.d(LOG_TAG, "devtest::reselectUser::userId=" + user.getId());
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    selectUser(user);
                    mDriverAdapter.setSelectedUser(user);
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void updateDriversCount() {
        // When the adapter is empty, the label falls back to the user service's online list; for
        // example, no rows and 5 online users shows "5". Both the fragment's label and the action
        // bar's label are updated, and a missing one is skipped.
        int diversListSize = mDriverAdapter.getCount();
        if(diversListSize == 0){
        	diversListSize = App.getUserService().getOnlineUserList().size();
        }
        
        final String driversCount = String.valueOf(diversListSize);

        final TextView driverListSizeLabel = App.getDriversListFragment().getListSizeTextView();

        if (driverListSizeLabel != null) {
            driverListSizeLabel.setText(driversCount);
        }

        updateDriversCountForActionBar(driversCount);
    }

    private void updateDriversCountForActionBar(String text) {
        TextView tvDriversCount = App.getActionBarManager().getTextViewNumberDrivers();
        if (tvDriversCount != null) {
            tvDriversCount.setText(text);
        }
    }

    public SortType getSortType() {
        return mSortType;
    }

    /**
     * After sorting, the current selection is re-applied so the adapter marks the same user in its
     * new position.
     */
    public void setSortType(SortType sortType) {
        mSortType = sortType;
        sort(sortType);
        reselectUser(mSelectedUser);
    }

    /**
     * Re-applies the current sort type, along with its reselection.
     */
    public void sortDriversList() {
        setSortType(mSortType);
    }

    public User getSelectedUser() {
        return mSelectedUser;
    }

    /**
     * Only stores the user; the adapter marks it when reselectUser runs.
     */
    public void selectUser(final User selectedUser) {
        mSelectedUser = selectedUser;
    }

    public int getSelectedUserPos() {
        return mSelectedUserPos;
    }

    public void setSelectedUserPos(int selectedUserPos) {
        mSelectedUserPos = selectedUserPos;
    }

    public void resetSelectedUserPos() {
        mSelectedUserPos = RESET_SELECT_VALUE;
        notifyDataSetChanged();
    }

    /**
     * Any sort type other than the three with flags, such as BY_NONE, reports false.
     */
    public boolean isAscending(final SortType sortType) {
        boolean result;

        switch (sortType) {
            case BY_ETA:
                result = mIsAscendingEta;
                break;
            case BY_RATING:
                result = mIsAscendingRating;
                break;
            case BY_PERKM:
                result = mIsAscendingPerKm;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void setAscending(final SortType sortType, final boolean ascending) {

        switch (sortType) {
            case BY_ETA:
                mIsAscendingEta = ascending;
                break;
            case BY_RATING:
                mIsAscendingRating = ascending;
                break;
            case BY_PERKM:
                mIsAscendingPerKm = ascending;
                break;
            default:
                break;
        }
    }

    /**
     * Flips the flag for the given type; any other type leaves every flag unchanged.
     */
    public void changeAscending(final SortType sortType) {
        switch (sortType) {
            case BY_ETA:
                mIsAscendingEta = (!mIsAscendingEta) ? true : false;
                break;
            case BY_RATING:
                mIsAscendingRating = (!mIsAscendingRating) ? true : false;
                break;
            case BY_PERKM:
                mIsAscendingPerKm = (!mIsAscendingPerKm) ? true : false;
                break;
            default:
                break;
        }
    }

}
