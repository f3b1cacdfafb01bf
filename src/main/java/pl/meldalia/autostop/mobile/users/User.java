/*
 * A mutable record of one user's profile, position, destination, role, ratings and offers, where
 * every field is a nullable wrapper and null means "not known". updateUserFromUser merges another
 * instance into this one by copying only non-null fields, and getUserDataThatDiffersFrom goes the
 * other way: it builds a sparse instance holding just the non-null fields that differ from a
 * reference user. equals and hashCode cover the fields, so isEmpty and hasOnlyId work by comparing
 * against fresh instances. Gson turns instances into JSON and back by reflecting over the fields.
 */
package pl.meldalia.autostop.mobile.users;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.vehicles.Vehicle;

public class User
{
	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_USER_TOKEN = "KEY_USER_TOKEN";
	public static final String KEY_USER_ROLE = "KEY_USER_ROLE";

	public static final String LOG_TAG = User.class.getSimpleName();
	/**
	 * Every field starts null. The merge and diff methods treat null as "absent", so a null field
	 * is never copied over a value that is set.
	 */
	private Integer mId = null;
	private String mName = null;
	private String mFullName = null;
	private String mEmail = null;
	private String mPhoneNo = null;
	private String mPassword = null;
	private Double mLocLat = null;
	private Double mLocLng = null;
	private Boolean mOnline = null;
	private Boolean mActive = null;
	private DateTime mLastSeenOnline = null;
	private Integer mRole = null;
	private Integer mGender = null;
	private Integer mBirthYear = null;
	private Vehicle mVehicle = null;
	private DriverParams mDriverParams = null;
	private PassengerParams mPassengerParams = null;
	private Float mAvgRating = null;
	private Integer mRatingsCount = null;
	private String mFacebookId = null;
	private String mGoogleId = null;
	private List<Offer> mOffersSent = null;
	private List<Offer> mOffersReceived = null;
	private Integer mUserPhotoVersion = null;
	private Integer mVehiclePhotoVersion = null;
	/**
	 * Besides a real coordinate or null, these can hold the EMPTY_DEST_LOC_*_VALUE sentinel, which
	 * marks a destination that was explicitly cleared.
	 */
	protected Double mDestLocLat = null;
	protected Double mDestLocLng = null;

	private String mToken = null;
	private String mAddress = null;
	private String mDestAddress = null;
	private Integer mEta = null;
	private Location mPreviousReferenceLocation = null;

	//roles
	public static final int ROLE_PASSENGER = 1;
	public static final int ROLE_DRIVER = 2;

	//driving modes
	public static final int DRIVING_MODE_TAXI = 3;
	public static final int DRIVING_MODE_HITCH_HIKE = 4;

	//genders
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	/**
	 * Sentinel pair written by setDestLocation(null). It is a non-null value, so
	 * updateUserFromUser copies it and a cleared destination survives a merge, where a plain null
	 * would be skipped. isDestLocationValid rejects any destination with either coordinate exactly
	 * -1.0.
	 */
	public static final Double EMPTY_DEST_LOC_LAT_VALUE = -1.0;
	public static final Double EMPTY_DEST_LOC_LNG_VALUE = -1.0;

	public Integer getId()
	{
		return mId;
	}

	public void setId(Integer id)
	{
		this.mId = id;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String email)
	{
		this.mEmail = email;
	}

	public String getPhoneNo()
	{
		return mPhoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.mPhoneNo = phoneNo;
	}

	/**
	 * Only the length is checked, so any nine or more characters pass: "123456789" is valid, while
	 * "12345678" or null is not.
	 */
	public boolean isPhoneNoValid()
	{
		return (mPhoneNo != null && mPhoneNo.length() >= 9);
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		this.mPassword = password;
	}

	/**
	 * Builds a new Location on each call from the stored pair and returns null unless both
	 * coordinates are set; the provider string is only a label.
	 */
	public Location getLocation()
	{
		Location userLocation = null;
		if (getLocLat() != null && getLocLng() != null)
		{
			userLocation = new Location("any provider");
			userLocation.setLatitude(getLocLat());
			userLocation.setLongitude(getLocLng());
		}
		return userLocation;
	}

	/**
	 * Same rule as getLocation: null unless both coordinates are present.
	 */
	public LatLng getLatLng()
	{
		return ((getLocLat() != null && getLocLng() != null) ? new LatLng(getLocLat(), getLocLng()) : null);
	}

