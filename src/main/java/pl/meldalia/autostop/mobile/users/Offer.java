/*
 * Holds one lift offer between two users: the two user ids, pickup and destination coordinates, a
 * numeric status from the constants below, an expiration counter in seconds, distance covered and
 * both ratings, with every field nullable. Instances move between components either as Gson JSON,
 * whose keys are the Java field names, or through an Android Parcel, where the Parcel constructor
 * and writeToParcel must handle the same fields in the same order. Status helpers classify an
 * offer as open or already rated, and the rating check asks the app's offer service for the
 * current user's role in the offer. Equality and hashing cover every field except the expiration
 * counter.
 */
package pl.meldalia.autostop.mobile.users;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Setters do no validation, so any field may be null at any time; helpers that unbox a field need
 * that field set first.
 */
public class Offer implements Parcelable {

	/**
	 * Status codes kept in mStatus, each mapped by getStatusName to its constant name; codes 1 to
	 * 14 cover the lift lifecycle and codes from 100 up mark closure.
	 */
	public static final int STATUS_NONE_OR_ANY=0;
	public static final int STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE=1;
	public static final int STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER=2;
	public static final int STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER=3;
	public static final int STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER=4;
	public static final int STATUS_LIFT_REQUEST_EXPIRED=5;
	public static final int STATUS_LIFT_REQUEST_CONFIRMED_BY_PASSENGER=6;	
	public static final int STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER=7;
	public static final int STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER=8;
	public static final int STATUS_WAITING_FOR_PICKUP=9;
	
	public static final int STATUS_PICKUP_CANCELLED_BY_PASSENGER=10;
	public static final int STATUS_PICKUP_CANCELLED_BY_DRIVER=11;
	public static final int STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION=12;
	public static final int STATUS_LIFT_IN_PROGRESS=13;
	public static final int STATUS_LIFT_FINISHED=14;
	
	public static final int STATUS_CLOSED=100;
	public static final int STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE=101;

	/**
	 * Built as an anonymous ArrayList subclass whose initializer block adds each code, so the
	 * subclass declares its own serialVersionUID. It holds both closure codes and every rejection,
	 * cancellation and expiry code, but not STATUS_LIFT_FINISHED.
	 */
	public static final ArrayList<Integer> CLOSING_STATUSES_LIST = new ArrayList<Integer>(){
		private static final long serialVersionUID = 6355958559847305501L;
		{
			add(STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER);
			add(STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER);
			add(STATUS_LIFT_REQUEST_EXPIRED);			
			add(STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER);
			add(STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER);
			add(STATUS_PICKUP_CANCELLED_BY_PASSENGER);
			add(STATUS_PICKUP_CANCELLED_BY_DRIVER);
			add(STATUS_CLOSED);
			add(STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE);
		}
	};
	
	/**
	 * Selectors for getFormattedTimeToExpire; any value other than TIME_FORMAT_SHORT gets the
	 * localized long form.
	 */
	public static final int TIME_FORMAT_SHORT=5001;
	public static final int TIME_FORMAT_NORMAL=5002;
	
	protected Integer mId = null;
	protected Integer mOffererId = null;
	protected Integer mOffereeId = null;
	/**
	 * Seconds left until expiry; left out of equals and hashCode, and it must be non-null before
	 * adjustExpirationCounter or getFormattedTimeToExpire is called.
	 */
	protected Integer mExpirationCounter = null;
	protected Long mCreatedAtDateInMillis = null;
	protected Double mPickupLocLat = null;
	protected Double mPickupLocLng = null;
	protected Double mDestLocLat = null;
	protected Double mDestLocLng = null;
	protected Integer mStatus = null;
	
	protected Float mDistCovered = null;
	protected Integer mDriverRating = null;	
	protected Integer mPassengerRating = null;

	public Offer() {
	}
	
