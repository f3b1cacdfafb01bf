/*
 * Holds a passenger's optional trip preferences, pet and luggage, where null means unspecified.
 * The static updateParamsFromParams merges the set values of one object into another and backs
 * both the copy helper and the in-place update helper. getParamsDataThatDiffersFrom builds a
 * partial object holding only the changed values. The id takes part in equality but is never
 * copied by the merge.
 */
package pl.meldalia.autostop.mobile.users;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PassengerParams {
	
	protected static final String LOG_TAG = PassengerParams.class.getSimpleName();
	
	protected Integer mId = null;
	protected Boolean mWithPet = null;
	protected Boolean mWithLuggage = null;

	/**
	 * Copies only non-null preferences, so a null in the source never clears the destination, and
	 * the id is not copied. A null argument only logs an error and changes nothing.
	 */
	public static void updateParamsFromParams(PassengerParams paramsDst, PassengerParams paramsSrc){
		if(paramsSrc == null){
			Log.e(LOG_TAG, "updateParamsFromParams userSrc == null!!!");
		} else if(paramsDst == null){
			Log.e(LOG_TAG, "updateParamsFromParams userDst == null!!!");
		} else {
			if(paramsSrc.isWithLuggage() != null){
				paramsDst.setWithLuggage(paramsSrc.isWithLuggage());
			}
			if(paramsSrc.isWithPet() != null){
				paramsDst.setWithPet(paramsSrc.isWithPet());
			}
		}
	}
	
	public void updateFromParams(PassengerParams fromData){
		updateParamsFromParams(this, fromData);
	}
	
	public static PassengerParams createFromParams(PassengerParams paramsData){
		// The copy keeps a null id, and a null source yields empty params.
		PassengerParams copiedParams = new PassengerParams();
		updateParamsFromParams(copiedParams, paramsData);
		return copiedParams;
	}
	
	public PassengerParams getParamsDataThatDiffersFrom(PassengerParams compareToParams){
		// Returns this same instance, not a copy, when compareToParams is null. Otherwise a value
		// counts as changed even when the other side's value is null: luggage true against false
		// gives a result with luggage true and pet null.
		PassengerParams diffParams = this;
		if(compareToParams == null){
			Log.w(LOG_TAG, "compareToParams == null; maybe ok but maybe some kind of trecherous bug");
		} else {
			diffParams = new PassengerParams();
			//copy every value that is set here and differs from the compared params
			if(isWithLuggage() != null && !isWithLuggage().equals(compareToParams.isWithLuggage())){
				diffParams.setWithLuggage(isWithLuggage());
			}
			if(isWithPet() != null && !isWithPet().equals(compareToParams.isWithPet())){
				diffParams.setWithPet(isWithPet());
			}
		}
		return diffParams;
	}
	
	public void nullAllData(){
		mId = null;
		mWithLuggage = null;
		mWithPet = null;
	}
	
	//accessors ------------------------------------------------------------------------------------

	public Integer getId() {
		return mId;
	}
		
	public void setId(Integer id) {
		mId = id;
	}
	
	public Boolean isWithPet() {
		return mWithPet;
	}

	public void setWithPet(Boolean isWithPet) {
		mWithPet = isWithPet;
	}
	
	public Boolean isWithLuggage() {
		return mWithLuggage;
	}

	public void setWithLuggage(Boolean isWithLuggage) {
		mWithLuggage = isWithLuggage;
	}

	// object attrs ---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof PassengerParams)){
			return false;
		}
		if(obj==this){
			return true;
		}
		PassengerParams cmp = (PassengerParams)obj;
		return new EqualsBuilder()
					.append(mId, cmp.mId)
					.append(mWithPet, cmp.mWithPet)
					.append(mWithLuggage, cmp.mWithLuggage)
					.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).
				append(mId).
				append(mWithPet).
				append(mWithLuggage).
	            toHashCode();
	}
	
	/**
	 * True only when the id and both preferences are null.
	 */
	public boolean isEmpty(){
		return equals(new PassengerParams());
	}
	
	//gson, parcel ----------------------------------------------------------------------------------------------------------------------
	
	public void fillWithDefaultValues(){
		// Replaces only unset preferences with false; the id is left as it is.
		if(mWithLuggage == null){
			mWithLuggage = false;
		}
		if(mWithPet == null){
			mWithPet =  false;
		}
	}

	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String rawJson = gson.toJson(this);
		return rawJson;
	}
}
