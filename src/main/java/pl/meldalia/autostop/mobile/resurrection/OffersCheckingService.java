/*
 * Handles each wakeful intent that the ResurrectionService receiver sends, on the IntentService
 * worker thread. If offers sync is not running but the stored user still needs it, the app is
 * reinitialised. In either case the wake lock the receiver took is released afterwards.
 */
package pl.meldalia.autostop.mobile.resurrection;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.utils.L;

public class OffersCheckingService extends IntentService {

	public static final String SERVICE_NAME = "OffersCheckingService";
	private static final String LOG_TAG = OffersCheckingService.class.getSimpleName() + App.getAppInstanceLogTag();

	public OffersCheckingService() {
		// IntentService uses this name for its worker thread.
		super(SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		L.d("resurrection log handling intent");
		// Resurrect application if necessary (check if offersSync is working
		// etc.)
		L.d(LOG_TAG, "App.isOffersSyncWorking()=" + App.isOffersSyncWorking());
		L.d(LOG_TAG, "shouldKeepOffersSyncWorking()=" + App.getResurrectionService().shouldKeepOffersSyncWorking());
		// Restart only when both conditions hold: if sync is already running, or there is no need
		// to keep it (e.g. a passenger with no open offer), nothing is started.
		if (!App.isOffersSyncWorking() && App.getResurrectionService().shouldKeepOffersSyncWorking()) {
			L.d(LOG_TAG, "onHandleIntent:: starting new app instance");
			if (Settings.isShowDebugResurrectInfo()) {
				Toast.makeText(App.getAppContext(), "Resurrecting heyAUTO...", Toast.LENGTH_LONG).show();
			}
			App.getResurrectionService().startNewApplicationInstance();
		} else {
			L.d(LOG_TAG, "onHandleIntent:: no need to start a new app instance");
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		ResurrectionService.completeWakefulIntent(intent);

	}

}