	/**
	 * Rebuilds an offer from data written by writeToParcel: each field is preceded by a presence
	 * byte, 0 meaning null and anything else meaning a value follows. The reads must keep the same
	 * field order as the writes, or every later field is misread.
	 */
	protected Offer(Parcel in) {
		if (in.readByte() == 0) {
			mId = null;
		} else {
			mId = in.readInt();
		}
		if (in.readByte() == 0) {
			mOffererId = null;
		} else {
			mOffererId = in.readInt();
		}
		if (in.readByte() == 0) {
			mOffereeId = null;
		} else {
			mOffereeId = in.readInt();
		}
		if (in.readByte() == 0) {
			mExpirationCounter = null;
		} else {
			mExpirationCounter = in.readInt();
		}
		if (in.readByte() == 0) {
			mCreatedAtDateInMillis = null;
		} else {
			mCreatedAtDateInMillis = in.readLong();
		}
		if (in.readByte() == 0) {
			mPickupLocLat = null;
		} else {
			mPickupLocLat = in.readDouble();
		}
		if (in.readByte() == 0) {
			mPickupLocLng = null;
		} else {
			mPickupLocLng = in.readDouble();
		}
		if (in.readByte() == 0) {
			mDestLocLat = null;
		} else {
			mDestLocLat = in.readDouble();
		}
		if (in.readByte() == 0) {
			mDestLocLng = null;
		} else {
			mDestLocLng = in.readDouble();
		}
		if (in.readByte() == 0) {
			mStatus = null;
		} else {
			mStatus = in.readInt();
		}
		if (in.readByte() == 0) {
			mDistCovered = null;
		} else {
			mDistCovered = in.readFloat();
		}
		if (in.readByte() == 0) {
			mDriverRating = null;
		} else {
			mDriverRating = in.readInt();
		}
		if (in.readByte() == 0) {
			mPassengerRating = null;
		} else {
			mPassengerRating = in.readInt();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null before the cast.
		if(!(obj instanceof Offer)){
			return false;
		}
		if(obj==this){
			return true;
		}
		Offer cmp = (Offer)obj;
		// Compares all fields except mExpirationCounter, so two offers differing only in time left
		// are equal; hashCode uses the same field list, which keeps the two consistent.
		return new EqualsBuilder()
					.append(mId, cmp.mId)
					.append(mOffererId, cmp.mOffererId)
					.append(mOffereeId, cmp.mOffereeId)
					.append(mCreatedAtDateInMillis, cmp.mCreatedAtDateInMillis)
					.append(mPickupLocLat, cmp.mPickupLocLat)
					.append(mPickupLocLng, cmp.mPickupLocLng)
					.append(mDestLocLat, cmp.mDestLocLat)
					.append(mDestLocLng, cmp.mDestLocLng)	
					.append(mStatus, cmp.mStatus)
					.append(mDistCovered, cmp.mDistCovered)					
					.append(mDriverRating, cmp.mDriverRating)
					.append(mPassengerRating, cmp.mPassengerRating)
					.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).
				append(mId).
				append(mOffererId).
				append(mOffereeId).
				append(mCreatedAtDateInMillis).
				append(mPickupLocLat).
				append(mPickupLocLng).
				append(mDestLocLat).
				append(mDestLocLng).
				append(mStatus).
	            append(mDistCovered).
				append(mDriverRating).
				append(mPassengerRating).
	            toHashCode();
	}                             
	
	/**
	 * True when every field that equals compares is null; an offer with only its expiration
	 * counter set still counts as empty.
	 */
	public boolean isEmpty(){
		return equals(new Offer());
	}

	public String getStatusName(){
		return getStatusName(mStatus);
	}
	
