/*
 * Lets the user crop a stored profile photo, person or vehicle, and writes the crop back to the
 * same file. onCreate reads the ProfileImageType from the KEY_TYPE_INFO extra and takes the
 * matching file path from UserProfileActivity. It then decodes the file, corrects the rotation
 * from its EXIF tag, shrinks the image to the configured maximum and shows it in a CropImageView
 * with a fixed aspect ratio. The OK button crops, resizes to the per-type limit, saves a JPEG over
 * the source path and finishes with result code 2 and the type. The activity registers itself with
 * App while shown.
 */
package pl.meldalia.autostop.mobile.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity.ProfileImageType;
import pl.meldalia.autostop.mobile.utils.BitmapUtils;
import pl.meldalia.autostop.mobile.utils.DeviceUtils;
import pl.meldalia.autostop.mobile.utils.L;

public class CropperImageActivity extends BaseHeyAutoFragmentActivity
{
	private Bitmap mBitmap;
	private CropImageView mCropImageView;
	static int scaleHor = 0;
	static int scaleVer = 0;
	
	/**
	 * Also serves as the tag under which the activity registers with App.
	 */
	public static final String ID = CropperImageActivity.class.getSimpleName();
	private static final String LOG_TAG = ""+ ID;
	public static final String KEY_TYPE_INFO = "KEY_TYPE_INFO"; 
	
	/**
	 * Set only from the intent extras; it selects the file path, the aspect ratio and the output
	 * size limit.
	 */
	private ProfileImageType mPhotoType;
	private String mPhotoFilePath = null;
	private Bitmap mCroppedImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.setCurrentActivityContext(this, ID);
		setContentView(R.layout.activity_profile_cropper_image);
		
    	RelativeLayout mylayout = (RelativeLayout) findViewById(R.id.mylayout);
    	mylayout.setBackgroundColor(0xff000000);
		
    	
    	// Without extras the type stays null.
    	if(getIntent().getExtras() != null)
    		mPhotoType = (ProfileImageType) getIntent().getExtras().getSerializable(KEY_TYPE_INFO);
    	
    	mCropImageView = (CropImageView) findViewById(R.id.CropImageView);

	    switch(mPhotoType)
	    {
	    	case PERSON:
	    		mPhotoFilePath = UserProfileActivity.getLocalProfilePersonImageFilepath();
	    		break;
	    	case VEHICLE:
	    		mPhotoFilePath = UserProfileActivity.getLocalProfileVehicleImageFilepath();
	    		break;
	    	default:
	    		Log.e(LOG_TAG, "Error: no photoType defined!!!");
	    }
	    
	    // A missing file is only logged; whether to go on is decided by the decode result below.
	    File mFile = new File(mPhotoFilePath);
        if(!mFile.exists())
        	Log.e(LOG_TAG, "No photo to work with!!");
        
        mBitmap = BitmapUtils.getBitmapFromFile(mFile.getAbsolutePath());

        // Finishing here without setResult gives the caller RESULT_CANCELED and leaves the file
        // untouched.
        if(mBitmap == null)
        {
        	Log.e(LOG_TAG, "Error in decoding bitmap from file!!");
        	finish();
        	return;
        }
        else
        	Log.d(LOG_TAG, "photo resolution: "+mBitmap.getWidth()+" "+mBitmap.getHeight());
        
        if(DeviceUtils.isDevice(2))
        	mBitmap = BitmapUtils.flip(mBitmap, 2);
        
