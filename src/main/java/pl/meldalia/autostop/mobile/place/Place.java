package pl.meldalia.autostop.mobile.place;

import java.io.Serializable;

import pl.meldalia.autostop.mobile.enumeration.PlaceType;

/**
 * One row of the destination search: a search result, a recent or favourite place, or a
 * separator / "view more" row (types NONE, MORE_FAVORITE, MORE_RECENT), which carry only the type.
 * Stored with Gson inside PlaceHistory, so only plain fields are kept.
 */
public class Place implements Serializable
{
	private static final long serialVersionUID = 5408322591738560137L;

	private String mDescription;
	private PlaceType mPlaceType;
	/**
	 * Drawable id of a favourite's icon, set by DestinationUtils.
	 */
	private int mIcon;
	/**
	 * Google Places place_id, used for the details lookup and to find a favourite to delete.
	 */
	private String mPlaceId;

	public Place()
	{
	}

	public Place(PlaceType placeType)
	{
		this.mPlaceType = placeType;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	public PlaceType getPlaceType()
	{
		return mPlaceType;
	}

	public void setPlaceType(PlaceType placeType)
	{
		this.mPlaceType = placeType;
	}

	public int getIcon()
	{
		return mIcon;
	}

	public void setIcon(int icon)
	{
		this.mIcon = icon;
	}

	public String getPlaceId()
	{
		return mPlaceId;
	}

	public void setPlaceId(String placeId)
	{
		this.mPlaceId = placeId;
	}
}
