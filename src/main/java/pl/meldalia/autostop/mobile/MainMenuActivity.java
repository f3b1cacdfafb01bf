/*
 * Main menu screen shown after login. It shows the user's name, lets the user choose passenger or
 * driver, and opens the profile, help and info screens or logs out. With a remembered role it
 * skips the menu and opens the map at once. Each start method saves the checkbox state, sets the
 * role on the app user, commits the user and then opens MapActivity. onResume registers this
 * activity with App and onPause clears that again, so the registration only lasts while the menu
 * is in the foreground.
 */
package pl.meldalia.autostop.mobile;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.help.HelpActivity;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.DebugInfo;

public class MainMenuActivity extends BaseHeyAutoFragmentActivity {

	/**
	 * Refilled on every onResume, so a name changed on another screen shows when the user comes
	 * back.
	 */
	TextView mTvUserName = null;
	/**
	 * Read by both start methods, which save its checked state as the remember-role preference.
	 */
	CheckBox mCbRememberRole = null;
	Button mBtShowUeInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_menu);
		
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.layout_main_menu);
		mLayout.setBackgroundResource(R.color.lighter_grey);
		
		TextView lt = (TextView)findViewById(R.id.logo_text_view);
		lt.setText(Html.fromHtml("MOBILNY<br/>AUTOSTOP"));
		
		mTvUserName = (TextView)findViewById(R.id.tvUserName);
		mCbRememberRole = (CheckBox)findViewById(R.id.cbRememberRole);
		mCbRememberRole.setChecked(App.getUserPrefs().isRoleRemembered());
		
		// With a remembered role, the menu is skipped and the map opens right away. Any role other
		// than 1 or 2 stays on the menu. mCbRememberRole must be assigned and show the stored
		// choice first, because both start methods store what it shows.
		if(App.getUserPrefs().isRoleRemembered()){
			int role = App.getUserService().getAppUserRole();
			switch(role){
			case User.ROLE_PASSENGER:
				// getCurrentFocus() only fills the View parameter, because startPassengerView and
				// startDriverView never read it.
				startPassengerView(getCurrentFocus());
				break;
			case User.ROLE_DRIVER:
				startDriverView(getCurrentFocus());
				break;
			}
		}
		
		mBtShowUeInfo =(Button) findViewById(R.id.show_ue_info_btn); 
		// Opens the same screen as showUeInfo, with no transition animation.
		mBtShowUeInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(MainMenuActivity.this, UeInfoActivity.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		startActivity(intent);
			}
		});
		
		if(Settings.isShowDebugInfo()){
			new DebugInfo(this, 1, true);
		}
		
        Log.d("AUTOSTOP::MainMenuActivity::onCreate:", "created");
	}

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent() calls see the newest intent and not the
		// one that first created the activity.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mTvUserName.setText(App.getUserService().getAppUser().getName());
		
		// Any result other than SUCCESS shows a toast and the library's error dialog, and the
		// screen stays usable. Request code 0 is the code passed to getErrorDialog.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(status != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Google Services Not Available", Toast.LENGTH_LONG).show();
			int requestCode = 0;
			Dialog errdlg = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			errdlg.show();
		}
		
		// Registers this activity under its local class name, and onPause clears it with nulls.
		App.setCurrentActivityContext(this, getLocalClassName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		App.setCurrentActivityContext(null, null);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	public void showUeInfo(View view){
		Intent intent = new Intent(this, UeInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);		
	}
	
	/**
	 * There are three cases. An open active session is closed, its token is cleared and the login
	 * method is set to "login_method_none". An active session that is already closed is left as it
	 * is. With no active session, a new one tied to this activity is made active and closed at
	 * once, so later getActiveSession calls return a closed session instead of null.
	 */
	private void signOutFromFacebook() {
		Session session = Session.getActiveSession();
		if(session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();                             
				App.getUserPrefs().setLoginMethod("login_method_none");
			}
		} else {
			session = new Session(this);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();            
		}
	}
	
	private void signOutFromGooglePlus() {
		// Google+ sign-out is skipped when App holds no Google helper.
		if(App.getGoogleUtils() != null) {
			App.getGoogleUtils().signOutFromGplus();
		}
	}
	
	/**
	 * Signs out of both providers, then turns off remember-credentials. The menu is not finished,
	 * so it stays on the back stack under LoginActivity.
	 */
	public void logout(View view) {
		signOutFromFacebook();
		signOutFromGooglePlus();
		
		App.getUserPrefs().setRememberCredentialsAfterLogin(false);
		
		Intent intent = new Intent(this,LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);		
	}
	
	public void showHelp(View view){
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
	
	public void showUserProfile(View v){
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The null check covers calls made before onCreate has looked up the checkbox. The role is
	 * committed before the map starts, so MapActivity sees the passenger role.
	 */
	public void startPassengerView(View v){
		if(mCbRememberRole != null){
			App.getUserPrefs().setRememberRole(mCbRememberRole.isChecked());
		}
		
		App.getUserService().getAppUser().setRole(User.ROLE_PASSENGER);
		App.getUserService().commitAppUser();
		
		Intent intent = new Intent(this, MapActivity.class);
		startActivity(intent);		
	}
	
	/**
	 * Same steps as startPassengerView, but the stored role is ROLE_DRIVER.
	 */
	public void startDriverView(View v){
		if(mCbRememberRole != null){
			App.getUserPrefs().setRememberRole(mCbRememberRole.isChecked());
		}
		
        App.getUserService().getAppUser().setRole(User.ROLE_DRIVER);
        App.getUserService().commitAppUser();
        
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Sends every title to the action bar. Calling toString() means title must not be null.
		final ActionBar actionBar = getActionBar();			
		actionBar.setTitle(title.toString());
	}
	
}
