/*
 * Reads the server time from a Retrofit Response by parsing its "Date" header. It uses one
 * SimpleDateFormat held by a private singleton instance.
 */
package pl.meldalia.autostop.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.meldalia.autostop.mobile.configuration.Settings;

import retrofit.client.Header;
import retrofit.client.Response;

public class HttpUtils {

	private static final String LOG_TAG = "" + HttpUtils.class.getSimpleName();
	protected final SimpleDateFormat mHttpHeaderDateFormat; 
	
	private static final HttpUtils INSTANCE = new HttpUtils();
	
	private HttpUtils() {
		// The pattern covers weekday, day, month, year, time and zone. Settings.HTTP_HEADER_LOCALE
		// sets the language expected for the day and month names.
		mHttpHeaderDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Settings.HTTP_HEADER_LOCALE);
	}
	
	public static Date getResponseDateTimeFromHeader(final Response response) {
		Date date = null;
		// find header "Date"
		String responseDateString = null;
		for (Header header: response.getHeaders()) {
			// Exact, case-sensitive name match; the first "Date" header found wins.
			if (header.getName() != null && header.getName().equals("Date")) {
				responseDateString = header.getValue();
				break;
			}
		}
		// null is returned when the header is missing or fails to parse; a ParseException is only
		// printed.
		if (responseDateString != null) {			
			try {
				date = INSTANCE.mHttpHeaderDateFormat.parse(responseDateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
}