	/**
	 * Null gives "NONE" and a code without a constant gives "UNKNOWN_STATUS"; any other code gives
	 * its constant's name, so 13 yields "STATUS_LIFT_IN_PROGRESS".
	 */
	public static String getStatusName(Integer status){
	    String result = "";
	    if(status == null){
	    	result = "NONE";
	    }else{
		    switch(status){
		    	case STATUS_NONE_OR_ANY: result ="STATUS_NONE_OR_ANY"; break;
				case STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE: result ="STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE"; break;
				case STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER: result ="STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER"; break;
				case STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER: result ="STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER"; break;
				case STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER: result ="STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER"; break;
				case STATUS_LIFT_REQUEST_EXPIRED: result ="STATUS_LIFT_REQUEST_EXPIRED"; break;
				case STATUS_LIFT_REQUEST_CONFIRMED_BY_PASSENGER: result ="STATUS_LIFT_REQUEST_CONFIRMED_BY_PASSENGER"; break;
				case STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER: result ="STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER"; break;
				case STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER: result ="STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER"; break;
				case STATUS_WAITING_FOR_PICKUP: result ="STATUS_WAITING_FOR_PICKUP"; break;
				
				case STATUS_PICKUP_CANCELLED_BY_PASSENGER: result ="STATUS_PICKUP_CANCELLED_BY_PASSENGER"; break;
				case STATUS_PICKUP_CANCELLED_BY_DRIVER: result ="STATUS_PICKUP_CANCELLED_BY_DRIVER"; break;
				case STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION: result ="STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION"; break;
				case STATUS_LIFT_IN_PROGRESS: result ="STATUS_LIFT_IN_PROGRESS"; break;
				case STATUS_LIFT_FINISHED: result ="STATUS_LIFT_FINISHED"; break;
				
				case STATUS_CLOSED: result ="STATUS_CLOSED"; break;
				case STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE: result ="STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE"; break;
				default: result ="UNKNOWN_STATUS";
		    }
	    }
		return result;
	}
	
	/**
	 * True for every lifecycle code from 1 to 14 and for STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE;
	 * STATUS_CLOSED, STATUS_NONE_OR_ANY and unlisted codes end with false. The switch unboxes
	 * mStatus, so the status must be set.
	 */
	public boolean isOpen() {
		boolean isOpen=false;
		switch(mStatus){
			case STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE:						
			case STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER:					
			case STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER:  
			case STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER:		
			case STATUS_LIFT_REQUEST_EXPIRED:
			case STATUS_LIFT_REQUEST_CONFIRMED_BY_PASSENGER:
			case STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER:
			case STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER:	
			case STATUS_WAITING_FOR_PICKUP:					
			case STATUS_PICKUP_CANCELLED_BY_PASSENGER:
			case STATUS_PICKUP_CANCELLED_BY_DRIVER:
			case STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION:
			case STATUS_LIFT_IN_PROGRESS:								 
			case STATUS_LIFT_FINISHED:	
			case STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE:
				isOpen=true;
				break;
			case STATUS_CLOSED:				
				break;
		}
		return isOpen;
	}
	
	public boolean isAlreadyRatedByMe(){
		boolean alreadyRated = false;
		// Only statuses 14, 100 and 101 can carry a rating; any other status returns false after a
		// debug log. The comparisons unbox getStatus(), so the status must be set.
		if( getStatus()==STATUS_LIFT_FINISHED || getStatus()==STATUS_CLOSED || getStatus()==STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE){ //only finished rides
			Integer appUserRole = App.getOfferService().getAppUserRoleInOffer(this);			
			if( appUserRole==null ){
				L.e("appUserRole == null!! assuming that offer hasn't been reted by me");
			}else{
				// Each side rates the other: a passenger has rated once the driver rating exists,
				// and a driver once the passenger rating exists. A null or unknown role logs an
				// error and leaves the result false.
				switch(appUserRole){
					case User.ROLE_PASSENGER:
						alreadyRated = (getDriverRating()!=null);
						break;
					case User.ROLE_DRIVER:
						alreadyRated = (getPassengerRating()!=null);
						break;
					default: L.e("unknown role = "+appUserRole+"!!! assuming that offer hasn't been reted by me"); 
				}
			}
		} else {
			L.d("false due to wrong status");
		}
		return alreadyRated;
	}

	//accessotrs ------------------------------------------------------------------------------------
	
