/*
 * Fills registered text views with a user's ETA, an Integer shown as its decimal text. An eta
 * already stored on the user is used directly; otherwise MapUtils.calculateEtaToUserAsync computes
 * it from the user, and the callback stores the result back.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.geolocation.OnPostExecute;
import pl.meldalia.autostop.mobile.utils.MapUtils;

public class AsyncEtaInserter extends AbstractAsyncInserter<Integer> {
    public AsyncEtaInserter() {
        LOG_TAG = AsyncEtaInserter.class.getSimpleName();
    }

    @Override
    protected void updateValueInApp(int userId, Integer eta) {
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncEtaInsertHelper::updateValueInApp::user with id=" + userId + " does not exist");
        } else {
            User fromUser = new User();
            fromUser.setEta(eta);
            App.getUserService().updateOnlineUser(user, fromUser);
            Log.d(LOG_TAG, "AsyncEtaInserter::updateValueInApp::devtest:sortDriversList:");
            // The drivers list is re-sorted only after the new eta has been written to the user,
            // so the sort sees the updated value.
            App.getDriversListManager().sortDriversList();
        }
    }

    @Override
    protected void fetchValueToBeInserted(int userId, final OnPostExecute<Integer> onPostExecute) {
        Log.d(LOG_TAG, "AsyncEtaInserter::fetchValueToBeInserted::devtest");
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncEtaInserter::fetchValueToBeInserted::user with id=" + userId + " does not exist");
        } else if (user.getLocation() == null) {
            Log.e(LOG_TAG, "AsyncEtaInserter::fetchValueToBeInserted::user with id=" + userId + " does not have location defined");
        } else {
            MapUtils.calculateEtaToUserAsync(user, onPostExecute);
        }
    }

    @Override
    protected Integer getValidValue(int userId) {
        // Returning null here is what makes the base class start fetchValueToBeInserted.
        Integer eta = null;
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncEtaInserter::getValidValue::user with id=" + userId + " does not exist");
        } else {
            eta = user.getEta();
            if (eta == null) {
                eta = null;
            }
        }
        return eta;
    }
}
