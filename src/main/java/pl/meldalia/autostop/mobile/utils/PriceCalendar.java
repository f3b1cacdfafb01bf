package pl.meldalia.autostop.mobile.utils;

import android.text.TextUtils;
import android.text.format.Time;

import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.users.DriverParams;
import pl.meldalia.autostop.mobile.users.User;

/**
 * Chooses between a driver's day and night price per km using the device clock and a fixed holiday
 * list.
 */
public class PriceCalendar {
	
	/** The Constant DAY_TIME_START. */
	private static final int DAY_TIME_START = 6;
	
	/** The Constant DAY_TIME_END. */
	private static final int DAY_TIME_END = 22;
	
	// format: yyyy-MM-dd
	/** The Constant NEW_YEAR. */
	private static final String NEW_YEAR = "2015-01-01";
		
	/** The Constant EPIPHANY. */
	private static final String EPIPHANY = "2015-01-06";
	
	/** The Constant EASTER_DAY. */
	private static final String EASTER_DAY = "2015-04-05";
	
	/** The Constant EASTER_MONDAY. */
	private static final String EASTER_MONDAY = "2015-04-06";
	
	/** The Constant LABOR_DAY_MAY_DAY. */
	private static final String LABOR_DAY_MAY_DAY = "2015-05-01";
	
	/** The Constant CONSTITUTION_DAY. */
	private static final String CONSTITUTION_DAY = "2015-05-03";
	
	/** The Constant WHIT_SUNDAY. */
	private static final String WHIT_SUNDAY = "2015-05-24";
	
	/** The Constant CORPUS_CHRISTI. */
	private static final String CORPUS_CHRISTI = "2015-06-04";
	
	/** The Constant ASSUMPTION_OF_MARY. */
	private static final String ASSUMPTION_OF_MARY = "2015-08-15";
	
	/** The Constant ALL_SAINT_DAY. */
	private static final String ALL_SAINT_DAY = "2015-11-01";
	
	/** The Constant INDEPENDENCE_DAY. */
	private static final String INDEPENDENCE_DAY = "2015-11-11";
	
	/** The Constant CHRISTMAS_DAY. */
	private static final String CHRISTMAS_DAY = "2015-12-25";
	
	/** The Constant SECOND_DAY_OF_CHRISTMAS. */
	private static final String SECOND_DAY_OF_CHRISTMAS = "2015-12-26";
	
	/** The Constant SUNDAY. */
	private static final int SUNDAY = 0;
	
	/** The Constant SATURDAY. */
	private static final int SATURDAY = 6;

	/**
	 * Gets the current price per km.
	 *
	 * @param user the user
	 * @return the current price per km
	 */
	public static Float getCurrentPricePerKm(User user){
		if(user != null){
			DriverParams params = user.getDriverParams();
			if(params != null){
				// The rate depends on the moment of the call. Null when there is no user or no
				// driver params.
				return isNightTimePrice()?params.getCostPerKmNightTime():params.getCostPerKmDayTime();
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the current img res id of price per km.
	 *
	 * @return the current img res id of price per km
	 */
	public static int getCurrentImgResIdOfPricePerKm(){
		// The icon follows the same rule as the rate, so the two stay in step.
		return isNightTimePrice() ?R.drawable.ic_per_night_time_bw:R.drawable.ic_per_km_bw;
	}
	
    /**
     * Checks if is night time price.
     *
     * @return true, if is night time price
     */
    public static boolean isNightTimePrice(){
    	// Any one of night, weekend or holiday switches to the night rate, so Saturday noon is
    	// billed as night.
    	return isNightTime() || isWeekend() || isHoliday();
    }
    
    /**
     * Check current time is night time
     *
     * @return true, if is night time
     */
    public static boolean isNightTime(){
    	Time time = new Time();
    	time.setToNow();
    	// Night runs from 22:00 to 05:59 local time. For example, 21:59 is day, 22:00 and 05:59
    	// are night, and 06:00 is day.
    	return time.hour>=DAY_TIME_END||time.hour<DAY_TIME_START;
    }
    
    /**
     * Check current date is a holiday
     *
     * @return true, if is holiday
     */
    public static boolean isHoliday(){
    	Time time = new Time();
    	time.setToNow(); 
    	String curDay = time.format("%Y-%m-%d");
    	// Exact match on the full year-month-day string, so a holiday counts only when the year
    	// matches the constant as well.
    	return TextUtils.equals(curDay, NEW_YEAR) || TextUtils.equals(curDay, EPIPHANY)
    	|| TextUtils.equals(curDay, EASTER_DAY) || TextUtils.equals(curDay, EASTER_MONDAY)
    	|| TextUtils.equals(curDay, LABOR_DAY_MAY_DAY) || TextUtils.equals(curDay, CONSTITUTION_DAY)
    	|| TextUtils.equals(curDay, WHIT_SUNDAY) || TextUtils.equals(curDay, CORPUS_CHRISTI)
    	|| TextUtils.equals(curDay, ASSUMPTION_OF_MARY) || TextUtils.equals(curDay, ALL_SAINT_DAY)
    	|| TextUtils.equals(curDay, INDEPENDENCE_DAY) || TextUtils.equals(curDay, CHRISTMAS_DAY)
    	|| TextUtils.equals(curDay, SECOND_DAY_OF_CHRISTMAS) ;
    }
    
    /**
     * Check current date is in weekend
     * 
     * @return true, if is weekend
     */
    public static boolean isWeekend(){
    	Time time = new Time();
    	time.setToNow(); 
    	// Time.weekDay runs from 0 for Sunday to 6 for Saturday.
    	return time.weekDay == SUNDAY || time.weekDay == SATURDAY;
    }
}
