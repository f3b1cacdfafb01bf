package pl.meldalia.autostop.mobile.resurrection;

import android.content.DialogInterface;
import android.os.Bundle;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.restapi.UserRestApi;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.SelectDialogButtons;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.users.UserPreferences;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Empty activity for 2 purposes:
 * 1) bringing the map to front after Application resurrect
 * 2) show confirmation dialog box before displaying content
 */
public class ResurrectedActivity extends BaseHeyAutoFragmentActivity implements
		DialogInterface.OnClickListener {

	public static final String ID = ResurrectedActivity.class.getSimpleName();
	
	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();

	private User mAppUser;
	private UserRestApi mRestApi;

	private static final String RESURRECT_DIALOG = "RESURRECT_DIALOG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("ResurrectedActivity::onCreate");
		App.setCurrentActivityContext(this, ID);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.d("ResurrectedActivity::onResume");
		// Set in both onCreate and onResume and unset in onPause, so this activity is registered
		// as current only while it is resumed.
		App.setCurrentActivityContext(this, ID);
		initData();
		// onResume runs on every return to the foreground. The stored user is therefore re-read
		// and, while a user is stored, the dialog shown again each time, not only after creation.
		if (mAppUser != null) {
			showResurrectDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.d("onPause");
		App.unsetCurrentActivityContext(this, ID);
	}

	private void initData() {
		L.d("ResurrectedActivity::initData");
		mAppUser = new UserPreferences(getApplicationContext()).getStoredAppUser();
		if (mAppUser != null) {
			mRestApi = new UserRestApi();
		} else {
			// TODO refactor -> show dialog with info and close application
			L.e("ERROR: appUser == null, closing application...");
			// Without a stored user there is nothing to bring back, so the application is exited.
			closeApplication();
		}

	}

	private void showResurrectDialog() {
		L.d("ResurrectedActivity::showResurrectDialog");
		String title = getString(R.string.resurrected_app_dialog_title);
		String msg = getString(R.string.resurrected_app_dialog_msg);

		SelectDialogButtons selectDialogButtons = prepareDialogButtons();
		DialogBuilder.showSelectionDialog(RESURRECT_DIALOG, title, msg, this, selectDialogButtons);
	}

	private SelectDialogButtons prepareDialogButtons() {
		SelectDialogButtons result = new SelectDialogButtons();
		result.setmNegativeButtonClickListener(this);
		result.setmPositiveButtonClickListener(this);
		result.setmPositiveButtonText(getString(R.string.resurrected_app_dialog_positive_button_text));
		result.setmNegativeButtonText(getString(R.string.resurrected_app_dialog_negative_button_text));
		return result;
	}

	/**
	 * Positive button brings the map to front, any other button closes the application.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than positive closes the application, including neutral.
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			App.bringMapToFront();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		default:
			closeApplication();
			dialog.dismiss();
		}
	}

	/**
	 * exitOrLogout runs first. finishAffinity then finishes this activity and every activity below
	 * it in the task that shares its affinity.
	 */
	private void closeApplication() {
		App.exitOrLogout(false);
		finishAffinity();
	}

}
