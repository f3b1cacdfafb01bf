/*
 * Brings the app back in front of the user. go() scans up to mNumbRunningTaksWantGet recent tasks
 * for ones whose top activity belongs to this package and moves them to the front. Unless that
 * leaves the app showing on an unlocked screen, it then starts MapActivity in a new task. On a
 * locked screen it also disables the keyguard through a static lock, wakes the screen and calls
 * the given callback; reenableKeyguard undoes the keyguard part. gotoMainMenu and gotoLogin share
 * gotoActivity, which inspects only the first task.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.LoginActivity;
import pl.meldalia.autostop.mobile.MainMenuActivity;
import pl.meldalia.autostop.mobile.MapActivity;

public class GoToForeground {
    public static final String LOG_TAG = GoToForeground.class.getSimpleName();

    private Context mContext;
    private ActivityManager mActivityManager;
    /**
     * Maximum number of tasks requested from getRunningTasks. It is 10 unless changed through the
     * chainable setter.
     */
    private int mNumbRunningTaksWantGet;
    private static KeyguardManager.KeyguardLock sKeyguardLock;

    public GoToForeground(Context context) {
        this.mContext = context;
        this.mActivityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mNumbRunningTaksWantGet = 10;
    }

    public GoToForeground setNumbRunningTaskWantGet(int value) {
        this.mNumbRunningTaksWantGet = value;
        return this;
    }

    public int getNumbRunningTaksWantGet() {
        return mNumbRunningTaksWantGet;
    }

    public void go(final DoWhenComeBack callBack) {
        L.i(LOG_TAG, "devtest::go");
        List<RunningTaskInfo> runningTasks = getRunningTaskInfo(mNumbRunningTaksWantGet);
        boolean flag = false;
        // Every task whose top activity is in this package is moved to the front. The loop stops
        // early only when the screen turns out to be unlocked.
        if (!runningTasks.isEmpty()) {
            L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()");
            for (RunningTaskInfo runningTask : runningTasks) {
                String runningTaskPackageName = runningTask.topActivity.getPackageName();
                String appPackageName = this.mContext.getApplicationContext().getPackageName();
                L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTaskPackageName=" + runningTaskPackageName + "; appPackageName=" + appPackageName);
                if (runningTaskPackageName.equals(appPackageName)) {
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.id=" + runningTask.id);
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.numActivities=" + runningTask.numActivities);
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.numRunning=" + runningTask.numRunning);
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.baseActivity=" + runningTask.baseActivity);
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.topActivity=" + runningTask.topActivity);
                    L.i(LOG_TAG, "devtest::!runningTasks.isEmpty()::runningTask.description=" + runningTask.description);
                    mActivityManager.moveTaskToFront(runningTask.id, 0);
                    // Checked after moveTaskToFront. If the screen is unlocked, the user can
                    // already see the app, so flag suppresses the MapActivity fallback below.
                    if (!DeviceUtils.isScreenLocked()) {
                        L.d("screen is unlocked");
                        flag = true;
                        break;
                    } else {
                        L.e("screen is LOCKED!!");
                        KeyguardManager km = (KeyguardManager) App.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
                        // Created once and kept static, so reenableKeyguard can act on the same
                        // lock later.
                        if (sKeyguardLock == null) {
                            sKeyguardLock = km.newKeyguardLock("MyKeyguardLock");
                        }
                        sKeyguardLock.disableKeyguard();

                        PowerManager pm = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
                        // Acquired and released at once: ACQUIRE_CAUSES_WAKEUP turns the screen
                        // on, and ON_AFTER_RELEASE keeps it lit a little longer after the release.
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
                        wl.acquire();
                        wl.release();

                        // flag stays false on this branch, so MapActivity is still started below
                        // after the callback runs.
                        if (callBack != null) {
                            flag = false;
                            callBack.callBack();
                        } else {
                            L.e("callback is null!!");
                        }

                    }
                }
            }
        }

        if (!flag) {
            L.i(LOG_TAG, "devtest::No Activities From Application was resumed -> starting MapActivity");
            final Intent intent = new Intent(this.mContext, MapActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; go() does not
            // check the context's type.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mContext.startActivity(intent);
        }
    }

    /**
     * Lets the lock screen show again after go() disabled it; MapActivity calls this when destroyed.
     */
    public static void reenableKeyguard() {
        if (sKeyguardLock != null) {
            sKeyguardLock.reenableKeyguard();
        }
    }

    public void gotoMainMenu() {
        gotoActivity(MainMenuActivity.class);
    }

    public void gotoLogin() {
        gotoActivity(LoginActivity.class);
    }

    public interface DoWhenComeBack {
        void callBack();
    }

    /**
     * Acts only when the first listed task holds a single activity whose class name differs from
     * c's name, and mContext is an Activity. Otherwise it does nothing.
     */
    public void gotoActivity(Class c) {
        List<RunningTaskInfo> runningTasks = getRunningTaskInfo(mNumbRunningTaksWantGet);
        if (!runningTasks.isEmpty()) {
            if (runningTasks.get(0).numActivities == 1) {
                String topActivityName = runningTasks.get(0).topActivity.getClassName();
                if (!topActivityName.equals(c.getName())) {
                    if (mContext instanceof Activity) {
                        startActivity(c);
                    }
                }
            }
        }
    }

    /**
     * Starts c without FLAG_ACTIVITY_NEW_TASK; gotoActivity calls it only after confirming that
     * mContext is an Activity.
     */
    public void startActivity(Class c) {
        final Intent intent = new Intent(this.mContext, c);
        this.mContext.startActivity(intent);
    }

    /**
     * getRunningTasks lists the most recent task first, which is why gotoActivity treats index 0
     * as the front task.
     */
    private List<RunningTaskInfo> getRunningTaskInfo(int numberTask) {
        return this.mActivityManager.getRunningTasks(numberTask);
    }
}
