/*
 * Account registration form. attemptRegister opens a progress dialog first and then checks the
 * name, password, repeated password and phone number in that order. The first failed check marks
 * its field, dismisses the dialog and returns. Once every check passes, it fills a User and sends
 * it through the REST createUser call. On a network or HTTP failure it shows an info dialog. If
 * the server accepts the user, a success dialog leads to LoginActivity. If the server rejects the
 * user, its error is shown on the matching field or, when no field matches, as a toast.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends Activity {

	/**
	 * Key used with App's dialog manager to dismiss the progress dialog from each early return and
	 * from both callbacks.
	 */
	private static final String DIALOG_ID_REGISTRATION_IN_PROGRESS = "DIALOG_ID_REGISTRATION_IN_PROGRESS";
	private static final String DIALOG_ID_REGISTRATION_SUCCESS = "DIALOG_ID_REGISTRATION_SUCCESS";
	public static final String ID = RegisterActivity.class.getSimpleName();
	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();
	// UI references.
	private RegisterActivity mThisActivity;
	private EditText mUsernameView;
	private EditText mPasswordView;
	private EditText mRepeatPasswordView;
	private EditText mPhoneNoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set in both onCreate and onResume, and onPause unsets it for this
		// activity and ID.
		App.setCurrentActivityContext(this, ID);

		setContentView(R.layout.activity_register);

		// Kept so the anonymous Retrofit callbacks can refer to the activity.
		mThisActivity = this;
		// Set up the register form.
		findViewById(R.id.sign_up_button).getBackground().setColorFilter(
				getResources().getColor(R.color.blue_light),
				PorterDuff.Mode.MULTIPLY);

		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mRepeatPasswordView = (EditText) findViewById(R.id.repeat_password);
		mPhoneNoView = (EditText) findViewById(R.id.phone_no);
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

	public void onSignUpBtnClick(View view) {
		attemptRegister();
	}

	/**
	 * Attempts to sign up the account specified by the register form. If there
	 * are form errors (missing or too short fields, mismatched passwords), the
	 * errors are presented and no actual registration attempt is made.
	 */
	public void attemptRegister() {

		// The progress dialog is shown before validation, so every failing branch below must
		// dismiss it before returning, or it stays on screen.
		DialogBuilder.showAlertDialog(3,
				DIALOG_ID_REGISTRATION_IN_PROGRESS,
				getString(R.string.msg_registration_in_progress),
				getString(R.string.msg_please_wait), this);

		// Fields are copied into the User only after their own check passes, so a rejected form
		// never reaches createUser.
		User user = new User();

		// Store values at the time of the registration attempt.
		String username = mUsernameView.getText().toString();

		// Check for a valid username.
		if (username.isEmpty()) {
			mUsernameView.setError(getString(R.string.msg_error_empty_name));
			mUsernameView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else if (username.length() < 3) {
			mUsernameView
					.setError(getString(R.string.msg_error_least_n_letters_name));
			mUsernameView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else {
			user.setName(username);
			user.setFullName(username);
		}
		
		String password = mPasswordView.getText().toString();
		String repeatPassword = mRepeatPasswordView.getText().toString();

		// Check for a valid password.
		if (password.isEmpty()) {
			mPasswordView.setError(getString(R.string.msg_error_empty_password));
			mPasswordView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else if (repeatPassword.isEmpty()) {
			mRepeatPasswordView.setError(getString(R.string.msg_error_empty_repassword));
			mRepeatPasswordView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else if (password.compareTo(repeatPassword)!=0){
			mRepeatPasswordView.setError(getString(R.string.msg_error_not_match_password));
			mRepeatPasswordView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else if (password.length() < 3) {
			mPasswordView
					.setError(getString(R.string.msg_error_least_n_letter_password));
			mPasswordView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else {
			user.setPassword(mPasswordView.getText().toString());
		}

		// Store values at the time of the registration attempt.
		String phoneNo = mPhoneNoView.getText().toString();

		// Check for a valid phone number.
		if (phoneNo.isEmpty()) {
			mPhoneNoView.setError(getString(R.string.msg_error_empty_phoneno));
			mPhoneNoView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else if (phoneNo.length() < 9) {
			mPhoneNoView
					.setError(getString(R.string.msg_error_least_n_letter_phoneno));
			mPhoneNoView.requestFocus();
			App.getDialogManager().dismissDialog(
					DIALOG_ID_REGISTRATION_IN_PROGRESS);
			return;
		} else {
			user.setPhoneNo(phoneNo);
		}

		// Asynchronous: attemptRegister returns at once, and one of the two callbacks below later
		// dismisses the progress dialog.
		App.getUserService().getRestApi().createUser(user, new Callback<RetrofitRestApi.Result>() {

			@Override
			public void failure(RetrofitError error) {
				App.getDialogManager().dismissDialog(
						DIALOG_ID_REGISTRATION_IN_PROGRESS);

				Log.e("mastest", "RetrofitError in createUser: " + error);

				// Uses App's current activity context rather than mThisActivity, with no click
				// listener.
				DialogBuilder.showInfoDialog("registrationError",
						App.getFromStrings(R.string.registration_internet_error_dlg_title),
						App.getFromStrings(R.string.registration_internet_error_dlg_msg),
						App.getCurrentActivityContext(),  null);
			}

			@Override
			public void success(RetrofitRestApi.Result result, Response arg1) {

				App.getDialogManager().dismissDialog(
						DIALOG_ID_REGISTRATION_IN_PROGRESS);

				Log.d("mastest", "registering user");
				// A reply can arrive without error but still carry a rejection from the server,
				// and isSuccess tells these apart.
				if (result.isSuccess()) {

					DialogBuilder.showInfoDialog(
							DIALOG_ID_REGISTRATION_SUCCESS, 
							getString(R.string.registration_success_title),
							getString(R.string.registration_success),
							mThisActivity,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d("mastest", "user successfully registered");
							
							App.getDialogManager().dismissDialog(
	  								DIALOG_ID_REGISTRATION_SUCCESS);

							Intent intent = new Intent(
									getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);
							finish();
						}
					});				
				} else {
					// Maps the server's field names "name", "phoneNo" and "password" to their
					// inputs. Any other value falls through to the generic toast.
					EditText errorField = null;
					Log.d("mastest", "errorField="	+ result.getErrorField());
					if (result.getErrorField().equals("name")) {
						errorField = mUsernameView;
					} else if (result.getErrorField().equals("phoneNo")) {
						errorField = mPhoneNoView;
					} else if (result.getErrorField().equals("password")) {
						errorField = mPasswordView;
					}

					if (errorField != null) {
						errorField.setError(result.getMessage());
						errorField.requestFocus();
					} else {
						Toast.makeText(
								mThisActivity,
								App.getFromStrings(R.string.registration_failure),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}
