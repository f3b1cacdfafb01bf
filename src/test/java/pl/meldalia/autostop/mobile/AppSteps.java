package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.meldalia.autostop.mobile.networking.NetworkStateHolder;

import static org.robolectric.Shadows.shadowOf;

/** Steps in the app, as its user and its host take them. */
public abstract class AppSteps extends ServerTest {

    static final int PASSENGER = R.id.sign_in_with_passenger_button;
    static final int DRIVER = R.id.sign_in_with_driver_button;

    /** A new process: the last one ends, and the App is created again. */
    static void freshProcess() throws Exception {
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * The end of the process: the sync thread ends, its last answers land, and the App's static
     * services (bound to this test's context, which Robolectric keeps for the next) are dropped.
     */
    static void endProcess() throws Exception {
        if (App.getMainLooperHandler() != null) {
            App.getMainLooperHandler().quit();
            Thread.sleep(300);
            Screen.idle();
        }
        ReflectionHelpers.callStaticMethod(App.class, "nullAllAppData");
        ReflectionHelpers.<List<?>>getStaticField(ServicesMaintenanceManager.class, "mServicesList").clear();
        ReflectionHelpers.setStaticField(NetworkStateHolder.class, "sReceiver", null);
        ReflectionHelpers.setStaticField(NetworkStateHolder.class, "mListeners", null);
    }

    /** The controller of the last activity that next() created. */
    static ActivityController<? extends Activity> sController;

    /** Creates the activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(final Activity from) throws Exception {
        Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        sController = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        Screen.idle();
        return (T) sController.get();
    }

    /** From the app's start: the login form, the sign-in button, then the map it opens. */
    static MapActivity signIn(String name, String password, int button) throws Exception {
        return signIn(Screen.launch(), name, password, button);
    }

    static MapActivity signIn(Activity login, String name, String password, int button) throws Exception {
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        login.findViewById(button).performClick();
        return next(login);
    }

    /** Registers a user with a full profile on the server, signs in from the app's start and returns the map screen. */
    static Activity signIn(String name, boolean driver) throws Exception {
        String answer = http("POST", "/rest/users", "{\"mName\":\"" + name + "\",\"mPassword\":\"secret\",\"mPhoneNo\":\"123456789\","
                + "\"mFullName\":\"Anna Nowak\",\"mGender\":2,\"mBirthYear\":1990}");
        // the app's user service, dialog manager and preferences are statics that outlive each
        // test's application, and an earlier test's user may have had the same id
        int id = json(answer).get("mId").getAsInt();
        App.getUserService().clearAppUserAndDbUserData();
        App.getDialogManager().dismissAllDialogs();
        App.getUserPrefs().clearPlaceHistory();
        App.getUserPrefs().markSetupDriverParams(id, false);
        // the sync loop is a static whose queued runs were dropped with an earlier test: stopped
        // here as at a logout, the map starts it again
        if (App.getMainLooperHandler() != null) {
            App.stopSyncingLocalDataWithServer();
        }
        Activity map = signIn(name, "secret", driver ? DRIVER : PASSENGER);
        // the fix goes to the location manager that the app's LocationClient listens to; the app's
        // services are statics, so they may hold the context of an earlier test's application
        Object client = ReflectionHelpers.getField(App.getGeoLocationService(), "mLocationClient");
        LocationManager lm = (LocationManager) ((Context) ReflectionHelpers.getField(client, "mContext")).getSystemService(Context.LOCATION_SERVICE);
        // 111 m and an hour after the last fix, which may be an earlier test's, or it is not delivered
        Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(last == null ? 52.2297 : last.getLatitude() + 0.001);
        fix.setLongitude(21.0122);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos((last == null ? 0 : last.getElapsedRealtimeNanos()) + TimeUnit.HOURS.toNanos(1));
        shadowOf(lm).simulateLocation(fix);
        // the first good fix sets the user online on the server
        Screen.waitFor(() -> Boolean.TRUE.equals(App.getUserService().getDbUser().isOnline()));
        return map;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** A fix of the device's GPS, taken the given time after now, through Android's location manager. */
    static void locationFix(double lat, double lng, float accuracy, long laterMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + laterMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + laterMillis * 1000000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Screen.idle();
    }

    /** A tap on the marker, through the listener the app set on the map. */
    static void tap(Marker marker) {
        GoogleMap.OnMarkerClickListener listener = ReflectionHelpers.getField(App.getMapService().getMap(), "mOnMarkerClickListener");
        listener.onMarkerClick(marker);
        Screen.idle();
    }

    /** The texts of the view and of all in it, shown or not. */
    static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The showing dialog that has the text, or null. */
    static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && allTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The first view of the type in the tree, with the text if one is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
