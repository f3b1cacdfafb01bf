/*
 * Prompts the user to turn on GPS and returns to the app once GPS gets a fix. checkIfGpsIsOn shows
 * a wait dialog in the map screen and a yes/cancel dialog whose buttons both call onClick. The
 * positive answer sets mBackFromSettingsScreen and opens the system location settings. When the
 * listener added by registerGpsListener later reports a first fix while that flag is set, the flag
 * is cleared and the app is brought back to the front. Events only arrive between
 * registerGpsListener and unregisterGpsListener.
 */
package pl.meldalia.autostop.mobile.geolocation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.provider.Settings;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.SelectDialogButtons;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.LocationUtils;

public class GpsStatusHelper implements GpsStatus.Listener, DialogInterface.OnClickListener {

    private static final String LOG_TAG = GpsStatusHelper.class.getSimpleName();

    public static final String GPS_DIALOG_ID = "GPS Dialog";

    private final LocationManager mLocationManager;
    /**
     * Set only when the user chose to open location settings and cleared on the next first fix, so
     * that only a fix following that choice brings the app forward.
     */
    protected boolean mBackFromSettingsScreen;

    public GpsStatusHelper() {
        mLocationManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerGpsListener() {
        // registering gps status listener for getting result of dialog window where we propose our user to
        // turn on her gps settings and then come back to our application
        mLocationManager.addGpsStatusListener(this);
        L.d("Gps status listener has been registered");
    }

    public void unregisterGpsListener() {
        mLocationManager.removeGpsStatusListener(this);
        L.d("Gps status listener has been unregistered");
    }

    public void checkIfGpsIsOn() {
        L.v("checking if gps is on...");
        Boolean isGpsOn = LocationUtils.isGpsOn();

        // A null from LocationUtils.isGpsOn means the state could not be read, so no dialog is
        // shown; when GPS is already on nothing happens.
        if(isGpsOn == null) {
            L.e("ERROR: can't check if gps is on!!");
        } else if(!isGpsOn) {

            App.bringAppToFront();

            showWaitDialogInMapActivity(0);

            buildAlertMessageNoGps();
        }
    }

    private void showWaitDialogInMapActivity(int dialogCallByType) {
        MapActivity mapActivity = App.getMapActivity();
        // With no map activity available the wait dialog is skipped silently.
        if(mapActivity != null) {
            mapActivity.showLocationWaitDialog(dialogCallByType);
        }
    }

    private void buildAlertMessageNoGps() {
        String title = App.getFromStrings(R.string.dialog_title_gps_error);
        String msg = App.getFromStrings(R.string.msg_error_gps);
        SelectDialogButtons selectDialogButtons = prepareDialogButtons();
        DialogBuilder.showSelectionDialog(GPS_DIALOG_ID, title, msg, App.getCurrentActivityContext(), selectDialogButtons);
    }

    private SelectDialogButtons prepareDialogButtons() {
        SelectDialogButtons result = new SelectDialogButtons();
        // Both buttons use this object as their listener, so onClick tells them apart by its which
        // argument.
        result.setmNegativeButtonClickListener(this);
        result.setmPositiveButtonClickListener(this);
        result.setmPositiveButtonText(App.getFromStrings(android.R.string.yes));
        result.setmNegativeButtonText(App.getFromStrings(android.R.string.cancel));
        return result;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                L.d("onGpsStatusChanged, GPS_EVENT_STARTED (doing nothing)");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                L.d("onGpsStatusChanged, GPS_EVENT_STOPPED (doing nothing)");
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // A first fix without the flag set, such as when GPS was already on, does nothing.
                if(mBackFromSettingsScreen) {
                    mBackFromSettingsScreen = false;
                    L.d("onGpsStatusChanged, GPS_EVENT_FIRST_FIX");
                    App.bringAppToFront();
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
            default:
                L.e("onGpsStatusChanged, GPS_EVENT_UNKNWON!!! (doing nothing)");
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The wait dialog is shown for every button, before the button is checked.
        showWaitDialogInMapActivity(2);

        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                dialog.dismiss();
                mBackFromSettingsScreen = true;
                //go to settings screen
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The settings screen is started from the application context rather than an
                // activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getAppContext().startActivity(intent);
                break;

            // Cancel, or any other button, just closes the dialog and leaves
            // mBackFromSettingsScreen as it was.
            default:
                dialog.dismiss();
                break;
        }
    }
}
