/*
 * Holds a driver's settings (pricing, seats, pickup radii, allowances, vehicle and driving mode)
 * in nullable boxed fields, where null means "not set". The static updateParamsFromParams copies
 * only set fields from one instance into another. It underlies both updateFromParams and
 * createFromParams, so partial updates never erase existing values. getParamsDataThatDiffersFrom
 * works the other way, building a sparse instance that holds only the set fields that differ, and
 * isEmpty tests whether nothing at all is set. fillWithDefaultValues fills whatever is still
 * unset, while equals, hashCode and toString all cover the same thirteen fields.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import pl.meldalia.autostop.mobile.configuration.Settings;

public class DriverParams {

	/**
	 * Intended values for mDrivingMode; setDrivingMode does not check incoming values against
	 * them.
	 */
	public static final int DRIVING_MODE_ON_CALL = 0;
	public static final int DRIVING_MODE_PASS_THROUGH = 1;
	protected static final String LOG_TAG = DriverParams.class.getSimpleName();	
	
	/**
	 * The id is skipped by the merge and diff methods, but it is still compared in equals and
	 * hashCode.
	 */
	protected Integer mId = null;

	protected Float mCostPerKmDayTime = null;
	protected Float mCostPerKmNightTime = null;
	protected Float mCostPerStart = null;
	protected Float mCostPerWaitingHour = null;

	protected Integer mAvailableSeatsCount = null;

	protected Integer mPickupRadiusInTaxiMode = null;
	protected Integer mPickupRadiusInHitchHikingMode = null;
	protected Boolean mLuggageAllowed = null;
	protected Boolean mPetAllowed = null;
	protected Boolean mSmokingAllowed = null;

	protected Integer mCurrentVehicleNo = null;
	protected Integer mDrivingMode = null; // 0, 1
	
	/**
	 * Copies each non-null field of paramsSrc into paramsDst and leaves destination fields alone
	 * where the source is null. For example, a source with only seats set to 2 changes just the
	 * seat count. A null argument on either side is logged, and the call then does nothing.
	 */
	public static void updateParamsFromParams(DriverParams paramsDst, DriverParams paramsSrc) {
		
		if (paramsSrc == null) {
			Log.e(LOG_TAG, "updateParamsFromParams userSrc == null!!!");
			return;
		} 		
		
		if (paramsDst == null) {
			Log.e(LOG_TAG, "updateParamsFromParams userDst == null!!!");
			return;
		} 	
		
		
		if (paramsSrc.isLuggageAllowed() != null) {
			paramsDst.setLuggageAllowed(paramsSrc.isLuggageAllowed());
		}
		if (paramsSrc.isPetAllowed() != null) {
			paramsDst.setPetAllowed(paramsSrc.isPetAllowed());
		}
		if (paramsSrc.isSmokingAllowed() != null) {
			paramsDst.setSmokingAllowed(paramsSrc.isSmokingAllowed());
		}
		
		if (paramsSrc.getAvailableSeatsCount() != null) {
			paramsDst.setAvailableSeatsCount(paramsSrc.getAvailableSeatsCount());
		}
		
		if (paramsSrc.getCostPerKmDayTime() != null) {
			paramsDst.setCostPerKmDayTime(paramsSrc.getCostPerKmDayTime());
		}		
		
		if (paramsSrc.getCostPerKmNightTime() != null) {
			paramsDst.setCostPerKmNightTime(paramsSrc.getCostPerKmNightTime());
		}		
		
		if (paramsSrc.getCostPerStart() != null) {
			paramsDst.setCostPerStart(paramsSrc.getCostPerStart());
		}
		if (paramsSrc.getCostPerWaitingHour() != null) {
			paramsDst.setCostPerWaitingHour(paramsSrc.getCostPerWaitingHour());
		}
		
		if (paramsSrc.getCurrentVehicleNo() != null) {
			paramsDst.setCurrentVehicleNo(paramsSrc.getCurrentVehicleNo());
		}		
		
		if (paramsSrc.getDrivingMode() != null) {
			paramsDst.setDrivingMode(paramsSrc.getDrivingMode());
		}
		
		if (paramsSrc.getPickupRadiusInHitchHikingMode() != null) {
			paramsDst.setPickupRadiusInHitchHikingMode(paramsSrc.getPickupRadiusInHitchHikingMode());
		}
		
		if (paramsSrc.getPickupRadiusInTaxiMode() != null) {
			paramsDst.setPickupRadiusInTaxiMode(paramsSrc.getPickupRadiusInTaxiMode());
		}			
				
		// we ignore id
	
	}	
	
	public void updateFromParams(DriverParams fromData) {		
		updateParamsFromParams(this, fromData);
	}
	
	/**
	 * Builds a fresh instance and merges paramsData into it, so the copy has the same set fields
	 * but a null id. A null paramsData yields an all-null instance, because the merge logs and
	 * returns. Since equals compares ids, the copy equals the original only when the original's id
	 * is also null.
	 */
	public static DriverParams createFromParams(DriverParams paramsData) {

		DriverParams copiedParams = new DriverParams();
		updateParamsFromParams(copiedParams, paramsData);
		return copiedParams;
	}	
	
	/**
	 * Returns a new instance holding each field of this that is set and differs from
	 * compareToParams, with all other fields left null. A field that is null in this never
	 * appears, even when compareToParams has it set. Example: this has seats 3 and smoking false,
	 * and compareToParams has seats 3 and smoking null. The result then holds only smoking false,
	 * because false.equals(null) is false. The id is never carried over.
	 */
	public DriverParams getParamsDataThatDiffersFrom(DriverParams compareToParams) {

		if (compareToParams == null) {
			// TODO: mb exception?
			Log.w(LOG_TAG, "compareToParams == null; maybe ok but maybe some kind of trecherous bug");
			// Returns this instance itself rather than a copy, so changes to the result also
			// change this object.
			return this;
		}
		DriverParams diffParams = new DriverParams();
						
		if (isLuggageAllowed() != null) {
			if (!isLuggageAllowed().equals(compareToParams.isLuggageAllowed())) {
				diffParams.setLuggageAllowed(isLuggageAllowed());
			}
		}
		
		if (isPetAllowed() != null) {
			if (!isPetAllowed().equals(compareToParams.isPetAllowed())) {
				diffParams.setPetAllowed(isPetAllowed());
			}
		}	
		
		if (isSmokingAllowed() != null) {
			if (!isSmokingAllowed().equals(compareToParams.isSmokingAllowed())) {
				diffParams.setSmokingAllowed(isSmokingAllowed());
			}
		}				
		
		if (getAvailableSeatsCount() != null) {
			if (!getAvailableSeatsCount().equals(compareToParams.getAvailableSeatsCount())) {
				diffParams.setAvailableSeatsCount(getAvailableSeatsCount());
			}
		}	
		
		if (getCostPerKmDayTime() != null) {
			if (!getCostPerKmDayTime().equals(compareToParams.getCostPerKmDayTime())) {
				diffParams.setCostPerKmDayTime(getCostPerKmDayTime());
			}
		}	
		
		if (getCostPerKmNightTime() != null) {
			if (!getCostPerKmNightTime().equals(compareToParams.getCostPerKmNightTime())) {
				diffParams.setCostPerKmNightTime(getCostPerKmNightTime());
			}
		}	
		
		if (getCostPerStart() != null) {
			if (!getCostPerStart().equals(compareToParams.getCostPerStart())) {
				diffParams.setCostPerStart(getCostPerStart());
			}
		}	
		
		if (getCostPerWaitingHour() != null) {
			if (!getCostPerWaitingHour().equals(compareToParams.getCostPerWaitingHour())) {
				diffParams.setCostPerWaitingHour(getCostPerWaitingHour());
			}
		}
		
		if (getCurrentVehicleNo() != null) {
			if (!getCurrentVehicleNo().equals(compareToParams.getCurrentVehicleNo())) {
				diffParams.setCurrentVehicleNo(getCurrentVehicleNo());
			}
		}	
		
		if (getDrivingMode() != null) {
			if (!getDrivingMode().equals(compareToParams.getDrivingMode())) {
				diffParams.setDrivingMode(getDrivingMode());
			}
		}	
			
		if (getPickupRadiusInHitchHikingMode() != null) {
			if (!getPickupRadiusInHitchHikingMode().equals(compareToParams.getPickupRadiusInHitchHikingMode())) {
				diffParams.setPickupRadiusInHitchHikingMode(getPickupRadiusInHitchHikingMode());
			}
		}	
		
		if (getPickupRadiusInTaxiMode() != null) {
			if (!getPickupRadiusInTaxiMode().equals(compareToParams.getPickupRadiusInTaxiMode())) {
				diffParams.setPickupRadiusInTaxiMode(getPickupRadiusInTaxiMode());
			}
		}
		
		return diffParams;
	}

	
	/**
	 * Also clears the id, unlike the merge methods, so isEmpty returns true afterwards.
	 */
	public void nullAllData() {
		this.mAvailableSeatsCount = null;
		this.mCostPerKmDayTime = null;
		this.mCostPerKmNightTime = null;
		this.mCostPerStart = null;
		this.mCostPerWaitingHour = null;
		this.mCurrentVehicleNo = null;
		this.mDrivingMode = null;
		this.mId = null;
		this.mLuggageAllowed = null;
		this.mPetAllowed = null;
		this.mPickupRadiusInHitchHikingMode = null;
		this.mPickupRadiusInTaxiMode = null;
		this.mSmokingAllowed = null;
		
	}

	
	/**
	 * Compares all thirteen fields, id included; EqualsBuilder treats two nulls as equal, so unset
	 * fields match each other.
	 */
	@Override
	public boolean equals(Object obj) {
	   if (!(obj instanceof DriverParams))
            return false;
        if (obj == this)
            return true;

        DriverParams cmp = (DriverParams) obj;
        return new EqualsBuilder().
        append(mId, cmp.mId).
        append(mCostPerKmDayTime, cmp.mCostPerKmDayTime).
        append(mCostPerKmNightTime, cmp.mCostPerKmNightTime).
        append(mCostPerStart, cmp.mCostPerStart).
        append(mCostPerWaitingHour, cmp.mCostPerWaitingHour).
        append(mAvailableSeatsCount, cmp.mAvailableSeatsCount).
        append(mPickupRadiusInTaxiMode, cmp.mPickupRadiusInTaxiMode).
        append(mPickupRadiusInHitchHikingMode, cmp.mPickupRadiusInHitchHikingMode).
        append(mLuggageAllowed, cmp.mLuggageAllowed).
        append(mPetAllowed, cmp.mPetAllowed).
        append(mSmokingAllowed, cmp.mSmokingAllowed).
        append(mCurrentVehicleNo, cmp.mCurrentVehicleNo).
        append(mDrivingMode, cmp.mDrivingMode).
        isEquals();
		
	}
	
	@Override
	public int hashCode() {

		// Appends the same fields as equals, so equal instances produce equal hash codes.
		return new HashCodeBuilder(17, 31). 
		// two prime numbers
		append(mId).
		append(mCostPerKmDayTime).
		append(mCostPerKmNightTime).
		append(mCostPerStart).
		append(mCostPerWaitingHour).
		append(mAvailableSeatsCount).
		append(mPickupRadiusInTaxiMode).
		append(mPickupRadiusInHitchHikingMode).
		append(mLuggageAllowed).
		append(mPetAllowed).
		append(mSmokingAllowed).
		append(mCurrentVehicleNo).
		append(mDrivingMode).
		toHashCode();

	}
	
	/**
	 * True only when every field, id included, is null, tested by comparing against a new instance
	 * whose fields all start null.
	 */
	public boolean isEmpty() {
		DriverParams emptyParams = new DriverParams();
		
		return this.equals(emptyParams);
	}
	
	@Override
	public String toString() {
		// Gson serialises the fields directly and skips nulls by default, so only set values show
		// up in the output.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
	
	public Float getCostPerKmDayTime() {
		return mCostPerKmDayTime;
	}

	public void setCostPerKmDayTime(Float cost) {
		mCostPerKmDayTime = cost;
	}

	public Float getCostPerKmNightTime() {
		return mCostPerKmNightTime;
	}

	public void setCostPerKmNightTime(Float cost) {
		mCostPerKmNightTime = cost;
	}

	public Float getCostPerStart() {
		return mCostPerStart;
	}

	public void setCostPerStart(Float cost) {
		mCostPerStart = cost;
	}

	public Float getCostPerWaitingHour() {
		return mCostPerWaitingHour;
	}

	public void setCostPerWaitingHour(Float cost) {
		mCostPerWaitingHour = cost;
	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	public Integer getAvailableSeatsCount() {
		return mAvailableSeatsCount;
	}

	public void setAvailableSeatsCount(Integer availableSeatsCount) {
		this.mAvailableSeatsCount = availableSeatsCount;
	}

	public Integer getPickupRadiusInTaxiMode() {
		return mPickupRadiusInTaxiMode;
	}

	public void setPickupRadiusInTaxiMode(Integer pickupRadiusInTaxiMode) {
		this.mPickupRadiusInTaxiMode = pickupRadiusInTaxiMode;
	}

	public Integer getPickupRadiusInHitchHikingMode() {
		return mPickupRadiusInHitchHikingMode;
	}

	public void setPickupRadiusInHitchHikingMode(
			Integer pickupRadiusInHitchHikingMode) {
		this.mPickupRadiusInHitchHikingMode = pickupRadiusInHitchHikingMode;
	}

	public Boolean isLuggageAllowed() {
		return mLuggageAllowed;
	}

	public void setLuggageAllowed(Boolean luggageAllowed) {
		this.mLuggageAllowed = luggageAllowed;
	}

	public Boolean isPetAllowed() {
		return mPetAllowed;
	}

	public void setPetAllowed(Boolean petAllowed) {
		this.mPetAllowed = petAllowed;
	}

	public Boolean isSmokingAllowed() {
		return mSmokingAllowed;
	}

	public void setSmokingAllowed(Boolean smokingAllowed) {
		this.mSmokingAllowed = smokingAllowed;
	}

	public Integer getCurrentVehicleNo() {
		return mCurrentVehicleNo;
	}

	public void setCurrentVehicleNo(Integer currentVehicleNo) {
		this.mCurrentVehicleNo = currentVehicleNo;
	}

	public Integer getDrivingMode() {
		return mDrivingMode;
	}

	public void setDrivingMode(Integer drivingMode) {
		this.mDrivingMode = drivingMode;
	}
	
	/**
	 * Fills only fields that are still null, so values already set, including merged ones, are
	 * kept. The id is left untouched, so after this call every field except the id is non-null.
	 */
	public void fillWithDefaultValues() {

		if (mLuggageAllowed == null) {
			mLuggageAllowed = true;
		}

		if (mPetAllowed == null) {
			mPetAllowed = false;
		}

		if (mSmokingAllowed == null) {
			mSmokingAllowed = false;
		}

		if (mAvailableSeatsCount == null) {
			mAvailableSeatsCount = 4;
		}

		if (mCostPerKmDayTime == null) {
			mCostPerKmDayTime = 2.20f; // TODO: by mod probably
		}

		if (mCostPerKmNightTime == null) {
			mCostPerKmNightTime = 3.30f; // TODO: by mod probably

		}

		if (mCostPerStart == null) {
			mCostPerStart = 6.10f; // TODO: by mod probably
		}

		if (mCostPerWaitingHour == null) {
			mCostPerWaitingHour = 36.00f; // TODO: by mod probably
		}

		if (mCurrentVehicleNo == null) {
			mCurrentVehicleNo = 0;
		}

		if (mDrivingMode == null) {
			// The driving mode default comes from Settings rather than from the constants declared
			// in this class.
			mDrivingMode = Settings.DRIVER_PARAMS_DEFAULT_VALUE_DRIVING_MODE;
		}

		if (mPickupRadiusInHitchHikingMode == null) {
			mPickupRadiusInHitchHikingMode = 3;
		}

		if (mPickupRadiusInTaxiMode == null) {
			mPickupRadiusInTaxiMode = 50;
		}

	}
}
