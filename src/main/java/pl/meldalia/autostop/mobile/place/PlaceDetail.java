package pl.meldalia.autostop.mobile.place;

import java.util.ArrayList;

/**
 * The "result" object of a Google Places details response, as PlaceUtils.placeDetailSearch reads
 * it: id, place_id, name, reference, icon (an image URL), formatted_address, types and
 * geometry.location.lat/lng. Nothing reads place_id, reference or types back, so they are not kept.
 */
public class PlaceDetail
{
	private String mId;
	private String mName;
	private String mIcon;
	private String mFormattedAddress;
	private Geometry mGeometry;

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		this.mId = id;
	}

	public void setPlaceId(String placeId)
	{
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public void setReference(String reference)
	{
	}

	/**
	 * URL of the place type icon, downloaded by BitmapUtils.downloadImageTask.
	 */
	public String getIcon()
	{
		return mIcon;
	}

	public void setIcon(String icon)
	{
		this.mIcon = icon;
	}

	public String getFormattedAddress()
	{
		return mFormattedAddress;
	}

	public void setFormattedAddress(String formattedAddress)
	{
		this.mFormattedAddress = formattedAddress;
	}

	public void setTypes(ArrayList<String> types)
	{
	}

	public Geometry getGeometry()
	{
		return mGeometry;
	}

	public void setGeometry(Geometry geometry)
	{
		this.mGeometry = geometry;
	}

	/**
	 * "geometry" of a details result; only its location is kept.
	 */
	public static class Geometry
	{
		private Location mLocation;

		public Geometry()
		{
		}

		/**
		 * Builds the geometry of a known point, as MapService does for the stored destination.
		 */
		public Geometry(double lat, double lng)
		{
			mLocation = new Location();
			mLocation.setLat(lat);
			mLocation.setLng(lng);
		}

		public Location getLocation()
		{
			return mLocation;
		}

		public void setLocation(Location location)
		{
			this.mLocation = location;
		}
	}

	/**
	 * "geometry.location" of a details result, in degrees.
	 */
	public static class Location
	{
		private double mLat;
		private double mLng;

		public double getLat()
		{
			return mLat;
		}

		public void setLat(double lat)
		{
			this.mLat = lat;
		}

		public double getLng()
		{
			return mLng;
		}

		public void setLng(double lng)
		{
			this.mLng = lng;
		}
	}
}
