/*
 * Uploads profile and vehicle photos to the REST server as multipart POSTs through Retrofit. The
 * constructor builds a RestAdapter for the server URL supplied by RetrofitRestApi and then creates
 * the service proxy. It sets mWorking only when both steps succeed, so callers should check
 * isWorking before uploading. Each upload first writes the Bitmap as a full-quality JPEG into the
 * given folder, then sends that file with the user id. Retrofit delivers the server's reply to the
 * callback asynchronously.
 */
package pl.meldalia.autostop.mobile.users;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.meldalia.autostop.mobile.restapi.GenericCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public class ImageUploadApi extends RetrofitRestApi {

	private static final String LOG_TAG = ImageUploadApi.class.getSimpleName();

	private boolean mWorking = false;
	private ImageUploadRestServiceApi mRestApi = null;

	public ImageUploadApi() {

		RestAdapter imageRestAdapter = initRestAdapter(getRestServerApiUrl());

		if (imageRestAdapter != null) {
			mRestApi = imageRestAdapter.create(ImageUploadRestServiceApi.class);

			if (mRestApi == null) {
				Log.e("mastest", "ImageUploadApi: error creating ImageUploadRestServiceApi");
			} else {
				mWorking = true;
				Log.d(LOG_TAG, "INIT: ImageUploadApi: RestAdapter is going to be built with URL = " + getRestServerApiUrl());
			}

		} else {
			Log.e("mastest", "ImageUploadApi: error creating RestAdapter");
		}
	}

	public boolean isWorking() {
		return mWorking;
	}

	protected void uploadProfileImage(Bitmap bitmap, File imageFileFolder, int userId,
									  GenericCallback<RetrofitRestApi.Result> cb) {
		FileOutputStream fos = null;
	    // The millisecond timestamp in the name keeps repeated uploads from writing to the same
	    // file.
	    File imageFileName = new File(imageFileFolder, "profile-" + System.currentTimeMillis() + ".jpg");
	    try {
	        fos = new FileOutputStream(imageFileName);
	        // Quality 100 is the highest JPEG setting, which keeps the most detail at the cost of
	        // file size.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	    } catch (IOException ex) {
	        Log.e("TAG", "Failed to convert image to JPEG", ex);
	    } finally {
	        // fos stays null when the FileOutputStream constructor throws, so only a stream that
	        // was actually opened gets closed.
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException ex) {
	                Log.e("TAG", "Failed to close output stream", ex);
	            }
	        }
	    }
	    
		TypedFile image = new TypedFile("image/jpeg", imageFileName);
		// The reply arrives later through cb; this method returns without waiting for the upload.
		mRestApi.uploadImageProfile(userId, image, cb);
	}

	/**
	 * Works like uploadProfileImage, except for the "car-" file prefix, the vehicle endpoint and
	 * the imageCar part name.
	 */
	protected void uploadVehicleImage(Bitmap bitmap, File imageFileFolder, int userId,
									  GenericCallback<RetrofitRestApi.Result> cb) {
		FileOutputStream fos = null;
	    File imageFileName = new File(imageFileFolder, "car-" + System.currentTimeMillis() + ".jpg");
	    try {
	        fos = new FileOutputStream(imageFileName);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	    } catch (IOException ex) {
	        Log.e("TAG", "Failed to convert image to JPEG", ex);
	    } finally {
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException ex) {
	                Log.e("TAG", "Failed to close output stream", ex);
	            }
	        }
	    }
		TypedFile image = new TypedFile("image/jpeg", imageFileName);
		mRestApi.uploadImageCar(userId, image, cb);
	}

	/**
	 * Retrofit interface in which each method sends a multipart POST, with the user id in the
	 * userid part and the JPEG in a part whose name differs per endpoint.
	 */
	public interface ImageUploadRestServiceApi {

		@Multipart
		@POST("/upload/profilePhoto")
		void uploadImageProfile(
            @Part("userid") 
            int userId,
			@Part("imageProfile") 
			TypedFile imageProfile, 
			Callback<RetrofitRestApi.Result> gc);

		@Multipart
		@POST("/upload/vehiclePhoto")
		void uploadImageCar(
            @Part("userid") 
            int userId,
			@Part("imageCar") 
			TypedFile imageCar, 
			Callback<RetrofitRestApi.Result> gc);
		
	}
}
