/*
 * Base activity that keeps shared app state in step with its lifecycle. On pause it records state
 * 2 with App, marks a pause in MainLoopTimeManager and, if enabled, arms the resurrection alarm.
 * On resume it records state 1, marks the resume, checks all services, cancels that alarm and
 * re-registers the network state handler. The back key can show offer debug info, and a back press
 * calls gotoLogin before the default handling.
 */
package pl.meldalia.autostop.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.utils.DebugInfo;
import pl.meldalia.autostop.mobile.utils.GoToForeground;

public class BaseHeyAutoFragmentActivity extends FragmentActivity {
    /**
     * Subclasses set this to false so that pausing them does not arm the resurrection alarm.
     */
    protected boolean mResurrectionServiceEnabledInThisActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK; debug info appears only when the setting is on and
        // the current activity is not the user profile.
        if (keyCode == 4 && Settings.isShowOffersDebugInfoOnBackButton() && App.getCurrentActivityName() != UserProfileActivity.ID) {
            DebugInfo.showOfferServiceDebugInfo(App.getCurrentActivityContext());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        new GoToForeground(this).gotoLogin();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        App.setAppState(2);
        MainLoopTimeManager.getInstance().markPause();
        // The alarm is set only when the flag allows it, but onResume cancels it unconditionally.
        if (this.mResurrectionServiceEnabledInThisActivity) {
            App.getResurrectionService().setAlarm(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        App.setAppState(1);
        MainLoopTimeManager.getInstance().markResume();
        ServicesMaintenanceManager.getManager().checkAllServices();
        App.getResurrectionService().cancelAlarm(this);
        // Unregisters before registering, so each resume starts from a fresh registration.
        App.getNetworkStateHandler().unregister();
        App.getNetworkStateHandler().register();
        super.onResume();
    }
}
