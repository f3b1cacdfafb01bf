/*
 * Signs the app user in, either from the username and password form (as driver, passenger or
 * anonymous passenger) or through Facebook or Google+ sign-in. Form logins reset and fill the app
 * user and db user held by the user service, then call the REST login with a LoginUserCallback
 * that this class extends only to show errors. Social logins build a User from the provider
 * profile and send it to loginSocialUser. They then store the returned id and token and fetch the
 * full user, which opens either the main menu or the profile screen. mLoginBy carries the provider
 * from its callback to afterLoginSuccess, which resets it to OTHER.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.common.SignInButton;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.enumeration.LoginAccountType;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.restapi.LoginUserCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.users.UserPreferences;
import pl.meldalia.autostop.mobile.utils.DebugInfo;
import pl.meldalia.autostop.mobile.utils.GoogleUtils;
import pl.meldalia.autostop.mobile.utils.L;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * A login screen that offers login via email/password.
 * 
 */
public class LoginActivity extends Activity implements GoogleUtils.GPlusLoginStatus {

	/**
	 * Boolean intent extra; when true, onCreate skips the login form and opens MapActivity at
	 * once.
	 */
	public static final String KEY_SWITCH_ROLE = "KEY_SWITCH_ROLE";

	public static final String ID = LoginActivity.class.getSimpleName();
	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();

	// UI reference to libraries
	private UiLifecycleHelper mUiLifecycleHelper;
	/**
	 * Created once by initGooglePlusLogin and also registered with App; it stays null on the
	 * auto-login and switch-role paths, where that method is never called.
	 */
	private GoogleUtils mGoogleUtils;

	// UI reference to login form
	private EditText mUsernameView;
	private EditText mPasswordView;

	private LoginButton mBtnFaceBookLogin;

	// UI reference to status
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	private CheckBox mRememberMeAfterLogin;

	// user's temporary data
	private LoginAccountType mLoginBy = LoginAccountType.OTHER;

	/**
	 * Set only when the login form is built; the REST callbacks use it to check isFinishing before
	 * dismissing the progress dialog.
	 */
	private LoginActivity mThisActivity;


