/*
 * Vehicle data whose six fields are all nullable, where null means "not set". It is serialised by
 * Gson both for toString() and when a REST call sends it. The update and copy methods carry over
 * only non-null fields. getVehicleDataThatDiffersFrom builds a partial Vehicle that holds just the
 * changed values. equals and hashCode compare all six fields, and isEmpty builds on them.
 */
package pl.meldalia.autostop.mobile.vehicles;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;

public class Vehicle {
	protected static final String LOG_TAG = Vehicle.class.getSimpleName();
	
	public static final Integer DEFAULT_NOT_DEFINED_YEAR = -1;
	/**
	 * This is computed once, when the class is initialised, by asking App for a string resource.
	 */
	public static final String DEFAULT_NOT_DEFINED_STRING = App.getFromStrings(R.string.title_default_car_description_info);
	
	/**
	 * Every field starts as null. The update and diff methods treat null as "no value" and skip
	 * it.
	 */
	private Integer mId = null;
	private String mMake = null;
	private String mModel = null;
	private String mColor = null;
	private Integer mYear = null;
	private String mRegistrationNo = null;
	
	/**
	 * Null fields in the source leave the destination unchanged, so this method can set values but
	 * never clear them. The id is never copied. If either argument is null, the method only logs
	 * an error.
	 */
	public static void updateVehicleFromVehicle(Vehicle vehicleDst, Vehicle vehicleSrc) {
		
		if(vehicleSrc == null) {
			Log.e(LOG_TAG, "updateVehicleFromVehicle userSrc == null!!!");
			
		} else if(vehicleDst == null) {
			Log.e(LOG_TAG, "updateVehicleFromVehicle userDst == null!!!");
			
		} else {			
			if(vehicleSrc.getColor() != null)
				vehicleDst.setColor(vehicleSrc.getColor());
			if(vehicleSrc.getMake() != null)
				vehicleDst.setMake(vehicleSrc.getMake());
			if(vehicleSrc.getModel() != null)
				vehicleDst.setModel(vehicleSrc.getModel());
			if(vehicleSrc.getRegistrationNo() != null)
				vehicleDst.setRegistrationNo(vehicleSrc.getRegistrationNo());
			if(vehicleSrc.getYear() != null)
				vehicleDst.setYear(vehicleSrc.getYear());
		}
	}
	
	public void updateFromVehicle(Vehicle fromData) {
		updateVehicleFromVehicle(this, fromData);
	}
	
	/**
	 * The copy never receives the id. Since equals compares mId, the copy is not equal to a source
	 * whose id is set. A null argument yields an all-null Vehicle.
	 */
	public static Vehicle createFromVehicle(Vehicle vehicleData) {
		Vehicle copiedVehicle = new Vehicle();
		updateVehicleFromVehicle(copiedVehicle, vehicleData);
		
		return copiedVehicle;
	}
	
	/**receptur: this = phone_user_info, compareToVehicle = server_user_info
	 * @param compareToVehicle novest version of vehicle info
	 * @return Vehicle that contains part of data that we clicked in form and they are != server_user_info*/
	public Vehicle getVehicleDataThatDiffersFrom(Vehicle compareToVehicle) {
		// When compareToVehicle is null, the method returns this same object, not a copy, so
		// changes to the result also change this.
		Vehicle differentDataVehicle = this; //we are returning whole this if passed compareToVehicle == null
		if(compareToVehicle == null)
			Log.w(LOG_TAG,"compareToVehicle == null; maybe ok but maybe some kind of trecherous bug");
		else {
			// Example: this has color "red" and a null model, and the other vehicle has color
			// "blue". The result has color "red" and a null model. The id is never set.
			differentDataVehicle = new Vehicle();
			
			if(this.getColor() != null && !this.getColor().equals(compareToVehicle.getColor()))
				differentDataVehicle.setColor(this.getColor());
			if(this.getMake() != null && !this.getMake().equals(compareToVehicle.getMake()))
				differentDataVehicle.setMake(this.getMake());
			if(this.getModel() != null && !this.getModel().equals(compareToVehicle.getModel()))
				differentDataVehicle.setModel(this.getModel());
			if(this.getRegistrationNo() != null && !this.getRegistrationNo().equals(compareToVehicle.getRegistrationNo()))
				differentDataVehicle.setRegistrationNo(this.getRegistrationNo());
			if(this.getYear() != null && !this.getYear().equals(compareToVehicle.getYear()))
				differentDataVehicle.setYear(this.getYear());
		}
		
		return differentDataVehicle;
	}
	
	/**
	 * After this call, isEmpty() returns true.
	 */
	public void nullAllData() {
		mColor = null;
		mId = null;
		mMake = null;
		mModel = null;
		mRegistrationNo = null;
		mYear = null;
	}
	
	@Override
	public boolean equals(Object obj) {
        // The instanceof test also returns false for null.
        if (!(obj instanceof Vehicle)) return false;
        if (obj == this) return true;

        Vehicle vehicle = (Vehicle) obj;
        return new EqualsBuilder().
            append(mId, vehicle.mId).
            append(mMake, vehicle.mMake).
            append(mModel, vehicle.mModel).
            append(mColor, vehicle.mColor).
            append(mYear, vehicle.mYear).
            append(mRegistrationNo, vehicle.mRegistrationNo).
            isEquals();    
	}
	
	@Override
	public int hashCode() {
	    // The fields are appended in the same order as in equals, so equal vehicles get equal hash
	    // codes.
	    return new HashCodeBuilder(17, 31). // two prime numbers
	        append(mId).
            append(mMake).
            append(mModel).
            append(mColor).
            append(mYear).
            append(mRegistrationNo).
	        toHashCode();
	}
	
	/**
	 * This is true only when all six fields, including the id, are null.
	 */
	public boolean isEmpty() {
		return this.equals(new Vehicle());
	}
	
	@Override
	public String toString() {
		// The output spans several lines. With default settings Gson uses the field names, such as
		// mMake, as JSON keys.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
	    return gson.toJson(this);
	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	public String getMake() {
		return mMake;
	}

	public void setMake(String make) {
		mMake = make;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		mModel = model;
	}

	public String getColor() {
		return mColor;
	}

	public void setColor(String color) {
		mColor = color;
	}

	public Integer getYear() {
		return mYear;
	}

	public void setYear(Integer year) {
		mYear = year;
	}

	public String getRegistrationNo() {
		return mRegistrationNo;
	}

	public void setRegistrationNo(String registrationNo) {
		mRegistrationNo = registrationNo;
	}	
}
