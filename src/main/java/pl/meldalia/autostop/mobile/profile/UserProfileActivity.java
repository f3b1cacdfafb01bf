/*
 * Runs the user-profile screen. onCreate puts a UserProfileViewPager fragment into the content
 * frame, and onResume reads intent extras to lock the back button and optionally open the
 * fill-data dialog. A photo comes back through onActivityResult: a successful camera result starts
 * CropperImageActivity, and the crop result decodes that type's local image file into a static
 * bitmap and then deletes the file. The static bitmaps are shared with other classes through
 * static getters and setters and are cleared on every pause. Each local image path joins external
 * storage, a per-type folder and the app user's id.
 */
package pl.meldalia.autostop.mobile.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.dd.processbutton.iml.SubmitProcessButton;

import java.io.File;
import java.io.IOException;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.utils.BitmapUtils;
import pl.meldalia.autostop.mobile.utils.CameraUtils;
import pl.meldalia.autostop.mobile.utils.FileUtils;

/**
 * Activity holding the profile pager, the photo-capture flow and the back-button lock.
 */
public class UserProfileActivity extends BaseHeyAutoFragmentActivity {

	public static final String ID = UserProfileActivity.class.getSimpleName();
	private static final String LOG_TAG = ID + App.getAppInstanceLogTag();

	private static final String KEY_SHOW_FILL_DIALOG = "KEY_SHOW_FILL_DIALOG";
	public static final int PERSON_VIEWPOS = 0;
	public static final int VEHICLE_VIEWPOS = 1;
	public static final int PIC_CROP = 2;
	public static final int SMALL_DEVICE_SCREEN_HEIGHT = 800;
	public static final int SMALL_DEVICE_SCREEN_WIDTH = 480;
	
	/**
	 * Static, so other screens read them through the getters; onPause nulls them, so they hold a
	 * value only from a crop result until the next pause.
	 */
	private static Bitmap mPersonBitmap = null;
	private static Bitmap mVehicleBitmap = null;

	private UserProfileViewPager mUserProfileViewPager;

	/**
	 * While true, onPause cancels the resurrection alarm; any crop result or unmatched result
	 * clears it.
	 */
	private boolean mTakingPhotoInProgress = false;

	private ViewPager mViewPager;

	/**
	 * Set from the RQ_LOCK_USER extra in onResume and cleared only by unLockUser; while true, back
	 * press shows a dialog instead of closing.
	 */
	private boolean mLockUser = false;
	
	/**
	 * Intent extra key; because it includes LOG_TAG, its value depends on
	 * App.getAppInstanceLogTag().
	 */
	public static final String RQ_LOCK_USER = LOG_TAG +"_lock_user_for_update_frofile";	

	public enum ProfileImageType {
		PERSON, VEHICLE
	}

