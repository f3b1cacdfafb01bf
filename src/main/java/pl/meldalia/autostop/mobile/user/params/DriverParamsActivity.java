/*
 * Edits the app user's driver parameters: day and night cost per km, start cost, waiting-hour
 * cost, two pickup radii, three allowances and a seat count. setData fills the form from the
 * user's DriverParams and skips values that are not set. saveData checks the fields one by one and
 * writes each valid value into that same object, stopping at the first bad one. It then refreshes
 * map markers and the drivers list and commits the user. The seat count is edited in a dialog that
 * only changes a label, which saveData reads later. Cancel, Back and a finished save all pass
 * through finish, which leads a user who has not set driver params yet on to the profile screen.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.DriverParams;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.users.UserPreferences;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.NumberUtils;

public class DriverParamsActivity extends BaseHeyAutoFragmentActivity {

	public static final String ID = DriverParamsActivity.class.getSimpleName();
	private static final String LOG_TAG = "" + ID;
	private ToggleButton mTbtnAllowLuggage;
	private ToggleButton mTbtnAllowCigarette;
	private ToggleButton mTbtnAllowPet;
	private EditText mEdtCostPerKmDayTime;
	private EditText mEdtCostPerKmNightTime;
	private EditText mEdtCostPerStart;
	private EditText mEdtCostPerWaitingHour;
	private EditText mEdtRadiusInTaxiMode;
	private EditText mEdtRadiusInHikeMode;
	private ImageButton mIbtnSeatsNumb;
	/**
	 * Holds the seat count only as text. saveData parses it from here, so the dialog and setData
	 * must leave a number in it.
	 */
	private TextView mTvSeatsNumb;

	private Button mBtnDriverParamsCancel;
	private Button mBtnDriverParamsSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and in onResume and cleared in onPause. The save-error dialog is shown
		// on App.getCurrentActivityContext().
		App.setCurrentActivityContext(this, ID);
		setContentView(R.layout.activity_driver_params);

		// set GUI pointers
		mEdtCostPerKmDayTime = (EditText) findViewById(R.id.edtCostPerKmDayTime);
		mEdtCostPerKmNightTime = (EditText) findViewById(R.id.edtCostPerKmNightTime);
		mEdtCostPerStart = (EditText) findViewById(R.id.edtCostPerStart);
		mEdtCostPerWaitingHour = (EditText) findViewById(R.id.edtCostPerWaitingHour);
		mEdtRadiusInTaxiMode = (EditText) findViewById(R.id.edtRadiusInTaxiMode);
		mEdtRadiusInHikeMode = (EditText) findViewById(R.id.edtRadiusInHikeMode);

		mTbtnAllowLuggage = (ToggleButton) findViewById(R.id.tbtnAllowLuggage);
		mTbtnAllowCigarette = (ToggleButton) findViewById(R.id.tbtnAllowCigarette);
		mTbtnAllowPet = (ToggleButton) findViewById(R.id.tbtnAllowPet);

		mIbtnSeatsNumb = (ImageButton) findViewById(R.id.ibtnSeatsNumb);
		mTvSeatsNumb = (TextView) findViewById(R.id.tvSeatsNumb);

		mBtnDriverParamsCancel = (Button) findViewById(R.id.btnDriverParamsCancel);
		mBtnDriverParamsSave = (Button) findViewById(R.id.btnDriverParamsSave);

		setData();

		// Each listener is attached only if the layout has the view, which is why every field
		// access below is null-checked too.
		if (mBtnDriverParamsCancel != null) {
			mBtnDriverParamsCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		if (mBtnDriverParamsSave != null) {
			mBtnDriverParamsSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveData();
				}
			});
		}

		if (mIbtnSeatsNumb != null) {
			mIbtnSeatsNumb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSeatsDialog();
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
	public void finish() {
		// Runs before super.finish, so Cancel, Back and the finish after a save all pass through
		// the first-time check.
		tryProceedWithVehicelData();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Picks the help text by the clicked view's id. Any other id leaves helpMsg empty and shows no
	 * toast. Html.fromHtml lets the string resources carry markup.
	 */
	public void showHelp(View view) {
		String helpMsg = "";
		if (view.getId() == R.id.tvCostPerKmDayTimeCurrency) {
			helpMsg = getString(R.string.help_cost_per_km_day_time);
		} else if (view.getId() == R.id.tvCostPerKmNightTimeCurrency) {
			helpMsg = getString(R.string.help_cost_per_km_night_time);
		} else if (view.getId() == R.id.tvCostPerStartCurrency) {
			helpMsg = getString(R.string.help_cost_per_start);
		} else if (view.getId() == R.id.tvCostPerWaitingHourCurrency) {
			helpMsg = getString(R.string.help_cost_per_waiting_hour);
		} else if (view.getId() == R.id.tvRadiusInTaxiMode) {
			helpMsg = getString(R.string.help_radius_in_taxi_mode);
		} else if (view.getId() == R.id.tvRadiusInHikeMode) {
			helpMsg = getString(R.string.help_radius_in_hike_mode);
		}

		if (!helpMsg.equals("")) {
			Toast.makeText(this, Html.fromHtml(helpMsg), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void tryProceedWithVehicelData() {
		User user = App.getUserService().getAppUser();
		UserPreferences userPrefs = App.getUserPrefs();
		if (!userPrefs.isDriverParamsSet(user.getId())) {
			// Marked before the profile screen opens, so later finishes for this user skip it.
			userPrefs.markSetupDriverParams(user.getId(), true);

			gotoVehicleDataActivity();
		}
	}

	private void gotoVehicleDataActivity() {
		Intent vehicleDataIntent = UserProfileActivity.getStartIntent(this,
				true);
		startActivity(vehicleDataIntent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.driver_params, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed with no action.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setData() {
		User user = App.getUserService().getAppUser();
		DriverParams dp = user.getDriverParams();
		if (user.getDriverParams() != null) {

			// fill in fields, skipping values not set in driverParams
			if (mEdtCostPerKmDayTime != null
					&& dp.getCostPerKmDayTime() != null) {
				mEdtCostPerKmDayTime.setText(String.valueOf(dp
						.getCostPerKmDayTime()));
			}
			if (mEdtCostPerKmNightTime != null
					&& dp.getCostPerKmNightTime() != null) {
				mEdtCostPerKmNightTime.setText(String.valueOf(dp
						.getCostPerKmNightTime()));
			}
			if (mEdtCostPerStart != null && dp.getCostPerStart() != null) {
				mEdtCostPerStart.setText(String.valueOf(dp.getCostPerStart()));
			}
			if (mEdtCostPerWaitingHour != null
					&& dp.getCostPerWaitingHour() != null) {
				mEdtCostPerWaitingHour.setText(String.valueOf(dp
						.getCostPerWaitingHour()));
			}
			if (mEdtRadiusInTaxiMode != null
					&& dp.getPickupRadiusInTaxiMode() != null) {
				mEdtRadiusInTaxiMode.setText(String.valueOf(dp
						.getPickupRadiusInTaxiMode()));
			}
			if (mEdtRadiusInHikeMode != null
					&& dp.getPickupRadiusInHitchHikingMode() != null) {
				mEdtRadiusInHikeMode.setText(String.valueOf(dp
						.getPickupRadiusInHitchHikingMode()));
			}
			if (mTbtnAllowLuggage != null && dp.isLuggageAllowed() != null) {
				mTbtnAllowLuggage.setChecked(dp.isLuggageAllowed());
			}
			if (mTbtnAllowCigarette != null && dp.isSmokingAllowed() != null) {
				mTbtnAllowCigarette.setChecked(dp.isSmokingAllowed());
			}
			if (mTbtnAllowPet != null && dp.isPetAllowed() != null) {
				mTbtnAllowPet.setChecked(dp.isPetAllowed());
			}
			// The label always gets a value, "0" when the count is unset, so saveData finds a
			// number to parse.
			if (mTvSeatsNumb != null) {
				if (dp.getAvailableSeatsCount() != null) {
					mTvSeatsNumb
							.setText(dp.getAvailableSeatsCount().toString());
				} else {
					mTvSeatsNumb.setText("0");
				}
			}
		} else {
			if (mTvSeatsNumb != null) {
				mTvSeatsNumb.setText("0");
			}
		}
	}

	private void saveData() {
		User user = App.getUserService().getAppUser();
		if (user.getDriverParams() == null) {
			// Gives the setters below a target when the user has no params yet. The object is
			// attached to the user at once.
			user.setDriverParams(new DriverParams());
		}
		DriverParams dp = user.getDriverParams();
		Float valueFromField;
		Float value;

		Log.d(LOG_TAG, "saveData() cp2");

		// The same message is shown for an unparsable value and for a negative one.
		String msgNotEmpty = getString(R.string.msg_error_not_empty_field);

		// Fields are checked in a fixed order and the method returns at the first failure. Values
		// accepted before it stay written into dp, for example a valid day cost followed by an
		// empty night cost. In that case nothing is committed and no markers are refreshed.
		if (mEdtCostPerKmDayTime != null) {
			valueFromField = NumberUtils
					.convertFloatFromString(mEdtCostPerKmDayTime.getText()
							.toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				dp.setCostPerKmDayTime(value);
				Log.d(LOG_TAG,
						"costPerKmDayTime value="
								+ user.getDriverParams()
										.getCostPerKmDayTime());
			} else {
				// setting error in edit text
				mEdtCostPerKmDayTime.setError(msgNotEmpty);
				return;
			}
		}
		if (mEdtCostPerKmNightTime != null) {
			valueFromField = NumberUtils
					.convertFloatFromString(mEdtCostPerKmNightTime.getText()
							.toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				dp.setCostPerKmNightTime(value);
			} else {
				mEdtCostPerKmNightTime.setError(msgNotEmpty);
				return;
			}
		}
		if (mEdtCostPerStart != null) {
			valueFromField = NumberUtils.convertFloatFromString(mEdtCostPerStart
					.getText().toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				dp.setCostPerStart(value);
			} else {
				mEdtCostPerStart.setError(msgNotEmpty);
				return;
			}
		}
		if (mEdtCostPerWaitingHour != null) {
			valueFromField = NumberUtils
					.convertFloatFromString(mEdtCostPerWaitingHour.getText()
							.toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				dp.setCostPerWaitingHour(value);
			} else {
				mEdtCostPerWaitingHour.setError(msgNotEmpty);
				return;
			}
		}
		if (mEdtRadiusInTaxiMode != null) {
			valueFromField = NumberUtils
					.convertFloatFromString(mEdtRadiusInTaxiMode.getText()
							.toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				// Radii are stored as int, so the fraction is cut off, e.g. "2.9" becomes 2.
				dp.setPickupRadiusInTaxiMode(value.intValue());
			} else {
				mEdtRadiusInTaxiMode.setError(msgNotEmpty);
				return;
			}
		}
		if (mEdtRadiusInHikeMode != null) {
			valueFromField = NumberUtils
					.convertFloatFromString(mEdtRadiusInHikeMode.getText()
							.toString());
			if (valueFromField != null && valueFromField >= 0) {
				value = valueFromField;
				dp.setPickupRadiusInHitchHikingMode(value.intValue());
			} else {
				mEdtRadiusInHikeMode.setError(msgNotEmpty);
				return;
			}
		}
		// Toggles need no checks; their state is copied as it is.
		if (mTbtnAllowLuggage != null) {
			dp.setLuggageAllowed(mTbtnAllowLuggage.isChecked());
		}
		if (mTbtnAllowCigarette != null) {
			dp.setSmokingAllowed(mTbtnAllowCigarette.isChecked());
		}
		if (mTbtnAllowPet != null) {
			dp.setPetAllowed(mTbtnAllowPet.isChecked());
		}
		if (mTvSeatsNumb != null) {
			valueFromField = NumberUtils.convertFloatFromString(mTvSeatsNumb
					.getText().toString());
			// Valid seat counts run from 0 to 8 inclusive. "8.5" is rejected, while "3.7" passes
			// and is stored as 3.
			if (valueFromField != null && valueFromField >= 0
					&& valueFromField <= 8) {
				value = valueFromField;
				dp.setAvailableSeatsCount(value.intValue());
			} else {
				mTvSeatsNumb.setError(getString(R.string.msg_error_too_many_seats));
				return;
			}
		}

		// These refreshes read the in-memory user, so they show the new values even if the commit
		// below fails.
		App.getUserService().updateAppUserMapMarker();
		App.getMarkerManager().updateAllOnlineUsersMarkers();
		if (App.getDriversListManager() != null) {
			App.getDriversListManager().redraw();
		}

		// commitAppUser returns false when there is nothing to send
		if (!App.getUserService().commitAppUser(new UpdateUserCallback() {

			@Override
			protected void onFinishWithSuccess() {
				super.onFinishWithSuccess();
				DriverParamsActivity.this.finish();
				Toast.makeText(App.getAppContext(),
						App.getFromStrings(R.string.changes_saved),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onFinishWithError() {
				// The activity stays open on error, so the entered values can be saved again.
				super.onFinishWithError();
				DialogBuilder
						.showAlertDialog(
								1,
								"idDlgParamsUpdateError",
								App.getFromStrings(R.string.save_error_title),
								App.getFromStrings(R.string.save_error_msg),
								App.getCurrentActivityContext());
			}
		})) {
			// Nothing was sent, so the screen closes at once with a "nothing has changed" notice.
			finish();
			Toast.makeText(this,
					App.getFromStrings(R.string.nothing_has_changed),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showSeatsDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_seats);

		Button btnYes = (Button) dialog.findViewById(R.id.btnSeatsNumbSave);
		Button btnNo = (Button) dialog.findViewById(R.id.btnSeatsNumbCancel);
		final EditText edtSeatNumb = (EditText) dialog
				.findViewById(R.id.edtSeatsNumb);

		if (edtSeatNumb != null) {
			// Starts the dialog with the label's current count.
			edtSeatNumb.setText(mTvSeatsNumb.getText().toString());
		}

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String seatNumb = edtSeatNumb.getText().toString();
				Float valueFromField;
				// An empty field makes Save do nothing, and the dialog stays open.
				if (!TextUtils.isEmpty(seatNumb)) {
					valueFromField = NumberUtils
							.convertFloatFromString(seatNumb);
					if (valueFromField != null && valueFromField >= 0
							&& valueFromField <= 8) {
						// Only the label changes; saveData reads the count from it, so Cancel
						// and Back leave the user's params as they were. The label shows the text
						// as typed. For example "3.0" is displayed while 3 is stored.
						mTvSeatsNumb.setText(seatNumb);
						dialog.dismiss();
					} else {
						// Out-of-range or unparsable input keeps the dialog open and shows the
						// error on the field.
						edtSeatNumb.setError(getString(R.string.msg_error_too_many_seats));
					}
				}
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves the label unchanged.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
