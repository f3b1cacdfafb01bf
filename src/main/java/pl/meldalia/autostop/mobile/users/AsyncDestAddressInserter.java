/*
 * Fills registered text views with a user's destination address, working like the address inserter
 * but reading and storing destAddress and running GetAddressTask on the destination location.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.geolocation.GetAddressTask;
import pl.meldalia.autostop.mobile.geolocation.OnPostExecute;

public class AsyncDestAddressInserter extends AbstractAsyncInserter<String> {
    public AsyncDestAddressInserter(){
        LOG_TAG = AsyncDestAddressInserter.class.getSimpleName();
    }

    @Override
    protected void updateValueInApp(int userId, String address) {
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncDestAddressInserter::updateValueInApp::user with id=" + userId + " does not exist");
        } else {
            User fromUser = new User();
            // The fresh User carries only the destination address as the change that
            // updateOnlineUser applies to the stored user.
            fromUser.setDestAddress(address);
            App.getUserService().updateOnlineUser(user, fromUser);
        }
    }

    @Override
    protected void fetchValueToBeInserted(final int userId, OnPostExecute<String> onPostExecute) {
        Log.d(LOG_TAG, "AsyncDestAddressInserter::fetchValueToBeInserted::devtest");
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncDestAddressInserter::updateValueInApp::user with id=" + userId + " does not exist");
        } else if (!user.isDestLocationValid()) {
            // An invalid destination still completes the callback, with null. The base class
            // stores that null and then shows each matching view's default text, while a missing
            // user leaves the views untouched.
            onPostExecute.callBack(null);
        } else {
            new GetAddressTask(App.getAppContext(), user.getDestLocation(), onPostExecute).execute();
        }
    }

    @Override
    protected String getValidValue(int userId) {
        String address = null;
        // A null result sends the base class to fetchValueToBeInserted.
        User user = App.getUserService().getUserWithId(userId);
        if (user == null) {
            Log.e(LOG_TAG, "AsyncDestAddressInserter::getValidValue::user with id=" + userId + " does not exist");
        } else {
            address = user.getDestAddress();
            if (address == null) {
                address = null;
            }
        }
        return address;
    }
}
