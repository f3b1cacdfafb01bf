/*
 * Creates one VehicleRestApi when it is constructed, and reports itself as working only if that
 * client initialised. getRestApi returns the client even when it is not working, so callers should
 * check isWorking first.
 */
package pl.meldalia.autostop.mobile.vehicles;

import android.util.Log;

public class VehicleService {
	
	private boolean mWorking = false;
	private VehicleRestApi mVehicleRestApi = null;

	public VehicleService() {
		
		mVehicleRestApi = new VehicleRestApi();

		if(mVehicleRestApi != null && mVehicleRestApi.isWorking()) {
			mWorking = true;
			
			Log.d("mastest3", "INIT: VehicleService initiated");
		} else 
			Log.e("mastest3", "INIT ERROR: VehicleService NOT initiated!!");
		
	}
	
	public boolean isWorking() {
		return mWorking;
	}
	
	public VehicleRestApi getRestApi() {
		return mVehicleRestApi;
	}
}