	/**
	 * A null Location clears both coordinates, which through the other overload also drops the
	 * address.
	 */
	public void setLocation(Location location)
	{
		if (location == null)
		{
			setLocation(null, null);
		}
		else
		{
			this.setLocation(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * Once either coordinate is null the position is unknown, so the address is cleared with it. A
	 * non-null pair leaves mAddress as it was.
	 */
	public void setLocation(Double locLat, Double locLng)
	{
		this.mLocLat = locLat;
		this.mLocLng = locLng;
		if (getLocation() == null)
		{
			setAddress(null);
		}
	}

	public Double getLocLat()
	{
		return mLocLat;
	}

	public Double getLocLng()
	{
		return mLocLng;
	}

	public Boolean isOnline()
	{
		return mOnline;
	}

	protected void setOnline(Boolean online)
	{
		this.mOnline = online;
	}

	/**
	 * Public wrapper that exposes the protected setOnline.
	 */
	public void setOnlineForTestsOnly(Boolean online)
	{
		setOnline(online);
	}

	public Boolean isActive()
	{
		return mActive;
	}

	public void setActive(Boolean active)
	{
		this.mActive = active;
	}

	public void setLastSeenOnline(DateTime lastSeenOnline)
	{
		this.mLastSeenOnline = lastSeenOnline;
	}

	public DateTime getLastSeenOnline()
	{
		return mLastSeenOnline;
	}

	public Integer getRole()
	{
		return mRole;
	}

	public String getRoleName()
	{
		return getRoleName(mRole);
	}

	/**
	 * Returns literal, non-localized names: "NONE" for null, "DRIVER" or "PASSENGER", and
	 * "UNKNOWN_ROLE" for any other number, such as 3.
	 */
	public static String getRoleName(Integer role)
	{
		String roleName = "UNKNOWN_ROLE";

		if (role == null)
		{
			roleName = "NONE";
			return roleName;
		}

		switch (role)
		{
			case ROLE_DRIVER:
				roleName = "DRIVER";
				break;
			case ROLE_PASSENGER:
				roleName = "PASSENGER";
				break;
		}

		return roleName;
	}

	//polishGrammaticalCase: 2..7 select the grammatical case, anything else is the nominative
	public static String getRoleName(Integer role, int polishGrammaticalCase)
	{
		String roleName = "UNKNOWN_ROLE";

		if (role == null)
		{
			roleName = "NONE";
			return roleName;
		}

		// Unlike the one-argument overload, the names come from localized string resources. A null
		// role still yields the literal "NONE", and a role other than driver or passenger yields
		// "UNKNOWN_ROLE", whatever the case number.
		switch (role)
		{
			case ROLE_DRIVER:
				switch (polishGrammaticalCase)
				{
					case 2:
						roleName = App.getFromStrings(R.string.driver_dopelniacz);
						break;

					case 3:
						roleName = App.getFromStrings(R.string.driver_celownik);
						break;

					case 4:
						roleName = App.getFromStrings(R.string.driver_biernik);
						break;

					case 5:
						roleName = App.getFromStrings(R.string.driver_narzednik);
						break;

					case 6:
						roleName = App.getFromStrings(R.string.driver_miejscownik);
						break;

					case 7:
						roleName = App.getFromStrings(R.string.driver_wolacz);
						break;

					default:
						roleName = App.getFromStrings(R.string.driver_mianownik);
						break;
				}
				break;

			case ROLE_PASSENGER:
				switch (polishGrammaticalCase)
				{
					case 2:
						roleName = App.getFromStrings(R.string.passenger_dopelniacz);
						break;

					case 3:
						roleName = App.getFromStrings(R.string.passenger_celownik);
						break;

					case 4:
						roleName = App.getFromStrings(R.string.passenger_biernik);
						break;

					case 5:
						roleName = App.getFromStrings(R.string.passenger_narzednik);
						break;

					case 6:
						roleName = App.getFromStrings(R.string.passenger_miejscownik);
						break;

					case 7:
						roleName = App.getFromStrings(R.string.passenger_wolacz);
						break;

					default:
						roleName = App.getFromStrings(R.string.passenger_mianownik);
						break;
				}
				break;
		}

		return roleName;
	}

	public void setRole(Integer role)
	{
		this.mRole = role;
	}

	public String getFullName()
	{
		return mFullName;
	}

	public void setFullName(String fullName)
	{
		this.mFullName = fullName;
	}

	public Integer getGender()
	{
		return mGender;
	}

	public void setGender(Integer gender)
	{
		this.mGender = gender;
	}

	/**
	 * Returns null both when the gender is unset and when it holds a value other than GENDER_MALE
	 * or GENDER_FEMALE.
	 */
	public String getGenderName()
	{
		String genderName = null;
		if (getGender() != null)
		{
			switch (getGender())
			{
				case GENDER_MALE:
					genderName = App.getFromStrings(R.string.gender_male);
					break;

				case GENDER_FEMALE:
					genderName = App.getFromStrings(R.string.gender_female);
					break;
			}
		}
		return genderName;
	}

	public Integer getBirthYear()
	{
		return mBirthYear;
	}

	public void setBirthYear(Integer birthYear)
	{
		this.mBirthYear = birthYear;
	}

	/**
	 * Counts whole years from January 1 of the birth year to today, so the result is the current
	 * year minus the birth year on every day of that year. With birth year Y and today in year
	 * Y+30, it returns 30 even before the birthday.
	 */
	public Integer getAge()
	{
		Integer age = null;
		if (mBirthYear != null)
		{
			LocalDate birthdate = new LocalDate(mBirthYear, 1, 1);
			LocalDate now = new LocalDate();
			Years yearsAge = Years.yearsBetween(birthdate, now);
			age = yearsAge.getYears();
		}
		return age;
	}

	public Vehicle getVehicle()
	{
		return mVehicle;
	}

	/**
	 * Like the two params setters, this goes through a factory. updateUserFromUser relies on these
	 * setters to seed an empty nested object before merging into it.
	 */
	public void setVehicle(Vehicle vehicle)
	{
		this.mVehicle = Vehicle.createFromVehicle(vehicle);
	}

	public void setDriverParams(DriverParams driverParams)
	{
		mDriverParams = DriverParams.createFromParams(driverParams);
	}

	public DriverParams getDriverParams()
	{
		return mDriverParams;
	}

	public Float getAvgRating()
	{
		return mAvgRating;
	}

	public void setAvgRating(Float avgRating)
	{
		this.mAvgRating = avgRating;
	}

	public Integer getRatingsCount()
	{
		return mRatingsCount;
	}

	public void setRatingsCount(Integer ratingsCount)
	{
		this.mRatingsCount = ratingsCount;
	}

	public PassengerParams getPassengerParams()
	{
		return mPassengerParams;
	}

	public void setPassengerParams(PassengerParams passengerParams)
	{
		mPassengerParams = PassengerParams.createFromParams(passengerParams);
	}

	public List<Offer> getOffersSent()
	{
		return mOffersSent;
	}

	public void setOffersSent(List<Offer> offersSent)
	{
		this.mOffersSent = offersSent;
	}

	public List<Offer> getOffersReceived()
	{
		return mOffersReceived;
	}

	public void setOffersReceived(List<Offer> offersReceived)
	{
		this.mOffersReceived = offersReceived;
	}

	/**
	 * Received offers come first, then sent ones. Both lists must be set: the ArrayList copy
	 * constructor and addAll throw NullPointerException on a null list.
	 */
	public List<Offer> getAllUserOffers()
	{
		List<Offer> offers = new ArrayList<Offer>(mOffersReceived);
		offers.addAll(mOffersSent);
		return offers;
	}

	/**
	 * Returns the first sent offer whose offeree matches, or null when the list is unset or has no
	 * match.
	 */
	public Offer getOfferSentToUserId(int offereeId)
	{
		if (getOffersSent() != null)
		{
			Iterator<Offer> iterator = getOffersSent().iterator();
			while (iterator.hasNext())
			{
				Offer offerSent = iterator.next();
				if (offerSent.getOffereeId() == offereeId)
				{
					return offerSent;
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getOfferSentToUserId: the first received offer from that offerer, or null.
	 */
	public Offer getOfferReceivedFromUserId(int offererId)
	{
		if (getOffersReceived() != null)
		{
			Iterator<Offer> iterator = getOffersReceived().iterator();
			while (iterator.hasNext())
			{
				Offer offerReceived = iterator.next();
				if (offerReceived.getOffererId() == offererId)
				{
					return offerReceived;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the list was never set, but an empty list when it is set and nothing
	 * matches, so callers can tell "not loaded" from "no offers".
	 */
	public List<Offer> getOffersReceivedFromUserId(int offererId)
	{
		if (getOffersReceived() == null)
		{
			return null;
		}

		List<Offer> offers = new ArrayList<Offer>();
		for (Offer offerReceived : getOffersReceived())
		{
			if (offerReceived.getOffererId() == offererId)
			{
				offers.add(offerReceived);
			}
		}
		return offers;
	}

	/**
	 * Same contract as getOffersReceivedFromUserId, applied to the sent list and the offeree id.
	 */
	public List<Offer> getOffersSentToUserId(int offereeId)
	{
		if (getOffersSent() == null)
		{
			return null;
		}

		List<Offer> offers = new ArrayList<Offer>();
		for (Offer offerSent : getOffersSent())
		{
			if (offerSent.getOffereeId() == offereeId)
			{
				offers.add(offerSent);
			}
		}
		return offers;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public void setAddress(String address)
	{
		this.mAddress = address;
	}

	public String getDestAddress()
	{
		return mDestAddress;
	}

	public void setDestAddress(String address)
	{
		this.mDestAddress = address;
	}

	public String getFacebookId()
	{
		return mFacebookId;
	}

	public void setFacebookId(String facebookId)
	{
		this.mFacebookId = facebookId;
	}

	public String getGoogleId()
	{
		return mGoogleId;
	}

	public void setGoogleId(String googleId)
	{
		this.mGoogleId = googleId;
	}

	public String getToken()
	{
		return mToken;
	}

	public void setToken(String token)
	{
		this.mToken = token;
	}

	public Integer getUserPhotoVersion()
	{
		return mUserPhotoVersion;
	}

	public void setUserPhotoVersion(Integer mUserPhotoVersion)
	{
		this.mUserPhotoVersion = mUserPhotoVersion;
	}

	public Integer getVehiclePhotoVersion()
	{
		return mVehiclePhotoVersion;
	}

	public void setVehiclePhotoVersion(Integer mVehiclePhotoVersion)
	{
		this.mVehiclePhotoVersion = mVehiclePhotoVersion;
	}

	public Double getDestLocLat()
	{
		return mDestLocLat;
	}

	public Double getDestLocLng()
	{
		return mDestLocLng;
	}

	/**
	 * Clearing writes the sentinel pair, not null; see EMPTY_DEST_LOC_LAT_VALUE.
	 */
	public void clearDestinationLocation()
	{
		setDestLocation(null);
	}

	public void setDestLocation(Location location)
	{
		if (location != null)
		{
			this.setDestLocation(location.getLatitude(), location.getLongitude());
		}
		else
		{
			this.setDestLocation(EMPTY_DEST_LOC_LAT_VALUE, EMPTY_DEST_LOC_LNG_VALUE);
		}
	}

	/**
	 * isDestLocationValid fails both for null and for the sentinel, so the destination address is
	 * dropped in either case.
	 */
	public void setDestLocation(Double locLat, Double locLng)
	{
		this.mDestLocLat = locLat;
		this.mDestLocLng = locLng;

		if (!isDestLocationValid())
		{
			setDestAddress(null);
		}
	}

	/**
	 * Still returns a Location at (-1, -1) after clearDestinationLocation, because the sentinel is
	 * non-null. Callers that need a real destination must check isDestLocationValid instead.
	 */
	public Location getDestLocation()
	{
		Location userDestLocation = null;
		if (getDestLocLat() != null && getDestLocLng() != null)
		{
			userDestLocation = new Location("any provider");
			userDestLocation.setLatitude(getDestLocLat());
			userDestLocation.setLongitude(getDestLocLng());
		}
		return userDestLocation;
	}

	public boolean isDestLocationValid()
	{
		// The getDestLocation() null test runs first and guarantees both Doubles are non-null
		// before equals is called on them.
		return getDestLocation() != null && !getDestLocLat().equals(EMPTY_DEST_LOC_LAT_VALUE) && !getDestLocLng().equals(EMPTY_DEST_LOC_LNG_VALUE);
	}

	public Integer getEta()
	{
		return mEta;
	}

	public void setEta(Integer mEta)
	{
		this.mEta = mEta;
	}

	public Location getPreviousReferenceLocation()
	{
		return mPreviousReferenceLocation;
	}

	public void setPreviousReferenceLocation(Location mPreviousLocation)
	{
		this.mPreviousReferenceLocation = mPreviousLocation;
	}

	/**
	 * If either value is null, this leaves the stored reference location unchanged, unlike the
	 * Location overload, which accepts null.
	 */
	public void setPreviousReferenceLocation(Double locLat, Double locLng)
	{
		if (locLat != null && locLng != null)
		{
			this.mPreviousReferenceLocation = new Location("any_provider");
			mPreviousReferenceLocation.setLatitude(locLat);
			mPreviousReferenceLocation.setLongitude(locLng);
		}
	}

	public Float getLinearDistanceTo(User user)
	{
		// Distance in meters from Location.distanceTo. Returns null when the other user or their
		// position is missing. This user's own position must be set, or getLocation() returns null
		// and the call throws.
		return (user != null && user.getLocation() != null) ? (getLocation().distanceTo(user.getLocation())) : null;
	}

	//returns user instance created from param
	public static User createFromUser(User userData)
	{
		User appUser = new User();
		updateUserFromUser(appUser, userData);
		return appUser;
	}

	//update internal user data from param
	public void updateFromUser(User fromData)
	{
		updateUserFromUser(this, fromData);
	}

	/**
	 * Both arguments must be non-null; otherwise the method only logs an error. Each non-null
	 * source field overwrites the destination, and a null source field leaves the destination as
	 * it is. A partial source, such as one holding only an id and a position, therefore updates
	 * those two fields without wiping the rest.
	 */
	private static void updateUserFromUser(User userDst, User userSrc)
	{
		if (userSrc == null)
		{
			Log.e(LOG_TAG, "updateUserFromUser userSrc == null!!!");
		}
		else if (userDst == null)
		{
			Log.e(LOG_TAG, "updateUserFromUser userDst == null!!!");
		}
		else
		//not null params
		{
			//carefully check every field for null
			if (userSrc.getEta() != null)
			{
				userDst.setEta(userSrc.getEta());
			}
			if (userSrc.getAddress() != null)
			{
				userDst.setAddress(userSrc.getAddress());
			}
			if (userSrc.getAvgRating() != null)
			{
				userDst.setAvgRating(userSrc.getAvgRating());
			}
			if (userSrc.getBirthYear() != null)
			{
				userDst.setBirthYear(userSrc.getBirthYear());
			}
			// Nested params are merged into the destination's existing object rather than
			// replaced; an empty one is created first when the destination has none.
			if (userSrc.getDriverParams() != null)
			{
				if (userDst.getDriverParams() == null)
				{
					userDst.setDriverParams(new DriverParams());
				}
				userDst.getDriverParams().updateFromParams(userSrc.getDriverParams());
			}
			if (userSrc.getEmail() != null)
			{
				userDst.setEmail(userSrc.getEmail());
			}
			if (userSrc.getFacebookId() != null)
			{
				userDst.setFacebookId(userSrc.getFacebookId());
			}
			if (userSrc.getFullName() != null)
			{
				userDst.setFullName(userSrc.getFullName());
			}
			if (userSrc.getGender() != null)
			{
				userDst.setGender(userSrc.getGender());
			}
			if (userSrc.getGoogleId() != null)
			{
				userDst.setGoogleId(userSrc.getGoogleId());
			}
			if (userSrc.getId() != null)
			{
				userDst.setId(userSrc.getId());
			}
			if (userSrc.getLastSeenOnline() != null)
			{
				userDst.setLastSeenOnline(userSrc.getLastSeenOnline());
			}
			// Position is copied only as a complete pair. A non-null pair does not clear the
			// address copied above.
			if ((userSrc.getLocLat() != null) && (userSrc.getLocLng() != null))
			{
				userDst.setLocation(userSrc.getLocLat(), userSrc.getLocLng());
			}
			if (userSrc.getPreviousReferenceLocation() != null)
			{
				userDst.setPreviousReferenceLocation(userSrc.getPreviousReferenceLocation());
			}
			if ((userSrc.getDestLocLat() != null) && (userSrc.getDestLocLng() != null))
			{
				// This must run before the destination address copy below. If the source holds the
				// sentinel, setDestLocation clears the destination's address, and the next step
				// restores only an address the source itself has.
				userDst.setDestLocation(userSrc.getDestLocLat(), userSrc.getDestLocLng());
			}
			if (userSrc.getDestAddress() != null)
			{
				userDst.setDestAddress(userSrc.getDestAddress());
			}
			if (userSrc.getName() != null)
			{
				userDst.setName(userSrc.getName());
			}
			if (userSrc.getOffersReceived() != null)
			{
				// The list reference is assigned as is, so both users then hold the same list
				// object.
				userDst.setOffersReceived(userSrc.getOffersReceived());
			}
			if (userSrc.getOffersSent() != null)
			{
				userDst.setOffersSent(userSrc.getOffersSent());
			}
			if (userSrc.getPassengerParams() != null)
			{
				if (userDst.getPassengerParams() == null)
				{
					userDst.setPassengerParams(new PassengerParams());
				}
				userDst.getPassengerParams().updateFromParams(userSrc.getPassengerParams());
			}
			if (userSrc.getPassword() != null)
			{
				userDst.setPassword(userSrc.getPassword());
			}
			if (userSrc.getPhoneNo() != null)
			{
				userDst.setPhoneNo(userSrc.getPhoneNo());
			}
			if (userSrc.getRatingsCount() != null)
			{
				userDst.setRatingsCount(userSrc.getRatingsCount());
			}
			if (userSrc.getRole() != null)
			{
				userDst.setRole(userSrc.getRole());
			}
			if (userSrc.getVehicle() != null)
			{
				if (userDst.getVehicle() == null)
				{
					userDst.setVehicle(new Vehicle());
				}
				userDst.getVehicle().updateFromVehicle(userSrc.getVehicle());
			}
			if (userSrc.getToken() != null)
			{
				userDst.setToken(userSrc.getToken());
			}
			if (userSrc.isOnline() != null)
			{
				// isOnline's Boolean is copied through the protected setter, which is reachable
				// here because the method belongs to User.
				userDst.setOnline(userSrc.isOnline());
			}
			if (userSrc.isActive() != null)
			{
				userDst.setActive(userSrc.isActive());
			}
			if (userSrc.getUserPhotoVersion() != null)
			{
				userDst.setUserPhotoVersion(userSrc.getUserPhotoVersion());
			}
			if (userSrc.getVehiclePhotoVersion() != null)
			{
				userDst.setVehiclePhotoVersion(userSrc.getVehiclePhotoVersion());
			}
		}

	}

	//compares location with passed user instance
	public boolean hasSameLocationAs(User user, Integer precission)
	{
		// The initial true is always overwritten by one of the branches below.
		boolean areLocsTheSame = true;

		// Both users must have both coordinates set: Double.equals is called on the other user's
		// values, and the BigDecimal branch unboxes all four.
		if (precission == null)
		{
			if (user.getLocLat().equals(getLocLat()) && user.getLocLng().equals(getLocLng()))
			{
				L.d("locations are the same with infinite precission");
				areLocsTheSame = true;
			}
			else
			{
				L.d("locations are NOT the same with infinite precission");
				areLocsTheSame = false;
			}
		}
		else
		{
			//prepare this data
			Double thisTruncatedLocLat = (new BigDecimal(getLocLat())).setScale(precission, BigDecimal.ROUND_HALF_UP).doubleValue();
			Double thisTruncatedLocLng = (new BigDecimal(getLocLng())).setScale(precission, BigDecimal.ROUND_HALF_UP).doubleValue();

			//prepare other user data
			Double userTruncatedLocLat = (new BigDecimal(user.getLocLat())).setScale(precission, BigDecimal.ROUND_HALF_UP).doubleValue();
			Double userTruncatedLocLng = (new BigDecimal(user.getLocLng())).setScale(precission, BigDecimal.ROUND_HALF_UP).doubleValue();

			//compare
			if (thisTruncatedLocLat.equals(userTruncatedLocLat) && thisTruncatedLocLng.equals(userTruncatedLocLng))
			{
				L.d("locations are the same with precission (" + precission + ")");
				areLocsTheSame = true;
			}
			else
			{
				L.d("locations are NOT the same with precission (" + precission + ")");
				areLocsTheSame = false;
			}
		}

		return areLocsTheSame;
	}

	/**
	 * Writes the fields directly, bypassing the setters, so no sentinel or factory is involved.
	 * The result equals a fresh User, and isEmpty returns true afterwards.
	 */
	public void nullAllData()
	{
		L.d("nulling all user data");
		mActive = null;
		mAvgRating = null;
		mBirthYear = null;
		mDriverParams = null;
		mEmail = null;
		mFacebookId = null;
		mFullName = null;
		mGender = null;
		mGoogleId = null;
		mId = null;
		mLastSeenOnline = null;
		mLocLat = null;
		mLocLng = null;
		mAddress = null;
		mName = null;
		mOffersReceived = null;
		mOffersSent = null;
		mOnline = null;
		mPassengerParams = null;
		mPassword = null;
		mPhoneNo = null;
		mRatingsCount = null;
		mRole = null;
		mToken = null;
		mVehicle = null;
		mUserPhotoVersion = null;
		mVehiclePhotoVersion = null;
		mDestLocLat = null;
		mDestLocLng = null;
		mDestAddress = null;
		mEta = null;
		mPreviousReferenceLocation = null;
	}

	/**
	 * Mutates this instance and returns it for chaining. It keeps email, phone, password, full
	 * name, role, gender, birth year, position, destination, online flag, social ids, vehicle and
	 * params, and drops server-assigned or derived values such as id, token, ratings and offers.
	 */
	public User nullAppUserDataNotCommitableToServer()
	{
		L.d("nulling not commitable data");

		setAddress(null);
		setDestAddress(null);
		setAvgRating(null);
		setId(null);
		setLastSeenOnline(null);
		setRatingsCount(null);
		setToken(null);
		setName(null);
		setActive(null);
		setOffersReceived(null);
		setOffersSent(null);
		setUserPhotoVersion(null);
		setVehiclePhotoVersion(null);
		setEta(null);
		setPreviousReferenceLocation(null);

		return this;
	}

	/**
	 * Only the offer lists are dropped; everything else stays for storing.
	 */
	public User nullAppUserDataNotCommitableToStore()
	{
		L.d("nulling not commitable data");

		setOffersReceived(null);
		setOffersSent(null);
		return this;
	}

	/**
	 * Same as nullAppUserDataNotCommitableToStore, but the ETA is also dropped.
	 */
	public User nullOnlineUserDataNotCommitableToStore()
	{
		L.d("nulling not commitable data");

		setEta(null);
		setOffersReceived(null);
		setOffersSent(null);
		return this;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so a null argument returns false before the cast.
		if (!(obj instanceof User))
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}

		User cmpUser = (User) obj;

		// Compares all fields; nested params, the vehicle and the offer lists are compared through
		// their own equals.
		return new EqualsBuilder().append(mActive, cmpUser.mActive).append(mAddress, cmpUser.mAddress).append(mDestAddress, cmpUser.mDestAddress).append(mAvgRating, cmpUser.mAvgRating).append(mBirthYear, cmpUser.mBirthYear).append(mDriverParams, cmpUser.mDriverParams).append(mEmail, cmpUser.mEmail).append(mFacebookId, cmpUser.mFacebookId).append(mFullName, cmpUser.mFullName).append(mGender, cmpUser.mGender).append(mGoogleId, cmpUser.mGoogleId).append(mId, cmpUser.mId).append(mLastSeenOnline, cmpUser.mLastSeenOnline).append(mLocLat, cmpUser.mLocLat).append(mLocLng, cmpUser.mLocLng).append(mName, cmpUser.mName).append(mOffersReceived, cmpUser.mOffersReceived).append(mOffersSent, cmpUser.mOffersSent).append(mOnline, cmpUser.mOnline).append(mPassengerParams, cmpUser.mPassengerParams).append(mPassword, cmpUser.mPassword).append(mPhoneNo, cmpUser.mPhoneNo).append(mRatingsCount, cmpUser.mRatingsCount).append(mRole, cmpUser.mRole).append(mToken, cmpUser.mToken).append(mVehicle, cmpUser.mVehicle).append(mUserPhotoVersion, cmpUser.mUserPhotoVersion).append(mVehiclePhotoVersion, cmpUser.mVehiclePhotoVersion).append(mDestLocLat, cmpUser.mDestLocLat).append(mDestLocLng, cmpUser.mDestLocLng).append(mEta, cmpUser.mEta).append(mPreviousReferenceLocation, cmpUser.mPreviousReferenceLocation).isEquals();
	}

	@Override
	public int hashCode()
	{
		// 17 and 31 are the builder's odd seed and multiplier. mDestAddress is not hashed, which
		// still keeps equal users at equal hashes because equals checks a superset of these
		// fields.
		return new HashCodeBuilder(17, 31).append(mActive).append(mAddress).append(mAvgRating).append(mBirthYear).append(mDriverParams).append(mEmail).append(mFacebookId).append(mFullName).append(mGender).append(mGoogleId).append(mId).append(mLastSeenOnline).append(mLocLat).append(mLocLng).append(mName).append(mOffersReceived).append(mOffersSent).append(mOnline).append(mPassengerParams).append(mPassword).append(mPhoneNo).append(mRatingsCount).append(mRole).append(mToken).append(mVehicle).append(mUserPhotoVersion).append(mVehiclePhotoVersion).append(mDestLocLat).append(mDestLocLng).append(mEta).append(mPreviousReferenceLocation).toHashCode();
	}

	/**
	 * True only when every compared field is null. A user whose destination was cleared to the
	 * sentinel is therefore not empty.
	 */
	public boolean isEmpty()
	{
		return this.equals(new User());
	}

	/**
	 * True only when the id is set and every other compared field is null.
	 */
	public boolean hasOnlyId()
	{
		boolean result = false;
		if (getId() != null)
		{
			User emptyUser = new User();
			emptyUser.setId(getId());
			if (this.equals(emptyUser))
			{
				result = true;
			}
		}
		return result;
	}

	//gets fields from this that differs from passed
	public User getUserDataThatDiffersFrom(User compareToUser)
	{
		// With a null reference user, this instance itself is returned rather than a new one, so
		// changes to the result change this user.
		User diffUser = this;
		if (compareToUser == null)
		{
			//not ok
			Log.w(LOG_TAG, "compareToUser == null; maybe ok but maybe some kind of trecherous bug");
		}
		else
		{
			//create empty user to fill with data from this if they differ
			diffUser = new User();
			// Each field is reported only when it is non-null here and not equal to the other
			// user's value. For example, email "a" against null is reported, while null against
			// "b" is omitted, so a diff can never express clearing a field. The id is never
			// compared, so the result never carries it.
			if (this.getAddress() != null)
			{
				if (!this.getAddress().equals(compareToUser.getAddress()))
				{
					diffUser.setAddress(this.getAddress());
				}
			}
			if (this.getDestAddress() != null)
			{
				if (!this.getDestAddress().equals(compareToUser.getDestAddress()))
				{
					diffUser.setDestAddress(this.getDestAddress());
				}
			}
			if (this.getAvgRating() != null)
			{
				if (!this.getAvgRating().equals(compareToUser.getAvgRating()))
				{
					diffUser.setAvgRating(this.getAvgRating());
				}
			}

			if (this.getBirthYear() != null)
			{
				if (!this.getBirthYear().equals(compareToUser.getBirthYear()))
				{
					diffUser.setBirthYear(this.getBirthYear());
				}
			}
			// Empty params are skipped. Differing params are replaced by their own field-level
			// diff, not copied whole.
			if (this.getDriverParams() != null && !this.getDriverParams().isEmpty())
			{
				if (!this.getDriverParams().equals(compareToUser.getDriverParams()))
				{
					diffUser.setDriverParams(this.getDriverParams().getParamsDataThatDiffersFrom((compareToUser.getDriverParams())));
				}
			}
			if (this.getEmail() != null)
			{
				if (!this.getEmail().equals(compareToUser.getEmail()))
				{
					diffUser.setEmail(this.getEmail());
				}
			}
			if (this.getFacebookId() != null)
			{
				if (!this.getFacebookId().equals(compareToUser.getFacebookId()))
				{
					diffUser.setFacebookId(this.getFacebookId());
				}
			}
			if (this.getFullName() != null)
			{
				if (!this.getFullName().equals(compareToUser.getFullName()))
				{
					diffUser.setFullName(this.getFullName());
				}
			}
			if (this.getGender() != null)
			{
				if (!this.getGender().equals(compareToUser.getGender()))
				{
					diffUser.setGender(this.getGender());
				}
			}
			if (this.getGoogleId() != null)
			{
				if (!this.getGoogleId().equals(compareToUser.getGoogleId()))
				{
					diffUser.setGoogleId(this.getGoogleId());
				}
			}
			if (this.getLastSeenOnline() != null)
			{
				if (!this.getLastSeenOnline().equals(compareToUser.getLastSeenOnline()))
				{
					diffUser.setLastSeenOnline(this.getLastSeenOnline());
				}
			}
			// Position is compared exactly (null precision). A missing position on the other user
			// also counts as a difference.
			if (this.getLocation() != null && (compareToUser.getLocation() == null || !this.hasSameLocationAs(compareToUser, null)))
			{
				diffUser.setLocation(this.getLocation());
			}
			// Destinations are compared with primitive double inequality. A cleared destination is
			// reported as the sentinel location, and setDestLocation then leaves the diff's
			// destination address null.
			if (this.getDestLocation() != null && (compareToUser.getDestLocation() == null || this.getDestLocation().getLatitude() != compareToUser.getDestLocation().getLatitude() || this.getDestLocation().getLongitude() != compareToUser.getDestLocation().getLongitude()))
			{
				diffUser.setDestLocation(this.getDestLocation());
			}
			if (this.getName() != null)
			{
				if (!this.getName().equals(compareToUser.getName()))
				{
					diffUser.setName(this.getName());
				}
			}
			// Empty offer lists are never reported, even if the other user holds a non-empty list.
			if (this.getOffersReceived() != null && !this.getOffersReceived().isEmpty())
			{
				if (!this.getOffersReceived().equals(compareToUser.getOffersReceived()))
				{
					diffUser.setOffersReceived(this.getOffersReceived());
				}
			}
			if (this.getOffersSent() != null && !this.getOffersSent().isEmpty())
			{
				if (!this.getOffersSent().equals(compareToUser.getOffersSent()))
				{
					diffUser.setOffersSent(this.getOffersSent());
				}
			}
			if (this.getPassengerParams() != null && !this.getPassengerParams().isEmpty())
			{
				if (!this.getPassengerParams().equals(compareToUser.getPassengerParams()))
				{
					diffUser.setPassengerParams(this.getPassengerParams().getParamsDataThatDiffersFrom(compareToUser.getPassengerParams()));
				}
			}
			if (this.getPassword() != null)
			{
				if (!this.getPassword().equals(compareToUser.getPassword()))
				{
					diffUser.setPassword(this.getPassword());
				}
			}
			if (this.getPhoneNo() != null)
			{
				if (!this.getPhoneNo().equals(compareToUser.getPhoneNo()))
				{
					diffUser.setPhoneNo(this.getPhoneNo());
				}
			}
			if (this.getRatingsCount() != null)
			{
				if (!this.getRatingsCount().equals(compareToUser.getRatingsCount()))
				{
					diffUser.setRatingsCount(this.getRatingsCount());
				}
			}
			if (this.getRole() != null)
			{
				if (!this.getRole().equals(compareToUser.getRole()))
				{
					diffUser.setRole(this.getRole());
				}
			}
			if (this.getVehicle() != null && !this.getVehicle().isEmpty())
			{
				if (!this.getVehicle().equals(compareToUser.getVehicle()))
				{
					diffUser.setVehicle(this.getVehicle().getVehicleDataThatDiffersFrom(compareToUser.getVehicle()));
				}
			}
			if (this.getToken() != null)
			{
				if (!this.getToken().equals(compareToUser.getToken()))
				{
					diffUser.setToken(this.getToken());
				}
			}
			if (this.isOnline() != null)
			{
				if (!this.isOnline().equals(compareToUser.isOnline()))
				{
					diffUser.setOnline(this.isOnline());
				}
			}
			if (this.isActive() != null)
			{
				if (!this.isActive().equals(compareToUser.isActive()))
				{
					diffUser.setActive(this.isActive());
				}
			}
			if (this.getUserPhotoVersion() != null)
			{
				if (!this.getUserPhotoVersion().equals(compareToUser.getUserPhotoVersion()))
				{
					diffUser.setUserPhotoVersion(this.getUserPhotoVersion());
				}
			}
			if (this.getVehiclePhotoVersion() != null)
			{
				if (!this.getVehiclePhotoVersion().equals(compareToUser.getVehiclePhotoVersion()))
				{
					diffUser.setVehiclePhotoVersion(this.getVehiclePhotoVersion());
				}
			}
			if (this.getEta() != null)
			{
				if (!this.getEta().equals(compareToUser.getEta()))
				{
					diffUser.setEta(this.getEta());
				}
			}
			if (this.getPreviousReferenceLocation() != null)
			{
				// Only the coordinates are compared. A reference location that differs in other
				// Location fields is not reported.
				if (compareToUser.getPreviousReferenceLocation() == null || this.getPreviousReferenceLocation().getLatitude() != compareToUser.getPreviousReferenceLocation().getLatitude() || this.getPreviousReferenceLocation().getLongitude() != compareToUser.getPreviousReferenceLocation().getLongitude())
				{
					diffUser.setPreviousReferenceLocation(this.getPreviousReferenceLocation());
				}
			}
		}

		return diffUser;
	}

	public boolean hasMinimalSetOfDataTo(UserAbilityType abilityType)
	{
		boolean result = true;

		// abilityType must not be null: a switch on a null enum throws NullPointerException.
		switch (abilityType)
		{
			case ABLE_TO_LOG_IN:
				//must have name and password and role
				if (TextUtils.isEmpty(getName()) || TextUtils.isEmpty(getPassword()) || getRole() == null)
				{
					result = false;
				}
				break;

			case ABLE_TO_ACT_AS_DRIVER:
				//must have id, phone no, driver role and both params
				if (getId() == null || TextUtils.isEmpty(getPhoneNo()) || getRole() == null || getRole() != User.ROLE_DRIVER || getPassengerParams() == null || getDriverParams() == null)
				{
					result = false;
				}
				break;

			case ABLE_TO_ACT_AS_PASSENGER:
				//must have id, phone no, passenger role and both params
				if (getId() == null || TextUtils.isEmpty(getPhoneNo()) || getRole() == null || getRole() != User.ROLE_PASSENGER || getPassengerParams() == null || getDriverParams() == null)
				{
					result = false;
				}
				break;

			case ABLE_TO_BE_LOGGED_IN_AS_DRIVER:
				//must have id and phone no and name and be logged in as driver
				if (getId() == null || TextUtils.isEmpty(getPhoneNo()) || TextUtils.isEmpty(getName()) || getRole() == null || getRole() != User.ROLE_DRIVER)
				{
					result = false;
				}
				break;

			case ABLE_TO_BE_LOGGED_IN_AS_PASSENGER:
				//must have id and phone no and name and be logged in as passenger
				if (getId() == null || TextUtils.isEmpty(getPhoneNo()) || TextUtils.isEmpty(getName()) || getRole() == null || getRole() != User.ROLE_PASSENGER)
				{
					result = false;
				}
				break;

			// Returns false for any constant not handled above.
			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * The abilities checked by hasMinimalSetOfDataTo; each selects a different set of required
	 * fields.
	 */
	public static enum UserAbilityType
	{
		ABLE_TO_LOG_IN, ABLE_TO_ACT_AS_DRIVER, ABLE_TO_ACT_AS_PASSENGER, ABLE_TO_BE_LOGGED_IN_AS_DRIVER, ABLE_TO_BE_LOGGED_IN_AS_PASSENGER,
	}

	/**
	 * Callback with one no-argument method, so the fetched data is not passed through it.
	 */
	public static interface OnUserDatafetch
	{
		void onSuccessUserDataFetch();
	}

	public String serializeToJson()
	{
		// Gson's defaults skip null fields and static constants, so the JSON keys are the
		// m-prefixed names of the fields that are set. createFromJson reads the same names back.
		Gson g = new Gson();
		return g.toJson(this);
	}

	@Override
	public String toString()
	{
		String logStr;

		// In release builds this returns an empty string, so logging a User prints nothing.
		// Otherwise it prints pretty JSON of every set field, password and token included.
		if (Settings.isRelease())
		{
			logStr = "";
		}
		else
		{
			Gson g = new GsonBuilder().setPrettyPrinting().create();
			logStr = g.toJson(this);
		}

		return logStr;
	}

	public String toBasicDataString()
	{
		// Works on a merged copy, so this instance keeps its vehicle, params and offers. Unlike
		// toString, the output is pretty-printed in release builds too.
		User basicAppUserData = createFromUser(this);
		basicAppUserData.setVehicle(null);
		basicAppUserData.setDriverParams(null);
		basicAppUserData.setPassengerParams(null);
		basicAppUserData.setOffersReceived(null);
		basicAppUserData.setOffersSent(null);
		Gson g = new GsonBuilder().setPrettyPrinting().create();
		return g.toJson(basicAppUserData);
	}

	public static User createFromJson(String jsonUser)
	{
		Gson g = new Gson();
		// Gson returns null for null or empty input and throws JsonSyntaxException on malformed
		// JSON. The warnings below only log; the object or null is returned either way.
		User convertedUser = g.fromJson(jsonUser, User.class);
		if (convertedUser == null)
		{
			L.wt("created user from json is null!!!");
		}
		else
		{
			if (convertedUser.getId() == null)
			{
				L.wt("created user from json has id equals null!!!");
			}
		}
		return convertedUser;
	}

	public Integer getDrivingMode()
	{
		// Only a valid destination gives hitch-hike mode. A null or cleared destination gives taxi
		// mode.
		return isDestLocationValid() ? DRIVING_MODE_HITCH_HIKE : DRIVING_MODE_TAXI;
	}

	//returns passenger role or, for a driver, the taxi / hitch hike driving mode
	public int getSubRole()
	{
		// getRole() is unboxed for the == test, so a null role throws NullPointerException. Any
		// non-driver role maps to ROLE_PASSENGER. The values 1, 3 and 4 are distinct, so one int
		// tells passenger, taxi driver and hitch-hike driver apart.
		return getRole() == ROLE_DRIVER ? getDrivingMode() : ROLE_PASSENGER;
	}
}
