package pl.meldalia.autostop.mobile.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Resolves one "line, locality" string in the background. A null result, from a geocoder that
 * fails, makes onPostExecute schedule another attempt.
 */
public class GetAddressTask extends AsyncTask<Void, Void, String> {

	protected static final String LOG_TAG = GetAddressTask.class.getSimpleName();

	Context mContext;
	OnPostExecute<String> mOnPostExecute;
	Location mLocation;
	public GetAddressTask(Context context, Location loc, OnPostExecute<String> onPostExecute) {
		super();
		mContext = context;
		mLocation = loc;
		mOnPostExecute = onPostExecute;
		Log.d(LOG_TAG, "adamtest::GetAddressTask");
	}

	@Override
	protected String doInBackground(Void... params) {

		Log.d(LOG_TAG, "adamtest::doInBackground");
		String addressText = App.getFromStrings(R.string.unknown_address);

		// With a null context or location, invalid coordinates or no address found, the result is
		// the unknown-address text, as another identical attempt could not do better.
		if (mContext != null && mLocation != null) {
			List<Address> addresses = null;
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			Log.d(LOG_TAG, "adamtest::doInBackground Geocoder.isPresent()=" + Geocoder.isPresent());
			try {
				// At most one result is requested; the loop below only logs it.
				addresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(),
						1);
			} catch (IOException e1) {
				Log.e(LOG_TAG, "IO Exception in getFromLocation(): error=" + e1.getMessage());
				e1.printStackTrace();
				return null;

			} catch (IllegalArgumentException e2) {
				// Error message to log
				String errorString = "Illegal arguments " + Double.toString(mLocation.getLatitude()) + " , "
						+ Double.toString(mLocation.getLongitude()) + " passed to address mUserService";
				Log.e(LOG_TAG, errorString);
				e2.printStackTrace();
				return addressText;
			}

            // if addresses-list is not empty
			if (addresses != null && addresses.size() > 0) {
				L.d("resolved addresses list:");
                for (Address addr : addresses) {
                    //build address
                    String address = String.format(
                            "%s, %s",
                            // If there's a street address, add it
                            addr.getMaxAddressLineIndex() >= 0 ? addr
                                    .getAddressLine(0) : "",
                            // Locality is usually a city
                            addr.getLocality());

                    L.d("---- address START ----");
                    L.d("addr (current format) = " + address);
                    L.d("addr.toString = " + addr.toString());
                    L.d("addr.getAdminArea = " + addr.getAdminArea());
                    L.d("addr.getSubAdminArea = " + addr.getSubAdminArea());
                    L.d("addr.getCountryCode = " + addr.getCountryCode());
                    L.d("addr.getCountryName = " + addr.getCountryName());
                    L.d("addr.getFeatureName = " + addr.getFeatureName());
                    L.d("addr.getLocality = " + addr.getLocality());
                    L.d("addr.getMaxAddressLineIndex = " + addr.getMaxAddressLineIndex());
                    L.d("addr.getPhone = " + addr.getPhone());
                    L.d("addr.getPostalCode = " + addr.getPostalCode());
                    L.d("addr.getPremises = " + addr.getPremises());
                    L.d("addr.getSubLocality = " + addr.getSubLocality());
                    L.d("addr.getThoroughfare = " + addr.getThoroughfare());
                    L.d("addr.getSubThoroughfare = " + addr.getSubThoroughfare());
                    L.d("addr.getUrl = " + addr.getUrl());

                    L.d("---- address END ----");
                }



				// Address found using the Geocoder is that which is at the very top of the list
				Address address = addresses.get(0);

				// Once an address is found the result is never null. It can be "" when the address
				// has neither a usable line nor a locality, and then no retry happens. Example:
				// line "A" and locality "B" give "A, B".
				addressText = "";
				
				if(address.getMaxAddressLineIndex() >= 0) {
					addressText += address.getAddressLine(0);
					if(address.getLocality() != null) {
						addressText += ", ";
					}
				}
				if(address.getLocality() != null) {
					addressText += address.getLocality();
				} 

			}

		}

		return addressText;
	}

	@Override
	protected void onPostExecute(String address) {
		if(mOnPostExecute != null) {
			if(address != null) {
				mOnPostExecute.callBack(address);
			} else {
				Log.w(LOG_TAG, "onPostExecute::adamtest address=null. Preparing to reexecute task...");
                // The callback gets the placeholder first and is called again by each retry, so it
                // must tolerate several calls.
                mOnPostExecute.callBack(App.getFromStrings(R.string.unknown_address));

				// The Handler binds to the looper of the thread running onPostExecute. Retries
				// repeat every 100 ms with the app context while the geocoder fails, as offline.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.w(LOG_TAG, "onPostExecute::adamtest address=null. Reexecuting address resolver task..");
						new GetAddressTask(App.getAppContext(), mLocation, mOnPostExecute).execute();
					}
				}, 100L);
			}
		} else {
			L.w("mOnPostExecute == null");
		}
	}

	
}