	public Integer getId() {
		return mId;
	}
	public void setId(Integer id) {
		mId = id;
	}
	public Integer getOffererId() {
		return mOffererId;
	}
	public void setOffererId(Integer offererId) {
		mOffererId = offererId;
	}
	public Integer getOffereeId() {
		return mOffereeId;
	}
	public void setOffereeId(Integer offereeId) {
		mOffereeId = offereeId;
	}
	public Double getPickupLocLat() {
		return mPickupLocLat;
	}
	public void setPickupLocLat(Double pickupLocLat) {
		mPickupLocLat = pickupLocLat;
	}
	public Double getPickupLocLng() {
		return mPickupLocLng;
	}
	public void setPickupLocLng(Double pickupLocLng) {
		mPickupLocLng = pickupLocLng;
	}
	public Double getDestLocLat() {
		return mDestLocLat;
	}
	public void setDestLocLat(Double destLocLat) {
		mDestLocLat = destLocLat;
	}
	public Double getDestLocLng() {
		return mDestLocLng;
	}
	public void setDestLocLng(Double destLocLng) {
		mDestLocLng = destLocLng;
	}
	public Integer getStatus() {
		return mStatus;
	}
	public void setStatus(Integer status) {
		mStatus = status;
	}
	public Integer getExpirationCounter() {
		return mExpirationCounter;
	}
	public void setExpirationCounter(Integer expirationCounter) {
		this.mExpirationCounter = expirationCounter;
	}
	public Long getCreatedAtDateInMillis() {
		return mCreatedAtDateInMillis;
	}
	public void setCreatedAtDateInMillis(Long createdAtInMillis) {
		this.mCreatedAtDateInMillis = createdAtInMillis;
	}
	public Float getDistCovered() {
		return mDistCovered;
	}
	public void setDistCovered(Float distCovered) {
		mDistCovered = distCovered;
	}
	
	/**
	 * Unlike getPickupLocation this does no null check, so both pickup coordinates must be set
	 * before calling.
	 */
	public LatLng getPickupLatLng(){
		return new LatLng(mPickupLocLat, mPickupLocLng);
	}
	
	public LatLng getDestLatLng(){
		return new LatLng(mDestLocLat, mDestLocLng);
	}

	/**
	 * Returns null unless both coordinates are present; the provider string is only the label the
	 * Location constructor requires.
	 */
	public Location getPickupLocation(){
		Location loc = null;
		if(mPickupLocLat != null && mPickupLocLng != null){
			loc = new Location("any provider");
			loc.setLatitude(mPickupLocLat);
			loc.setLongitude(mPickupLocLng);
		}
		return loc;
	}
	
	public Location getDestLocation(){
		Location loc = null;
		if(mDestLocLat != null && mDestLocLng != null){
			loc = new Location("any provider");
			loc.setLatitude(mDestLocLat);
			loc.setLongitude(mDestLocLng);
		}
		return loc;
	}
	
	public Integer getDriverRating() {
		return mDriverRating;
	}

	public void setDriverRating(Integer driverRating) {
		this.mDriverRating = driverRating;
	}

	public Integer getPassengerRating() {
		return mPassengerRating;
	}

	public void setPassengerRating(Integer passengerRating) {
		this.mPassengerRating = passengerRating;
	}
	
	
	//custom accessotrs ------------------------------------------------------------------------------------
	
	public void adjustExpirationCounter(int sec){
		mExpirationCounter=mExpirationCounter + sec;
	}
	
	/**
	 * Turns the counter into days, hours, minutes and seconds: normalizedStandard with the dayTime
	 * type carries 3725 seconds over to 1 h 2 min 5 s, which the short form prints as "1h. 2m.
	 * 5s.". Zero fields are left out, except that a zero counter still prints its seconds, as
	 * "0s.".
	 */
	public String getFormattedTimeToExpire(int timeFormat){
		Seconds secondsToExpire =  Seconds.seconds(getExpirationCounter());
		Period periodToExpire = new Period(secondsToExpire);
		PeriodFormatter dhms = null;
		switch(timeFormat){
			case TIME_FORMAT_SHORT:
			{
				 dhms = new PeriodFormatterBuilder()
				    .appendDays()
				    .appendSuffix("d.", "d.")
				    .appendSeparator(" ")
				    .appendHours()
				    .appendSuffix("h.", "h.")
				    .appendSeparator(" ")
				    .appendMinutes()
				    .appendSuffix("m.", "m.")
				    .appendSeparator(" ")
				    .appendSeconds()
				    .appendSuffix("s.", "s.")
				    .toFormatter();
				break;
			}
			default:
			{
				 dhms = new PeriodFormatterBuilder()
				    .appendDays()
				    .appendSuffix(" "+App.getFromStrings(R.string.days), " "+App.getFromStrings(R.string.day))
				    .appendSeparator(" ")
				    .appendHours()
				    .appendSuffix(" h.", " h.")
				    .appendSeparator(" ")
				    .appendMinutes()
				    .appendSuffix(" min.", " min.")
				    .appendSeparator(" ")
				    .appendSeconds()
				    .appendSuffix(" s.", " s.")
				    .toFormatter();
				break;
			}
		}
	    // dhms cannot be null here, because the default branch covers every format value that is
	    // not TIME_FORMAT_SHORT.
	    return dhms.print(periodToExpire.normalizedStandard(PeriodType.dayTime()));
		
	}
	
