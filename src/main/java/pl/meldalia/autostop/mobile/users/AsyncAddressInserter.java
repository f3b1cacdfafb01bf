/*
 * Supplies a user's current address to the text views registered with the base inserter. The
 * address cached on the user record is the valid value. When it is missing, GetAddressTask runs on
 * the user's location, and its result is stored back on the user.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.geolocation.GetAddressTask;
import pl.meldalia.autostop.mobile.geolocation.OnPostExecute;

public class AsyncAddressInserter extends AbstractAsyncInserter<String> {
    public AsyncAddressInserter(){
        LOG_TAG = AsyncAddressInserter.class.getSimpleName();
    }

    @Override
    protected void updateValueInApp(int userId, String address) {
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncAddressInserter::updateValueInApp::user with id=" + userId + " does not exist");
        } else {
            User fromUser = new User();
            fromUser.setAddress(address);
            // The fresh User carries only the address as the change that updateOnlineUser applies
            // to the stored user.
            App.getUserService().updateOnlineUser(user, fromUser);
        }
    }

    @Override
    protected void fetchValueToBeInserted(final int userId, OnPostExecute<String> onPostExecute) {
        Log.d(LOG_TAG, "AsyncAddressInserter::fetchValueToBeInserted::devtest");
        User user = App.getUserService().getUserWithId(userId);
        // When the user or its location is missing, no task starts and the callback is never
        // called, so registered views keep the text they already show rather than the default
        // text.
        if (user == null) {
            Log.e(LOG_TAG, "AsyncAddressInserter::updateValueInApp::user with id=" + userId + " does not exist");
        } else if (user.getLocation() == null) {
            Log.e(LOG_TAG, "AsyncAddressInserter::fetchValueToBeInserted::user with id=" + userId + " does not have location defined");
        } else {
            new GetAddressTask(App.getAppContext(), user.getLocation(), onPostExecute).execute();
        }
    }

    @Override
    protected String getValidValue(int userId) {
        String address = null;
        User user = App.getUserService().getUserWithId(userId);
        // A null return here is what makes the base class call fetchValueToBeInserted instead of
        // showing a value.
        if (user == null) {
            Log.e(LOG_TAG, "AsyncAddressInserter::getValidValue::user with id=" + userId + " does not exist");
        } else {
            address = user.getAddress();
            if (address == null) {
                address = null;
            }
        }
        return address;
    }
}
