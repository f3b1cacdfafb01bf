/*
 * Holds two lists of Place entries, recent and favourite, and is serializable so it can be stored
 * inside PlaceHistory. The add methods reject null and report whether the item was stored;
 * duplicates are kept in order of addition. Getters return the live lists, so changes made by
 * callers affect this object, and setters replace a list outright, including with null.
 */
package pl.meldalia.autostop.mobile.place;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyPlace implements Serializable
{
	private static final long serialVersionUID = -3241014673009244290L;
	/**
	 * Both lists start empty, so the getters return non-null until a setter passes null.
	 */
	private List<Place> mRecents = new ArrayList<Place>();
	private List<Place> mFavorites = new ArrayList<Place>();
	
//-------------------------------------------------------------------------------
	public boolean addRecent(Place item)
	{
		if(item != null)
		{
			mRecents.add(item);
			return true;
		}
		return false;
	}
	
	public boolean addFavorite(Place item)
	{
		if(item != null)
		{
			mFavorites.add(item);
			return true;
		}
		return false;
	}
//-------------------------------------------------------------------------------	
	public List<Place> getRecents()
	{
		return mRecents;
	}

	public List<Place> getFavourites()
	{
		return mFavorites;
	}
	
//-------------------------------------------------------------------------------	
	public void setRecents(List<Place> mRecents)
	{
		this.mRecents = mRecents;
	}
	
	public void setFavorites(List<Place> mFavorites)
	{
		this.mFavorites = mFavorites;
	}
}
