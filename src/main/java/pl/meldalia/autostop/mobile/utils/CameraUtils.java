/*
 * Finds device cameras by facing, sets the display rotation of the front camera, and reads the
 * largest picture size a camera supports. The private getCameraId scan feeds both
 * turnOffMirrorEffectWithFrontCamera and getCameraPictureSize. The first opens the camera it finds
 * and passes it to setCameraDisplayOrientation, which works out a rotation from the sensor
 * mounting angle and the current screen rotation and then releases the camera.
 * getCameraPictureSize opens a camera only long enough to copy its parameters.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.Surface;

import java.util.List;

public class CameraUtils {

	protected static final String LOG_TAG = "" + CameraUtils.class.getSimpleName();

	/**
	 * The camera is released at the end, so callers must not use it after this returns.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		Log.d( LOG_TAG, "setCameraDisplayOrientation::CamInfoOrientation::" + info.orientation);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// A rotation outside the four cases leaves degrees at 0.
		switch (rotation) {
		case Surface.ROTATION_0: {degrees = 0;}
		break;
		case Surface.ROTATION_90: {degrees = 90;}
		break;
		case Surface.ROTATION_180: {degrees = 180;}
		break;
		case Surface.ROTATION_270: {degrees = 270;}
		break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{            
			result =  (info.orientation + degrees) % 360;
			// Example: sensor 270 and screen 0 give 270, which becomes 90 here; sensor 270 and
			// screen 90 give 0 both times.
			result =  (360-result) % 360;  // compensate the mirror

			Log.d( LOG_TAG, "setCameraDisplayOrientation::FrontCamOrientation::" + result);

		}else{ // back-facing

			// Adding 360 keeps the value non-negative before the modulo, e.g. sensor 0 and screen
			// 270 give 90.
			result =  (info.orientation - degrees + 360) % 360;

			Log.d( LOG_TAG, "setCameraDisplayOrientation::BackCamOrientation::" + result);

		}
		camera.setDisplayOrientation(result);
		camera.release();
	}

	public int isFrontCameraAvailable(){

		int cameraIndex = Camera.getNumberOfCameras();

		// Scans indices from the highest down and stops at the first front-facing camera.
		while (cameraIndex > 0) {
			CameraInfo cameraInfo = new CameraInfo();
			Camera.getCameraInfo(--cameraIndex, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				break;
			}
		}

		return cameraIndex;   
	}

	public void turnOffMirrorEffectWithFrontCamera( Activity activity){

		Log.d( LOG_TAG, "turnOffMirrorEffectWithFrontCamera::begin");

		int camId = getCameraId(CameraInfo.CAMERA_FACING_FRONT);

		// -1 means no front camera was found; any other index, 0 included, goes on.
		if (camId != -1) {

			Log.d( LOG_TAG, "turnOffMirrorEffectWithFrontCamera::hasFrontCamera");

			try{

				Camera camera = Camera.open(camId);   
				setCameraDisplayOrientation(activity, camId, camera);            

			}catch( Exception ex){

				Log.e( LOG_TAG, "turnOffMirrorEffectWithFrontCamera::CouldNotConnectToFrontCamera");
				ex.printStackTrace();
			}

		} 
	}

	/**
	 * Returns null when no camera has the requested CameraInfo facing value.
	 */
	public static Dimension getCameraPictureSize(int facingType) {
		Dimension dim;
		int camId = getCameraId(facingType);

		if (camId == -1) {
			Log.w(LOG_TAG, "getCameraPictureSize, No facingType=" + facingType + " camera has been found!");
			dim = null;
		} else {
			Log.d(LOG_TAG, "getCameraPictureSize, facingType=" + facingType + ", camId=" + camId);
			Camera cam = Camera.open(camId);
			Camera.Parameters params = cam.getParameters();
			// Parameters are read before release, so the size scan runs with the camera already
			// closed.
			cam.release();
			dim = getMaxFromSupportedPictureSizes(params);
		}

		return dim;
	}

	/**
	 * Keeps the entry with the greatest width, and the height from that same entry; ties keep the
	 * earlier one, and an empty list gives 0 by 0.
	 */
	private static Dimension getMaxFromSupportedPictureSizes(Camera.Parameters params) {
		List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
		int maxHeight = 0, maxWidth = 0;

		for (Camera.Size size : supportedPictureSizes) {
			Log.d(LOG_TAG, "Available resolution: " + size.width + " " + size.height);

			if (size.width > maxWidth) {
				maxWidth = size.width;
				maxHeight = size.height;
			}
		}

		return new Dimension(maxWidth, maxHeight);
	}

	/**
	 * Returns the lowest index with a matching facing, or -1 if none matches.
	 */
	private static int getCameraId(int facingType) {
		int camId = -1;

		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, camInfo);

			if (camInfo.facing == facingType) {
				camId = i;
				break;
			}
		}

		return camId;
	}
}
