/*
 * Converts SparseArray and ArrayList collections to JSON with Gson and back again. Most methods go
 * through a list of strings: each item becomes its toString() output, and that list is written as
 * a JSON array of strings. The reverse methods read that array and parse each string again, either
 * into an Offer or into a type the caller supplies. The class holds no state. Every method returns
 * null, not an empty collection, when its input is null or empty.
 */
package pl.meldalia.autostop.mobile.utils;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.users.Offer;

public class SerializeUtils {
	public static final String LOG_TAG = SerializeUtils.class.getSimpleName();
	
	/**
	 * Keys are dropped: only the values' toString() output is kept. A round trip through
	 * jsonToSparseArray therefore works only if each value's toString() writes JSON that Gson can
	 * read back into an Offer.
	 */
	public static <T> String sparseArrayToJson(SparseArray<T> sparseArray) {		
		String jsonOfSparseArray=null;
		
		if(sparseArray != null && sparseArray.size() != 0) {
			List<String> stringList = SerializeUtils.sparseArrayToStringsList(sparseArray);
			Gson gson = new GsonBuilder().create();
			jsonOfSparseArray = gson.toJson(stringList);
		}
		
		return jsonOfSparseArray;
	}
	
	public static <T> List<String> sparseArrayToStringsList(SparseArray<T> sparseArray) {
		List<String> stringList = null;
		
        if(sparseArray != null && sparseArray.size() != 0) {
        	stringList = new ArrayList<String>();
			T item = null;
            // Values are visited by index, so they come out in ascending key order. Null values
            // are skipped, so the list can be shorter than size(). If every value is null, the
            // list is empty but not null.
            for (int iterator = 0; iterator < sparseArray.size(); iterator++) {
            	item = sparseArray.valueAt(iterator);
            	if(item != null)
            		stringList.add(item.toString());
            }
        }
		
		return stringList;
	}
	
	/**
	 * Unlike arrayListToJson, each item is first reduced to its toString() text, so the JSON holds
	 * strings rather than the items' fields.
	 */
	public static <T> String arrayListToJsonOfStringsList(ArrayList<T> list) {
		String json=null;
		if(list != null && !list.isEmpty()) {
			List<String> stringList = SerializeUtils.arrayListToStringsList(list);
			
	        Gson gson = new GsonBuilder().create();
	        json = gson.toJson(stringList);	 
		}
		
		return json;
	}
	
	public static <T> String arrayListToJson(ArrayList<T> list) {
		String json=null;
		if(list != null && !list.isEmpty()) {
	        // Gson is given an explicit list Type instead of taking the type from the runtime
	        // object.
	        Type type = new TypeToken<ArrayList<T>>(){}.getType();
	        Gson gson = new Gson();
	        json = gson.toJson(list, type);	 
		}
		
		return json;
	}
	
	public static <T> List<String> arrayListToStringsList(ArrayList<T> list) {
		List<String> stringList = null;
		
        if(list != null && !list.isEmpty()) {
        	stringList = new ArrayList<String>();
            for (T item : list) {
                if(item!= null)
                	stringList.add(item.toString());
            }
        }
		
		return stringList;
	}
	
	public static SparseArray<Offer> jsonToSparseArray(String json) {
		SparseArray<Offer> sparseArray=null;
		
		if(json != null && !json.isEmpty()) {
			
			Gson gson = new Gson();
	        Type stringListType = new TypeToken<List<String>>(){}.getType();

	        // Expects a JSON array of strings, such as the output of sparseArrayToJson. Malformed
	        // JSON makes Gson throw JsonSyntaxException, which is not caught here.
	        List<String> offerStringList = gson.fromJson(json, stringListType);
			
			if(offerStringList != null && offerStringList.size() > 0)
				sparseArray = Offer.stringsListToSparseArray(offerStringList);
		}
		
		return sparseArray;
	}
	
	public static SparseArray<Offer> stringsListToSparseArray(List<String> offerStringList) {
		SparseArray<Offer> sparseArray = null;
		
		if(offerStringList != null && !offerStringList.isEmpty()) {
			
			Offer newOffer = null;
			Gson gson = new Gson();
			sparseArray = new SparseArray<Offer>();
			// Each string is parsed into one Offer and stored under its getId(). Offers without an
			// id are skipped. A repeated id overwrites the earlier entry. The result can be an
			// empty but non-null SparseArray.
			for (String offerString : offerStringList) {
				
				newOffer = gson.fromJson(offerString, Offer.class);
				if(newOffer != null && newOffer.getId() != null)
					sparseArray.put(newOffer.getId(), newOffer);
			}
		}else
			sparseArray = null;
		
		return sparseArray;
	}
	
	/**
	 * The given Type is applied to each single string, so it must describe one element, not the
	 * whole list.
	 */
	public static <T> ArrayList<T> stringsListToArrayList(List<String> stringList, Type arrayListOfType) {
		ArrayList<T> arrayList = null;
		
		if(stringList != null && !stringList.isEmpty()) {
			L.i(LOG_TAG, "list="+stringList.toString());
			Gson gson = new Gson();
			arrayList = new ArrayList<T>();
			T newItem;
			for (String stringJson : stringList) {
				L.i(LOG_TAG, "str from list="+stringJson);
				// The parsing is all or nothing. One unparseable string discards everything parsed
				// so far, and the method returns null.
				try {
					newItem = gson.fromJson(stringJson, arrayListOfType);
					if(newItem != null)
						arrayList.add(newItem);
				}catch(JsonSyntaxException e) {
					L.e(LOG_TAG, "probably wrong type has been given as an argument!! Exception = " + e.getMessage());
					arrayList = null;
					break;
				}
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Here the Type describes the whole list, and the JSON is one array of objects, such as the
	 * output of arrayListToJson. An empty array such as [] gives null.
	 */
	public static <T> ArrayList<T> jsonToArrayList(String json, Type arrayListOfType) {
		ArrayList<T> list = null;
		
		if(json != null && !json.isEmpty()) {
			Gson gson = new Gson();
			
			list = gson.fromJson(json, arrayListOfType);
			
			L.v(LOG_TAG, "restored from json list = "+list);
			
			if(list == null || list.size() <= 0)
				list = null;
		} else
			L.e(LOG_TAG, "json == null OR empty!!");
		
		return list;
	}
}
