package pl.meldalia.autostop.mobile.utils;

import java.util.Calendar;

/**
 * Measures wall-clock time since the last start(). Before start() the origin is 0, so the elapsed
 * value equals the current epoch millis.
 */
public class Timer {
    private long mTimerStart;
    
    public void start() { //start liczenia od 0
		Calendar calendar = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
		mTimerStart = calendar.getTimeInMillis();
    }
    
    public long getElapsedTimeInMillis() { //czas w milisekundach
		Calendar calendar = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
		long elapsed = calendar.getTimeInMillis() - mTimerStart;
		
		return elapsed;
    }
    
    public float getElapsedTimeInSeconds() {
		// For example, 1500 ms gives 1.5f.
		float seconds = getElapsedTimeInMillis() / 1000f;
		
		return seconds;
    }
}