	/**
	 * Passing true makes onResume call proceedWithFillDataDialog on the pager.
	 */
	public static Intent getStartIntent(Context context,
			boolean showFillProfileDialog) {
		Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra(KEY_SHOW_FILL_DIALOG, showFillProfileDialog);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(LOG_TAG, "devtest::UserProfileActivity::onCreate");
		
		App.setCurrentActivityContext(this, ID);

		setContentView(R.layout.activity_profile_user_profile);

		FragmentManager fm = getSupportFragmentManager();
		mUserProfileViewPager = new UserProfileViewPager();
		fm.beginTransaction()
				.replace(R.id.content_frame, mUserProfileViewPager).commit();

		// Also applied again on each configuration change, in onConfigurationChanged.
		new CameraUtils().turnOffMirrorEffectWithFrontCamera(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs on every resume; onActivityResult removes the extra, so returning from the camera or
	 * cropper does not reopen the dialog.
	 */
	private void startWithDefineTab(Intent intent) {
		boolean showFillProfileDialog = intent.getBooleanExtra(
				KEY_SHOW_FILL_DIALOG, false);

		if (showFillProfileDialog) {
			mUserProfileViewPager.proceedWithFillDataDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		new CameraUtils().turnOffMirrorEffectWithFrontCamera(this);
	}

	@Override
	protected void onResume() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing or false extra leaves mLockUser as it is, so the lock only switches on
			// here and never off.
			boolean lockUser = intent.getBooleanExtra(RQ_LOCK_USER, false);
			if (lockUser) {
				mLockUser = true;
			}
		}
		
		super.onResume();
		App.setCurrentActivityContext(this, ID);
		startWithDefineTab(getIntent());
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.unsetCurrentActivityContext(this, ID);
		// Bitmaps are not kept past the pause.
		mPersonBitmap = null;
		mVehicleBitmap = null;

		// Only while a photo is being taken; otherwise the alarm is left alone.
		if (isTakingPhotoInProgress()) {
			App.getResurrectionService().cancelAlarm(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*** PROFILE IMAGE CAPTURE ***/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(LOG_TAG, "devtest::onActivityResult");

		// remove extra
		getIntent().removeExtra(KEY_SHOW_FILL_DIALOG);

		// 1337: person photo captured, 1335: vehicle photo captured
		if (requestCode == 1337
				&& resultCode == RESULT_OK) {
			// The cropper gets the image type and reports back with request code PIC_CROP, handled
			// in the next branch.
			performCrop(ProfileImageType.PERSON);
		} else if (requestCode == 1335
				&& resultCode == RESULT_OK) {
			performCrop(ProfileImageType.VEHICLE);
		} else if (requestCode == PIC_CROP && null != data) {

			Log.d(LOG_TAG, "devtest::requestCode=PIC_CROP && date != null");
			// get the returned data
			Bundle extras = data.getExtras();

			// Read back under the same key performCrop puts it; if it matches neither type,
			// filepathToRemove stays null and is still passed to FileUtils.removeFile.
			ProfileImageType profileImageType = (ProfileImageType) extras
					.getSerializable("KEY_TYPE_INFO");

			String filepathToRemove = null;

			if (profileImageType == ProfileImageType.PERSON) {
				// Switches the pager to the tab for this type: 0 for person, 1 for vehicle.
				getViewPager().setCurrentItem(PERSON_VIEWPOS);
				filepathToRemove = getLocalProfilePersonImageFilepath();

				mPersonBitmap = BitmapUtils
						.getBitmapFromFile(filepathToRemove);

				if (mPersonBitmap == null) {
					Log.e(LOG_TAG, "Error in decoding bitmap from file!!");
				}

			} else if (profileImageType == ProfileImageType.VEHICLE) {
				getViewPager().setCurrentItem(VEHICLE_VIEWPOS);
				filepathToRemove = getLocalProfileVehicleImageFilepath();

				mVehicleBitmap = BitmapUtils
						.getBitmapFromFile(filepathToRemove);
				
				if (mVehicleBitmap == null) {
					Log.e(LOG_TAG, "Error in decoding bitmap from file!!");
				}
			}
			
			// The decoded bitmap becomes the only copy, since the file it came from is deleted
			// here.
			FileUtils.removeFile(filepathToRemove);
			setTakingPhotoInProgress(false);

		} else {

			// clear local profile image
			FileUtils.removeFile(getLocalProfilePersonImageFilepath());
			// Any other outcome, such as a cancelled capture or a crop with no data, deletes both
			// local image files.
			FileUtils.removeFile(getLocalProfileVehicleImageFilepath());
			setTakingPhotoInProgress(false);
		}
	}

	/**
	 * Dims the button to half opacity as well as disabling it; setSaveBtnEnabled restores full
	 * opacity.
	 */
	public void setSaveBtnDisabled(SubmitProcessButton btnSave) {
		btnSave.setAlpha(0.5f);
		btnSave.setEnabled(false);
	}

	public void setSaveBtnEnabled(SubmitProcessButton btnSave) {
		btnSave.setAlpha(1.0f);
		btnSave.setEnabled(true);
	}

	/**
	 * Looked up lazily and cached once found; findViewById returns null while the pager view is
	 * absent, and the next call tries again.
	 */
	public ViewPager getViewPager() {
		if (mViewPager == null) {
			mViewPager = (ViewPager) findViewById(R.id.mPager);
		}
		return mViewPager;
	}

	/**
	 * Any exception from starting the cropper is caught and shown as a short toast instead of
	 * crashing.
	 */
	private void performCrop(ProfileImageType profileImageType) {
		// take care of exceptions
		try {
			// start the cropper activity for the given image type
			Intent cropIntent = new Intent(this,
					CropperImageActivity.class);
			// indicate image type
			cropIntent.putExtra("KEY_TYPE_INFO",
					profileImageType);
			// start the activity - we handle returning in onActivityResult
			startActivityForResult(cropIntent, PIC_CROP);
		}
		// respond to users whose devices do not support the crop action
		catch (Exception anfe) {
			// display an error message
			String errorMessage = "Whoops - your device doesn't support the crop action!";
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public void onBackPressed() {
		
		// While locked, leaving is blocked and the user is told to update the profile.
		if (mLockUser) {
			DialogBuilder.showAlertDialog(
					1,
					"idDlgProfileSavedSuccessfully",
					getString(R.string.dialog_title_missing_profile),
					getString(R.string.msg_info_need_update_profile), this);
			Log.d(LOG_TAG, "onBackPressed::Please_Update_Your_Profile");
		} else {
			super.onBackPressed();	
		}
		
	}

	public static Bitmap getPersonBitmap() {
		return mPersonBitmap;
	}
	
	public static void setPersonBitmap(Bitmap bitmap) {
		mPersonBitmap = bitmap;
	}
	
	public static Bitmap getVehicleBitmap() {
		return mVehicleBitmap;
	}
	
	public static void setVehicleBitmap(Bitmap bitmap) {
		mVehicleBitmap = bitmap;
	}

	public void unLockUser() {
		mLockUser = false;
	}

	/**
	 * Example: for user id 42 this gives the external storage path followed by
	 * /heyauto/images/profile/42.jpg; the vehicle path differs only in the car folder.
	 */
	public static String getLocalProfilePersonImageFilepath() {
		StringBuilder sb = new StringBuilder();
		sb.append(getLocalProfileImageDir(ProfileImageType.PERSON)).append("/")
				.append(getLocalProfileImageFilename());
		return sb.toString();
	}

	public static String getLocalProfileVehicleImageFilepath() {
		StringBuilder sb = new StringBuilder();
		sb.append(getLocalProfileImageDir(ProfileImageType.VEHICLE))
				.append("/").append(getLocalProfileImageFilename());
		return sb.toString();
	}

	public static File createLocalProfileUserImageFile() throws IOException {
		File image = createLocalProfileImageFile(ProfileImageType.PERSON);
		return image;
	}

	public static File createLocalProfileVehicleImageFile() throws IOException {
		File image = createLocalProfileImageFile(ProfileImageType.VEHICLE);
		return image;
	}

	private static String getLocalProfileImageDir(
			ProfileImageType profileImageType) {

		StringBuilder sdCardSb = new StringBuilder();
		// Appends the File returned by getExternalStorageDirectory, which adds its path text.
		sdCardSb.append(Environment.getExternalStorageDirectory());

		if (profileImageType == ProfileImageType.PERSON)
			sdCardSb.append("/heyauto/images/profile");
		else
			sdCardSb.append("/heyauto/images/car");

		return sdCardSb.toString();
	}

	private static String getLocalProfileImageFilename() {
		// The person and vehicle files share this name and are kept apart only by their folders;
		// it needs the app user to be available.
		return App.getUserService().getAppUser().getId() + ".jpg";
	}

	/**
	 * Returns only a File object and does not create the file; returns null when the folder is
	 * missing and cannot be created.
	 */
	private static File createLocalProfileImageFile(
			ProfileImageType profileImageType) throws IOException {

		String storageProfileImageDir = getLocalProfileImageDir(profileImageType);
		File storageDir = new File(storageProfileImageDir);

		if (!storageDir.exists()) {
			if (!FileUtils.createFolder(storageProfileImageDir)) {
				return null;
			}
		}

		File image = new File(storageDir, getLocalProfileImageFilename());
		return image;

	}

	public boolean isTakingPhotoInProgress() {
		return mTakingPhotoInProgress;
	}

	public void setTakingPhotoInProgress(boolean takingPhotoInProgress) {		
		Log.d(LOG_TAG, "mTakingPhotoInProgress -> "+takingPhotoInProgress);
		// Read by onPause to decide whether to cancel the alarm.
		mTakingPhotoInProgress = takingPhotoInProgress;
	}
}