	//gson, parcel ---------------------------------------------------------------------------------------------
	
	public String toStringPretty(){
		// Gives the same JSON as toString, only indented; keys are the Java field names such as
		// mId, the same names createFromJson reads back.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String outStr = gson.toJson(this);
		return outStr;
	}
	
	@Override
	public String toString(){
		Gson gson = new GsonBuilder().create();
		String outStr = gson.toJson(this);
		return outStr;
	}
	
	/**
	 * Keys must match the field names; Gson leaves absent keys null and returns null for null or
	 * empty input.
	 */
	public static Offer createFromJson(String jsonUser){		
		Gson gson = new Gson();
		Offer result = gson.fromJson(jsonUser, Offer.class);
		return result;
	}
	
	/**
	 * Expects a JSON array of strings, each string itself holding one offer's JSON. A null, empty
	 * or empty-array input yields null instead of an empty SparseArray, so callers must check for
	 * null.
	 */
	public static SparseArray<Offer> jsonToSparseArray(String json){
		Gson gson = new Gson();
		Type stringsListType = new TypeToken<List<String>>(){}.getType();
		List<String> stringsList = gson.fromJson(json, stringsListType);
		SparseArray<Offer> result = (stringsList != null && stringsList.size()>0) ? stringsListToSparseArray(stringsList) : null;
		return result;
	}

	
	/**
	 * Keys the result by offer id; entries that parse to null or lack an id are dropped, and when
	 * an id repeats, the later entry replaces the earlier one.
	 */
	public static SparseArray<Offer> stringsListToSparseArray(List<String> list){
		Gson gson = new Gson();
		SparseArray<Offer> out = new SparseArray<Offer>();		
		for (String jsonOffer : list){
			Offer user = gson.fromJson(jsonOffer, Offer.class);
			if( user!=null && user.getId()!=null ){
				out.put(user.getId(), user);
			}
		}	
		return out;
	}
	
	/**
	 * Parcelable factory that rebuilds offers through the Parcel constructor.
	 */
	public static final Creator<Offer> CREATOR = new Creator<Offer>() {
		@Override
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		@Override
		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes a presence byte, 0 for null and 1 for set, and then the value if set, in the
		// exact order the Parcel constructor reads them; adding a field means changing both in
		// step.
		if (mId == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mId);
		}
		if (mOffererId == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mOffererId);
		}
		if (mOffereeId == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mOffereeId);
		}
		if (mExpirationCounter == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mExpirationCounter);
		}
		if (mCreatedAtDateInMillis == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeLong(mCreatedAtDateInMillis);
		}
		if (mPickupLocLat == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeDouble(mPickupLocLat);
		}
		if (mPickupLocLng == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeDouble(mPickupLocLng);
		}
		if (mDestLocLat == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeDouble(mDestLocLat);
		}
		if (mDestLocLng == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeDouble(mDestLocLng);
		}
		if (mStatus == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mStatus);
		}
		if (mDistCovered == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeFloat(mDistCovered);
		}
		if (mDriverRating == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mDriverRating);
		}
		if (mPassengerRating == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeInt(mPassengerRating);
		}
	}
}
