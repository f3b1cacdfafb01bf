/*
 * Reads a text asset through the application context, decodes it as UTF-8 and turns it into a
 * User, either through User.createFromJson or by a Gson round trip back to a JSON string. Both
 * public methods get their text from the private loader, which returns null when opening or
 * reading the asset throws an IOException.
 */
package pl.meldalia.autostop.mobile.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.User;

public class JsonFileUtils {

	private static String loadFileFromAssetsDir(String fileName) {
		String jsonUser;
		try {
			InputStream is;
			is = App.getAppContext().getAssets().open(fileName);

			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			jsonUser = new String(buffer, "UTF-8");		
		} catch (IOException ex) {
			ex.printStackTrace();
			jsonUser = null;
		}
		return jsonUser;
	}
	
	/**
	 * Returns null after logging an error when the asset cannot be read or when
	 * User.createFromJson gives null.
	 */
	public static User getUserFromJsonInAssetsDir(String fileName) {

		String jsonAppUser = loadFileFromAssetsDir(fileName);
		User user;
		if(jsonAppUser == null) {
			Log.e("JsonFileUtils", "getUserFromJsonInAssetsDir: No json user has been loaded from assets/"+fileName+".json file!!");
			user = null;
		} else {
			
			user = User.createFromJson(jsonAppUser);	
			if(user == null) {
				Log.e("JsonFileUtils", "getUserFromJsonInAssetsDir: Failed to create user from json file!!!!");
				user = null;
			}
		}

		return user;
	}
	
	/**
	 * Parses the asset text into a User with Gson and serializes it again, so the result holds
	 * only what the User class maps; an unreadable asset gives null at each step.
	 */
	public static String getJsonUserFromAssetsDir(String fileName) {

		String jsonUser = loadFileFromAssetsDir(fileName);
		Gson gson = new Gson();
		User user = gson.fromJson(jsonUser, User.class);
		String gsonUserJson = user == null ? null : gson.toJson(user);

		return gsonUserJson;
	}
	
}
