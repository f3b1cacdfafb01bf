/*
 * Wraps a Retrofit service that posts a Vehicle to the server under the current app user's id. The
 * constructor builds a RestAdapter with the inherited initRestAdapter and the server URL, then
 * creates the service proxy from it. mWorking becomes true only when both steps succeed.
 * isWorking() must be true before either updateUserVehicle overload is called, because both use
 * mRestApi, which stays null when setup fails.
 */
package pl.meldalia.autostop.mobile.vehicles;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.restapi.DefaultCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public class VehicleRestApi extends RetrofitRestApi {
	private static final String LOG_TAG = VehicleRestApi.class.getSimpleName();
    
	private boolean mWorking = false;
	private VehicleRestServiceApi mRestApi = null;
	
	public VehicleRestApi() {
		RestAdapter userRestAdapter = initRestAdapter(getRestServerApiUrl());
		
		if(userRestAdapter != null) {
			mRestApi = userRestAdapter.create(VehicleRestServiceApi.class);
			if(mRestApi == null)
				Log.e("mastest", "UserRestApi: error creating VehicleRestServiceApi");
			else {
				mWorking = true;
				Log.d(LOG_TAG,"INIT: VehicleRestApi: RestAdapter is going to be built with URL = "+getRestServerApiUrl());
			}
		} else
			Log.e("mastest", "UserRestApi: error creating RestAdapter");
	}
	
	public boolean isWorking() {
		return mWorking;
	}
	
	/**
	 * The user id comes from App's user service. The outcome goes to a DefaultCallback that
	 * carries this method's name as its label.
	 */
	public void updateUserVehicle(Vehicle vehicle) {

		mRestApi.updateVehicle(App.getUserService().getAppUserId(),
							   vehicle,
							   new DefaultCallback("VehicleRestApi::updateUserVehicle"));
	}
	
	/**
	 * The caller's callback receives the success or failure of the request.
	 */
	public void updateUserVehicle(Vehicle vehicle, Callback<Result> callback) {

		mRestApi.updateVehicle(App.getUserService().getAppUserId(),
				               vehicle,
				               callback);
	}

	/**
	 * Retrofit implements this interface. Each call becomes POST /vehicles/{id} with the vehicle
	 * as the request body. Because the method returns void and takes a Callback, the call runs
	 * asynchronously and reports through cb.
	 */
	public interface VehicleRestServiceApi {
		@POST("/vehicles/{id}")
		public void updateVehicle(@Path("id") int id, @Body Vehicle vehicle, Callback<Result> cb);
		
	}
}