	/**
	 * Prefills the form from the app user. A real named user gets both name and password, and a
	 * null name gets the last used login name from the preferences. An anonymous user name such as
	 * one made by an earlier anonymous login leaves both fields untouched.
	 */
	private void initLoginDataFromAppUser() {
		final User appUser = App.getUserService().getAppUser();

		if ((appUser.getName() != null)
				&& (!App.getUserService()
						.isUserNameOfAnonymousUser(appUser.getName()))) {
			mUsernameView.setText(appUser.getName());
			mPasswordView.setText(appUser.getPassword());
		} else if (appUser.getName() == null) {
			mUsernameView.setText(App.getUserPrefs().getLastUsedLoginName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setCurrentActivityContext(this, ID);
		// Reports a conversion on every creation, before the switch-role check, so it also runs
		// when the screen is skipped.
		AdWordsConversionReporter.reportWithConversionId(
				this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL",
				"0.00", false);
		App.markStartOfAppCleanStart();
		// With the switch-role extra no layout is set and no view field is assigned, so nothing
		// below may touch the views on that path.
		if (getIntent().getBooleanExtra(KEY_SWITCH_ROLE, false)) {
			goStraightForwardToMap();
		} else {
			// we are at the beginning
			setContentView(R.layout.activity_login);

			mThisActivity = this;

			// Set up the login form.
			mUsernameView = (EditText) findViewById(R.id.username);
			mPasswordView = (EditText) findViewById(R.id.password);
			initLoginDataFromAppUser();

			// The checkbox mirrors the stored preference both ways: its initial state is read from
			// it, and each toggle writes it back at once.
			mRememberMeAfterLogin = (CheckBox) findViewById(R.id.cbRememberLoggedUser);
			mRememberMeAfterLogin.setChecked(App.getUserPrefs()
					.areCredentialsRememberedAfterLogin());
			mRememberMeAfterLogin
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							App.getUserPrefs().setRememberCredentialsAfterLogin(
									isChecked);
						}
					});

			mLoginFormView = findViewById(R.id.login_form);
			mLoginStatusView = findViewById(R.id.login_status);
			mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

			// sub role 2 = driver, 1 = passenger
			findViewById(R.id.sign_in_with_driver_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							loginFromForm(2, false, false);
						}
					});

			// A long press calls the same login with forceLogin true, which lets a conflict
			// overwrite the server's or the device's data; the same pairing holds for every button
			// below.
			findViewById(R.id.sign_in_with_driver_button).setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							loginFromForm(2, true, false);
							return true;
						}
					});

			findViewById(R.id.sign_in_with_passenger_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							loginFromForm(1, false, false);
						}
					});

			findViewById(R.id.sign_in_with_passenger_button).setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							loginFromForm(1, true, false);
							return true;
						}
					});

			// The anonymous button always logs in with sub role 1, and its long press adds
			// forceLogin.
			findViewById(R.id.sign_in_with_anonymous_passenger_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							loginFromForm(1, false, true);
						}
					});

			findViewById(R.id.sign_in_with_anonymous_passenger_button)
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							loginFromForm(1, true, true);
							return true;
						}
					});

			// auto login of user if condition is satisfied
			if (App.getUserPrefs().areCredentialsRememberedAfterLogin()
					&& App.getUserService().hasAppUserLoginData()) {
				// Auto-login reuses the stored sub role. Facebook and Google+ are then never set
				// up, so mUiLifecycleHelper and mGoogleUtils stay null, which is why the lifecycle
				// methods below guard on null.
				final User appUser = App.getUserService().getAppUser();

				loginFromForm(appUser.getSubRole(), false, false);
			} else {

				if (Settings.isShowDebugInfo()) {
					new DebugInfo(this, 1, true);
				}

				// Init Facebook Login Callbacks
				initFaceBookLogin(savedInstanceState);

				// Init Google Plus Login Callbacks
				initGooglePlusLogin();
				// Set click listener to google plus login button
				final SignInButton mBtnGpSignIn = (SignInButton) findViewById(R.id.google_login_button);
				// The null check lets a layout without the Google+ button still work.
				if (mBtnGpSignIn != null) {
					mBtnGpSignIn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Log.d(LOG_TAG, "G+ login onclick");
							if (mGoogleUtils != null) {
								// Connects the Google client before starting sign-in; success
								// comes back through onSuccessGPlusLogin.
								mGoogleUtils.connect();
								mGoogleUtils.signInWithGplus();
							}
						}
					});
				}

				checkIntent(getIntent());
			}
		}
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// This factory hook runs for each view the inflater creates, so the activity is registered
		// with App repeatedly during setContentView.
		App.setLoginActivity(this);
		return super.onCreateView(parent, name, context, attrs);
	}

	private void goStraightForwardToMap() {
		final Intent intent = new Intent(LoginActivity.this,
				MapActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so Back from the map does not
		// return here.
		finish();
	}

	private void checkIntent(Intent intent) {
		if (Settings.isShowDebugInfo()
				&& intent.getBooleanExtra("KEY_RESTART_AFTER_CRASH", false)) {
			Toast.makeText(this, R.string.crash_msg, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivityContext(this, ID);
		// The Facebook helper exists only after initFaceBookLogin, so each lifecycle forward is
		// skipped when it was never created.
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onResume();
		}
		User appUser = App.getUserService().getAppUser();
		L.d(appUser.toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.unsetCurrentActivityContext(this, ID);
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onDestroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
			// The Google result is forwarded only inside this block, so it is passed on only when
			// the Facebook helper was created.
			mGoogleUtils.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Finishing before the default handling closes this screen even when the default would
		// otherwise only navigate.
		finish();
		super.onBackPressed();
	}

	public void onSignUpBtnClick(View v) {
		Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * Gets data from login form and tries to log the user in.
	 * 
	 * @param subRole
	 *            role type choosed after login button click
	 * @param forceLogin
	 *            in case of conflict this flag is used to overwrite sever's
	 *            data or device data
	 * @param isAnonymousLogin
	 *            if true user logs as anonymous user
	 */
	public void loginFromForm(int subRole, boolean forceLogin, boolean isAnonymousLogin) {
		// in release login is always forced
		if (Settings.isRelease()) {
			forceLogin = true;
		}

		User appUser = App.getUserService().getAppUser();
		User dbUser = App.getUserService().getDbUser();

		if (isAnonymousLogin) {
			hideKeyboard();
			Log.d(LOG_TAG, "loginFromForm::anonymousLogin -> clearing appUser and dbUser data");
			// The anonymous path wipes both users first, then re-reads the app user because
			// clearing may replace the instance.
			App.getUserService().clearAppUserAndDbUserData();
			appUser = App.getUserService().getAppUser();

			// filling anonymous user's credentials
			appUser.setName("anonymous" + App.getUserService()
					.getAnonymousUserDateFormat().format(new Date()));
			appUser.setPassword(appUser.getName());
			appUser.setRole(User.ROLE_PASSENGER);

		} else {
			Log.d(LOG_TAG, "tomtest::loginFromForm:: not anonymousLogin");
			// in this block the user logs from login form (not auto login nor anonymous)

			if (!checkForFormErrors()) {
				return;
			}

			hideKeyboard();

			// removing locations from DB User and App User
			appUser.setLocation(null, null);
			dbUser.setLocation(null, null);
			appUser.setDestLocation(null);
			dbUser.setDestLocation(null);
			appUser.setDestAddress(null);
			dbUser.setDestAddress(null);
			// user's status before login DOES MATTER!

			App.getUserService().setAppAndDbUserOfflineButDontCommit();

			final String formName = mUsernameView.getText().toString();
			final String formPassword = mPasswordView.getText().toString();

			// clearing appUser and dbUser data
			if (!StringUtils.isEmpty(formName)
					&& ((dbUser.getName() != null) && !dbUser.getName().equals(formName))) {
				Log.d(LOG_TAG, "loginFromForm::clearing appUser and dbUser data");
				App.getUserService().clearAppUserAndDbUserData();
				appUser = App.getUserService().getAppUser();
			}

			// Any sub role other than 1 maps to 2; for example subRole 0 becomes 2 (driver) and
			// subRole 1 stays 1 (passenger).
			final int internalRoleVal = (subRole == 1) ? 1 : 2;

			// A role change clears both the last server update time and the preference timestamp,
			// so the next fetch returns the full list for the new role. A null previous role keeps
			// them.
			if ((appUser.getRole() != null) && !appUser.getRole().equals(internalRoleVal)) {
				// role in app user is not the same as role in login
				// form => we have to get full list again
				App.getUserService().clearLastServerUpdateTime();
				App.getUserPrefs().clearLut();
			}

			// setting role (passenger / driver)
			appUser.setRole(internalRoleVal);

			if (App.getUserPrefs().areCredentialsRememberedAfterLogin()) {
				App.getUserPrefs().setRememberRole(true);
			}

			// setting name
			appUser.setName(formName);

			// setting password
			appUser.setPassword(null);
			appUser.setPassword(formPassword);
		}

		// The token is cleared on every path so the login call is made without a previous session
		// token.
		appUser.setToken(null);

		L.w("appUser's role = " + appUser.getRoleName()
				+ ", dbUser's role = "
				+ dbUser.getRoleName());

		// Success is handled entirely inside LoginUserCallback; this override only adds error
		// display after the superclass has run.
		App.getUserService().getRestApi().loginAppUser(
				forceLogin,
				new LoginUserCallback(this, forceLogin) {
					@Override
					protected void onFinishWithError() {
						super.onFinishWithError();
						Log.d(LoginActivity.LOG_TAG,
								getIdAndTag() + " loginFromForm::onFinishWithError");
						if (!mThisActivity.isFinishing()) {
							App.getDialogManager().dismissDialog("dlgLoggingInProgress");
						}

						// A non-null result means the server answered. Each error type picks a
						// message and the field that shows it: credential problems go to the
						// password field, and every other type goes to the username field.
						if (getResult() != null) {
							String addInfo = "";
							String guiErrorMsg = "";
							EditText errorView = null;

							switch (getErrorType()) {
								case ERROR_TYPE_INTERNET_CONNECTION:
									guiErrorMsg = LoginActivity.this.getString(R.string.problem_with_internet);
									addInfo = "internet connection error";
									errorView = mUsernameView;
									break;
								case ERROR_TYPE_LOGIN_INCOMPLETE_CREDENTIALS:
									guiErrorMsg = LoginActivity.this.getString(R.string.error_incomplete_credentials);
									addInfo = "incomplete credentials";
									errorView = mPasswordView;
									break;

								case ERROR_TYPE_LOGIN_WRONG_CREDENTIALS:
									guiErrorMsg = LoginActivity.this.getString(R.string.error_incorrect_username_or_password);
									addInfo = "wrong credentials";
									errorView = mPasswordView;
									break;
								case ERROR_TYPE_LOGIN_USER_ALREADY_LOGGED_IN:
									guiErrorMsg = LoginActivity.this.getString(R.string.error_user_is_already_logged_in);
									addInfo = "user already logged in";
									errorView = mUsernameView;
									break;
								default:
									guiErrorMsg = LoginActivity.this.getString(R.string.error_unknown_login_error);
									addInfo = "unknown login error";
									errorView = mUsernameView;
									break;
							}

							Log.w(LoginActivity.LOG_TAG, "onFinishWithError, user login failed!! "
									+ mResult.getMessage() + ", " + addInfo);
							if (errorView != null) {
								errorView.setError(guiErrorMsg);
								errorView.requestFocus();
							}
						} else {
							// No result means the request itself failed. A network error shows a
							// toast, and any other failure marks the username field when it
							// exists.
							Log.e(LoginActivity.LOG_TAG, "onFinishWithError, " + getErrorMsg());
							if (isNetworkError()) {
								Toast.makeText(LoginActivity.this,
										LoginActivity.this.getString(R.string.problem_with_internet), Toast.LENGTH_LONG).show();
							} else if (mUsernameView != null) {
								mUsernameView
										.setError(LoginActivity.this.getString(R.string.error_unknown_login_error));
								mUsernameView.requestFocus();
							}
						}
					}
				});
	}

	/**
	 * The password is checked first, so with both fields empty only the password error is shown
	 * and focused. Returns false when either field is empty.
	 */
	public boolean checkForFormErrors() {
		boolean authorized = true;

		// Check that password and user name are filled in.
		if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
			authorized = false;
		} else if (TextUtils.isEmpty(mUsernameView.getText().toString())) {
			mUsernameView.setError(getString(R.string.error_field_required));
			mUsernameView.requestFocus();
			authorized = false;
		}

		return authorized;
	}

	private void initFaceBookLogin(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "loginFacebook");
		// create UiLifecycleHelper
		mUiLifecycleHelper = new UiLifecycleHelper(this, mStatusCallback);
		// The helper must get onCreate with the saved state so an open Facebook session is
		// restored; its other lifecycle calls are forwarded from this activity.
		mUiLifecycleHelper.onCreate(savedInstanceState);

		// assign button
		mBtnFaceBookLogin = (LoginButton) findViewById(R.id.fb_login_button);
		// Email is among the requested read permissions, so the status callback can read it from
		// the profile when granted.
		mBtnFaceBookLogin.setReadPermissions(Arrays.asList("user_likes", "user_status", "email"));
		mBtnFaceBookLogin.setSessionStatusCallback(mStatusCallback);
		mBtnFaceBookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
			}
		});
	}

	/**
	 * Runs on every Facebook session state change, but only an opened session triggers the profile
	 * request; closing or failed states are ignored.
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			Log.d(LOG_TAG, "facebook status call back::1");
			if (session.isOpened()) {
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						Log.d(LOG_TAG, "facebook status call back::2");
						if (user == null) {
							Log.e(LOG_TAG, "mStatusCallback::onCompleted, no user data");
							return;
						}
						// Email and gender are read from the raw profile map because either may be
						// missing, and they become null instead of throwing.
						final Object emailValue = user.asMap().get("email");
						final Object genderValue = user.asMap().get("gender");
						final String email = (emailValue != null) ? emailValue.toString() : null;
						final String gender = (genderValue != null) ? genderValue.toString() : null;
						Log.d(LOG_TAG, "mStatusCallback::onCompleted");

						Log.d(LOG_TAG, "mStatusCallback::FB_id: " + user.getId());
						Log.d(LOG_TAG, "mStatusCallback::FB_name: " + user.getName());
						Log.d(LOG_TAG, "mStatusCallback::FB_email: " + email);
						Log.d(LOG_TAG, "mStatusCallback::FB_Gender: " + gender);
						Log.d(LOG_TAG, "mStatusCallback::FB_DevicePhone: " + getPhoneNumber());

						// The provider is recorded before the async login so afterLoginSuccess can
						// store the login method.
						loginBy(LoginAccountType.FACEBOOK);
						attemptLoginSocial(
								LoginAccountType.FACEBOOK, user.getId(), user.getName(),
								email, getPhoneNumber(), gender,
								"");

					}
				});
			}
		}
	};

	private void initGooglePlusLogin() {
		// Guarded so a repeated call reuses the existing client and does not register a second
		// status listener.
		if (mGoogleUtils == null) {
			mGoogleUtils = new GoogleUtils(this);
			App.setGoogleUtils(mGoogleUtils);
			mGoogleUtils.setLoginStatus(this);
		}
	}

	@Override
	public void onSuccessGPlusLogin(Bundle profile) {
		final String id = profile.getString("gp_id");
		final String name = profile.getString("gp_name");
		final String email = profile
				.getString("gp_email");
		final String birth = profile
				.getString("gp_birth");
		// Gender arrives as an int and is passed on as its decimal string, so createUser maps it
		// through its numeric branches.
		final int gender = profile
				.getInt("gp_gender");
		final String photoUrl = profile
				.getString("gp_photo");
		final String pfile = profile
				.getString("gp_profile");

		Log.d(LOG_TAG, "Google plus login success!");
		Log.d(LOG_TAG, "G+ID: " + id);
		Log.d(LOG_TAG, "G+Name: " + name);
		Log.d(LOG_TAG, "G+Email: " + email);
		Log.d(LOG_TAG, "G+Birth: " + birth);
		Log.d(LOG_TAG, "G+Gender: " + gender);
		Log.d(LOG_TAG, "G+AvatarUrl: " + photoUrl);
		Log.d(LOG_TAG, "G+profile: " + pfile);

		loginBy(LoginAccountType.GOOGLEPLUS);
		attemptLoginSocial(
				LoginAccountType.GOOGLEPLUS, id, name, email, getPhoneNumber(),
				String.valueOf(gender), birth);

	}

	private void attemptLoginSocial(final LoginAccountType type, String id, String fullName,
			String email, String phoneNo, String gender,
			String birth) {
		final User user = createUser(type, id, fullName, email, phoneNo, gender, birth);

		final User appUser = App.getUserService().getAppUser();

		// The app user is updated from the provider data before the server call, so the local user
		// holds the profile even if the login fails.
		appUser.updateFromUser(user);

		App.getUserService().getRestApi().loginSocialUser(
				user,
				new Callback<RetrofitRestApi.Result>() {

					@Override
					public void failure(RetrofitError error) {
						if (!mThisActivity.isFinishing()) {
							App.getDialogManager().dismissDialog("dlgLoggingInProgress");
						}

						Log.e(LOG_TAG, "attemptLoginSocial::API:loginSocialUser::"
								+ error);
						Toast.makeText(LoginActivity.this,
								LoginActivity.this.getString(R.string.error_unknown_login_error),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void success(RetrofitRestApi.Result result, retrofit.client.Response response) {
						final UserPreferences prefs = App.getUserPrefs();
						Log.d(LOG_TAG, "loginSocialUser success");
						// A response with success false is treated like a transport failure: the
						// dialog is dismissed and an unknown-error toast is shown.
						if (result.isSuccess()) {
							// The server's id and token are stored before afterLoginSuccess, which
							// fetches the user by that id.
							App.getUserService().getAppUser().setId(result.getId());
							App.getUserService().getAppUser().setToken(result.getToken());

							afterLoginSuccess(prefs);
							Log.d(LOG_TAG, "attemptLoginSocial::isSuccess");
							Log.d(LOG_TAG, "attemptLoginSocial::result:"
									+ result.getMessage());

						} else {
							Log.e(LOG_TAG, "result:" + result.getMessage());
							if (!mThisActivity.isFinishing()) {
								App.getDialogManager().dismissDialog("dlgLoggingInProgress");
							}
							Toast.makeText(LoginActivity.this,
									LoginActivity.this.getString(R.string.error_unknown_login_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	private String getPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// The number may be null or empty on many devices; createUser then leaves the phone unset.
		String mPhoneNumber = tMgr.getLine1Number();
		return mPhoneNumber;
	}

	private LoginAccountType loginBy(LoginAccountType type) {
		mLoginBy = type;
		return mLoginBy;
	}

	private void afterLoginSuccess(UserPreferences prefs) {
		// Stores the login method for social providers only, and OTHER stores nothing. The field
		// is then reset to OTHER so a later form login does not inherit the provider.
		switch (mLoginBy) {
			case OTHER:
				break;
			case GOOGLEPLUS:
				prefs.setLoginMethod("login_method_via_google");
				break;
			case FACEBOOK:
				prefs.setLoginMethod("login_method_via_facebook");
				break;
			case HEYAUTO:
				prefs.setLoginMethod("login_method_via_heyauto");
				break;
			default:
				break;
		}
		loginBy(LoginAccountType.OTHER);

		final User appUser = App.getUserService().getAppUser();

		App.getUserService().getRestApi().getUserWithId(
				appUser.getId(),
				new Callback<User>() {
					@Override
					public void failure(RetrofitError error) {
						if (!mThisActivity.isFinishing()) {
							App.getDialogManager().dismissDialog("dlgLoggingInProgress");
						}
						Log.e(LOG_TAG, "getUserInfoApterLoginSuccess::Failure::Message"
								+ error.getMessage());
						Log.e(LOG_TAG, "getUserInfoApterLoginSuccess::Failure::Message"
								+ error.getUrl());
						Toast.makeText(LoginActivity.this,
								LoginActivity.this.getString(R.string.error_unknown_login_error),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void success(User user, retrofit.client.Response response) {
						if (user != null) {
							App.getUserService().getAppUser().updateFromUser(user);

							if (!mThisActivity.isFinishing()) {
								App.getDialogManager().dismissDialog("dlgLoggingInProgress");
							}

							// A profile counts as full only when phone, full name, birth year and
							// gender are all set; any one missing sends the user to the profile
							// screen instead of the main menu.
							boolean hasFullProfile = true;

							if (TextUtils.isEmpty(user.getPhoneNo())) {
								hasFullProfile = false;
							} else if (TextUtils.isEmpty(user.getFullName())) {
								hasFullProfile = false;
							} else if (user.getBirthYear() == null) {
								hasFullProfile = false;
							} else if (user.getGender() == null) {
								hasFullProfile = false;
							}

							final Intent intent;

							if (hasFullProfile) {
								intent = new Intent(getApplicationContext(),
										MainMenuActivity.class);
							} else {
								intent = new Intent(getApplicationContext(),
										UserProfileActivity.class);
							}
							// The lock flag is sent to either target, and finish removes the login
							// screen after navigation.
							intent.putExtra(UserProfileActivity.RQ_LOCK_USER, true);
							startActivity(intent);
							finish();
						}
					}
				});

	}

	private User createUser(LoginAccountType type, String id, String fullName,
			String email, String phoneNo, String gender,
			String birth) {
		User user = new User();
		// The provider id doubles as the password, and the email doubles as the login name.
		if (!TextUtils.isEmpty(id)) {
			user.setPassword(id);
			if (type == LoginAccountType.FACEBOOK) {
				user.setFacebookId(id);
			} else if (type == LoginAccountType.GOOGLEPLUS) {
				user.setGoogleId(id);
			}
		}

		if (!TextUtils.isEmpty(email)) {
			user.setName(email);
			user.setEmail(email);
		}

		if (!TextUtils.isEmpty(fullName)) {
			user.setFullName(fullName);
		}

		// Numbers of eight characters or fewer are dropped; for example a nine-character number is
		// kept and an eight-character one is not.
		if (!TextUtils.isEmpty(phoneNo)
				&& phoneNo.length() > 8) {
			user.setPhoneNo(phoneNo);
		}

		// gender: 1 = male, 2 = female
		if (!TextUtils.isEmpty(gender)) {
			int genderInt = -1;
			try {
				genderInt = Integer.parseInt(gender);
			} catch (NumberFormatException e) {
			}
			if (gender.equals("male")) {
				user.setGender(1);
			} else if (gender.equals("female")) {
				user.setGender(2);
			} else if (genderInt == 0) {
				user.setGender(1);
			} else if (genderInt == 1) {
				user.setGender(2);
			} else {
				user.setGender(1);
			}
		}

		// Birth must be a decimal year string; Facebook passes an empty string, so no birth year
		// is set.
		if (!TextUtils.isEmpty(birth)) {
			user.setBirthYear(Integer.valueOf(birth));
		}
		return user;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The username field's window token identifies the window, so this works whichever field
		// has focus.
		imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
	}

}
