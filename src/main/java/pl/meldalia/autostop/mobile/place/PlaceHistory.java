/*
 * Maps integer keys to MyPlace objects in a serializable HashMap. saveMyPlace rejects a null key
 * or value and overwrites any entry under that key. getMyPlace returns null for a null or absent
 * key. getHistory exposes the live map, and setHistory replaces it and returns this for chaining.
 */
package pl.meldalia.autostop.mobile.place;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;

public class PlaceHistory implements Serializable
{
	private static final long serialVersionUID = 8777462954719390727L;
	
	/**
	 * A HashMap keeps the field Serializable, which SparseArray is not.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, MyPlace> mHistory = new HashMap<Integer, MyPlace>();
	
	public boolean saveMyPlace(Integer keyId, MyPlace object)
	{
		if(keyId == null || object == null)
		{
			return false;
		}
		
		// an existing entry under the same key is replaced
		if(mHistory.containsKey(keyId))
			mHistory.remove(keyId);
		mHistory.put(keyId, object);
		
		return true;
	}

	public MyPlace getMyPlace(Integer keyId)
	{
		if(keyId != null)
		{
			if(mHistory.containsKey(keyId))
				return mHistory.get(keyId);
		}
		
		return null;
	}
	
	public HashMap<Integer, MyPlace> getHistory()
	{
		return mHistory;
	}

	/**
	 * The passed map is stored as is; later changes to it by the caller show up here.
	 */
	public PlaceHistory setHistory(HashMap<Integer, MyPlace> mHistory)
	{
		this.mHistory = mHistory;
		return this;
	}
}
