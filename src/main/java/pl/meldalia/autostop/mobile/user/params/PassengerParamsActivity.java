/*
 * Lets the user edit passenger options and display preferences, then saves them. onCreate binds
 * the toggles and the expiration field, fills them via setData from the app user, the user prefs
 * and the marker manager, and wires Save to saveData and Cancel to finish. saveData applies the
 * marker filters and the expiration counter at once, writes the luggage and pet flags onto the app
 * user, and refreshes the markers and the drivers list. It then hands the user to commitAppUser,
 * whose callback or return value decides when the screen closes and which toast or dialog appears.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.PassengerParams;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.NumberUtils;

public class PassengerParamsActivity extends BaseHeyAutoFragmentActivity {

	public static final String ID = PassengerParamsActivity.class
			.getSimpleName();

	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();

	private ToggleButton mTbtnHavePet;
	private ToggleButton mTbtnHike;
	private Button mBtnParamsSave;
	private Button mBtnParamsCancel;
	private ToggleButton mTbtnHaveLuggage;
	private ToggleButton mTbtnTaxi;
	private EditText mEdtExpirationCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen as App's current activity. onResume repeats this and onPause
		// clears it, so App points here while the screen is in the foreground.
		App.setCurrentActivityContext(this, ID);
		setContentView(R.layout.activity_passenger_params);

		mEdtExpirationCounter = (EditText) findViewById(R.id.edtExpirationCounter);
		mTbtnHaveLuggage = (ToggleButton) findViewById(R.id.tbtnHaveLuggage);
		mTbtnHavePet = (ToggleButton) findViewById(R.id.tbtnHavePet);
		mTbtnTaxi = (ToggleButton) findViewById(R.id.tbtnTaxi);
		mTbtnHike = (ToggleButton) findViewById(R.id.tbtnHike);
		mBtnParamsSave = (Button) findViewById(R.id.btnPassengerParamsSave);
		mBtnParamsCancel = (Button) findViewById(R.id.btnPassengerParamsCancel);
		
		
		// Runs after every view lookup so each field is filled from stored state; a view absent
		// from the layout comes back null and is skipped by the null checks.
		setData();
		
	

		if (mBtnParamsCancel != null) {
			mBtnParamsCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// Save does not close the screen itself; saveData decides whether and when to finish.
		if (mBtnParamsSave != null) {
			mBtnParamsSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveData();
					
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivityContext(this, ID);

	}

	@Override
	protected void onPause() {
		super.onPause();
		L.d("onPause");
		App.unsetCurrentActivityContext(this, ID);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.passenger_params, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

private void setData(){
	User appUser = App.getUserService().getAppUser();
	// With no passenger params yet, the luggage and pet toggles keep their layout defaults.
	if (appUser.getPassengerParams() != null){
		if (mTbtnHaveLuggage != null){
			mTbtnHaveLuggage.setChecked(appUser.getPassengerParams().isWithLuggage());
		}
		if (mTbtnHavePet != null) {
			mTbtnHavePet.setChecked(appUser.getPassengerParams().isWithPet());					
		}
	}

	if (mEdtExpirationCounter != null) {
		// A stored value of -1 falls back to 60; any other stored value, including 0, is shown as
		// is.
		int expirationCounter = 60; //default
		if (App.getUserPrefs().getOfferExpirationCounter() != -1) {
			expirationCounter = App.getUserPrefs().getOfferExpirationCounter();									
		}
		mEdtExpirationCounter.setText(String.valueOf(expirationCounter));
	}		
		
	if (mTbtnTaxi != null) {
		mTbtnTaxi.setChecked(App.getMarkerManager().doShowTaxiDrivers());			
	}

	if (mTbtnHike != null) {
		mTbtnHike.setChecked(App.getMarkerManager().doShowHichHikeDrivers());			
	}
} 
	
	
	private void saveData() {

		User appUser = App.getUserService().getAppUser();
		
		// Marker filters are applied immediately and do not depend on the user commit below.
		if (mTbtnTaxi != null) {
			App.getMarkerManager().setShowTaxiDrivers(mTbtnTaxi.isChecked());					
		}			
		if (mTbtnHike != null) {
			App.getMarkerManager().setShowHichHikeDrivers(mTbtnHike.isChecked());					
		}
		
		boolean hasExpirationCounterChanged = false;
		if (mEdtExpirationCounter != null) {
			// The text is parsed as a float and truncated, so "45.7" is stored as 45. A null parse
			// result or a negative number leaves the pref untouched. The pref is written only when
			// the truncated value differs from the stored one, and hasExpirationCounterChanged
			// records that write.
			Float value = NumberUtils.convertFloatFromString(mEdtExpirationCounter.getText().toString());
			if (value != null && value >=0) {
				if (value.intValue() != App.getUserPrefs().getOfferExpirationCounter()) {
					App.getUserPrefs().putOfferExpirationCounter(value.intValue());		
					hasExpirationCounterChanged = true;
				}				
			}
		}


			// Creates the params on demand so that the setters below have an object to write into.
			if (appUser.getPassengerParams() == null) {
				appUser.setPassengerParams(new PassengerParams());
			}
			if (mTbtnHaveLuggage != null){
				appUser.getPassengerParams().setWithLuggage(mTbtnHaveLuggage.isChecked());				
			}
			if (mTbtnHavePet != null) {
				appUser.getPassengerParams().setWithPet(mTbtnHavePet.isChecked());				
			}
			
			// Markers and the drivers list are refreshed before the commit starts, whatever its
			// outcome.
			App.getUserService().updateAppUserMapMarker();
			App.getMarkerManager().updateAllOnlineUsersMarkers();
	
			if (App.getDriversListManager() != null) {
				App.getDriversListManager().redraw();
			}
			
			// On success the callback finishes the screen. On error it shows an alert in the
			// current activity context and leaves this screen open.
			final boolean changesUpdated = App.getUserService().commitAppUser(new UpdateUserCallback(){
				
				@Override
				protected void onFinishWithSuccess(){
					super.onFinishWithSuccess();
					PassengerParamsActivity.this.finish();
					// The application context is used because the activity has just been finished.
					Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.changes_saved), Toast.LENGTH_SHORT).show();
				}
				
				@Override
				protected void onFinishWithError(){
					super.onFinishWithError();
					DialogBuilder.showAlertDialog(1, "idDlgParamsUpdateError", App.getFromStrings(R.string.save_error_title), App.getFromStrings(R.string.save_error_msg),App.getCurrentActivityContext() );
				}
			});			
			// On a false return the screen is finished here. The toast reports a save only when
			// the expiration counter was written; otherwise it says nothing changed.
			if (!changesUpdated){
				this.finish();
				if (hasExpirationCounterChanged) {
					Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.changes_saved), Toast.LENGTH_SHORT).show();					
				} else {
					Toast.makeText(this, App.getFromStrings(R.string.nothing_has_changed), Toast.LENGTH_SHORT).show();
				}
			}

	}

}
