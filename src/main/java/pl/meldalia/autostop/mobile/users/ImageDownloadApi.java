/*
 * Shows a user's profile and vehicle photos in ImageViews through Universal Image Loader, and
 * removes them from its disk cache. The constructor initialises the shared ImageLoader singleton,
 * which has to happen before any display or cache call. Each photo kind builds its URL from a
 * Settings directory plus "/<userId>.jpg", so the show and remove methods for one kind use the
 * same cache key. A photo is fetched only when the user's photo version is non-null; otherwise the
 * placeholder drawable is set directly.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;

public class ImageDownloadApi {

	private boolean mWorking = false;

	/**
	 * The constructor is protected, so instances come from this package or subclasses; mWorking
	 * becomes true only after init returns without throwing.
	 */
	protected ImageDownloadApi() {

		// ImageLoader configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(App.getAppContext()).build();
		ImageLoader.getInstance().init(config);

		mWorking = true;
	}

	public boolean isWorking() {
		return mWorking;
	}

	// shows the user's profile photo, or a gender-based placeholder if the user has none
	protected void setUserProfilePhoto(int userId, ImageView imageView) {

		String imageUrl = Settings.REST_SERVER_PROFILE_IMAGES_DIR + "/" + userId + ".jpg";
		User user = App.getUserService().getUserWithId(userId);

		int defaultAvatarPlaceHolder = R.drawable.male_avatar;

		// Any gender value other than 2, including null, keeps the male placeholder.
		if (user.getGender() != null && user.getGender().intValue() == 2) {
			defaultAvatarPlaceHolder = R.drawable.female_avatar;
		}

		if (user.getUserPhotoVersion() != null) {
			fetchImageIntoImageView(imageUrl, imageView, defaultAvatarPlaceHolder);
		} else {
			imageView.setImageResource(defaultAvatarPlaceHolder);
		}
	}

	protected void removeUserProfilePhotoFromCache(int userId) {

		String imageUrl = Settings.REST_SERVER_PROFILE_IMAGES_DIR + "/" + userId + ".jpg";
		removeFileFromCache(imageUrl);
	}

	// shows the user's vehicle photo, or a driving-mode-based placeholder if the user has none
	protected void setUserVehiclePhoto(int userId, ImageView imageView) {

		String imageUrl = Settings.REST_SERVER_VEHICLE_IMAGES_DIR + "/" + userId + ".jpg";
		User user = App.getUserService().getUserWithId(userId);
		int defaultAvatarPlaceHolder = R.drawable.taxi_avatar;

		// A driving mode of 4 selects the car placeholder; any other value keeps the taxi
		// placeholder.
		if (user.getDrivingMode().intValue() == 4) {
			defaultAvatarPlaceHolder = R.drawable.car_avatar;
		}

		if (user.getVehiclePhotoVersion() != null) {
			fetchImageIntoImageView(imageUrl, imageView, defaultAvatarPlaceHolder);
		} else {
			imageView.setImageResource(defaultAvatarPlaceHolder);
		}

	}

	protected void removeUserVehiclePhotoFromCache(int userId) {

		String imageUrl = Settings.REST_SERVER_VEHICLE_IMAGES_DIR + "/" + userId + ".jpg";
		removeFileFromCache(imageUrl);
	}

	/**
	 * The placeholder is shown while loading, for an empty URL and on failure. Images are cached
	 * on disk only, not in memory, so a file deleted by removeFileFromCache is not served again
	 * from a memory copy.
	 */
	private void fetchImageIntoImageView(String imageUrl, ImageView imageView, int defaultPlaceholderFromDrawableResId) {

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultPlaceholderFromDrawableResId)
				.showImageForEmptyUri(defaultPlaceholderFromDrawableResId)
				.showImageOnFail(defaultPlaceholderFromDrawableResId).cacheInMemory(false).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
	}

	private void removeFileFromCache(String fileUrl) {

		File imageFileToRemove = ImageLoader.getInstance().getDiskCache().get(fileUrl);

		if (imageFileToRemove.exists()) {

			boolean deleted = imageFileToRemove.delete();

			if (!deleted) {
				Log.w("adammsg", "could not delete the file from cache for some reason, url=" + fileUrl);
			}
		}
	}

	/**
	 * True when listFiles returns null, as for a missing directory, or when the cache directory
	 * holds no files.
	 */
	public static boolean isCacheCleared() {

		File[] listFiles = ImageLoader.getInstance().getDiskCache().getDirectory().listFiles();
		boolean ret = listFiles == null || listFiles.length == 0;
		return ret;
	}
}