        try
        {
			// Orientation is read from the file's EXIF header because the decoded bitmap does not
			// apply it.
			ExifInterface exifReader = new ExifInterface(mPhotoFilePath);
			int exifOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Log.d(LOG_TAG, "photo saved with exif="+exifOrientation);
			
			// Starts as the decoded bitmap, so flip, transpose, transverse, normal and unknown
			// tags pass through unchanged; only the 90, 180 and 270 rotation cases replace it.
			Bitmap finalBitmap = mBitmap;

        	switch(exifOrientation)
        	{
        		default:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_UNDEFINED");
        			break;
        		case ExifInterface.ORIENTATION_NORMAL:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_NORMAL");
        			break;
        		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_FLIP_HORIZONTAL");
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_180:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_ROTATE_180");
        			finalBitmap = BitmapUtils.rotateBitmap(mBitmap, 180);
        			break;
        		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_FLIP_VERTICAL");
        			break;
        		case ExifInterface.ORIENTATION_TRANSPOSE:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_FLIP_VERTICAL");
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_90:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_ROTATE_90");
        			finalBitmap = BitmapUtils.rotateBitmap(mBitmap, 90);
        			break;
        		case ExifInterface.ORIENTATION_TRANSVERSE:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_FLIP_VERTICAL");
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_270:
        			Log.d(LOG_TAG, "photo saved with exif=ORIENTATION_ROTATE_270");
        			finalBitmap = BitmapUtils.rotateBitmap(mBitmap, 270);
        			break;
        	}

        	// Either side over the limit triggers a resize, with a strict comparison: with a limit
        	// of 1024, a 1200x800 image is resized while a 1024x1024 one is not.
        	int maxSolution = Settings.getSettingPhotoMaxResolution();
        	if(finalBitmap.getWidth() > maxSolution || finalBitmap.getHeight() > maxSolution)
        	{
        		Log.d(LOG_TAG, "onCreate::photoTooBig::maxSolution::"+maxSolution);
        		Log.d(LOG_TAG, "onCreate::photoBeforeReSize::"+finalBitmap.getWidth()+"::"+finalBitmap.getHeight());
        		finalBitmap = BitmapUtils.resizedBitmap(finalBitmap, maxSolution);
        		Log.d(LOG_TAG, "onCreate::photoAfterReSize::"+finalBitmap.getWidth()+"::"+finalBitmap.getHeight());
        	}
        	
        	// The image is only shown when the EXIF header could be read; after an IOException the
        	// activity closes without a result.
        	mCropImageView.setImageBitmap(finalBitmap);
			
		}
        catch (IOException e1)
		{
        	Log.e(LOG_TAG, "Error accessing file while trying to correct orientation");
			e1.printStackTrace();
			finish();
			return;
		}
        
        //---
        
        mCropImageView.setFixedAspectRatio(true);
        
        // PERSON crops are square; any other type uses 10:6, so a crop 500 px wide is 300 px tall.
        if(mPhotoType == ProfileImageType.PERSON)
        	mCropImageView.setAspectRatio(1, 1);
        else
        	mCropImageView.setAspectRatio(10, 6);
        
        ImageView btnOk = (ImageView) findViewById(R.id.Button_OK);
        btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        Intent returnIntent = new Intent();
				// Crops the displayed bitmap, which is already rotated and downsized, not the
				// file's original pixels.
				mCroppedImage = mCropImageView.getCroppedImage();
	        	
				if(mPhotoType == ProfileImageType.PERSON)
		        	mCroppedImage = BitmapUtils.resizedBitmap(mCroppedImage, Settings.getSettingPhotoPersonMaxsize());
		        else
		        	mCroppedImage = BitmapUtils.resizedBitmap(mCroppedImage, Settings.getSettingPhotoVehicleMaxsize());
				
		        // Overwrites the file the photo was loaded from, so the original is replaced by
		        // the crop at the configured JPEG quality.
		        BitmapUtils.saveBitmap(mCroppedImage, Bitmap.CompressFormat.JPEG, Settings.getSettingPhotoQuality(), mPhotoFilePath);
		        // The literal key has the same value as KEY_TYPE_INFO, so the caller can read it
		        // with that constant.
		        returnIntent.putExtra("KEY_TYPE_INFO",mPhotoType);
		        
		        // The result code is 2, not RESULT_OK, so a caller must check for 2 in
		        // onActivityResult.
		        setResult(2, returnIntent);
		        finish();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registers again on every return to the foreground, paired with the unregistration in
		// onPause.
		App.setCurrentActivityContext(this, ID);
	}	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		L.d("onPause");
		App.unsetCurrentActivityContext(this, ID);
	}
}
