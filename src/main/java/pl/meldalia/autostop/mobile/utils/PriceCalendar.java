package pl.meldalia.autostop.mobile.utils;

import android.text.TextUtils;
import android.text.format.Time;

import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.users.DriverParams;
import pl.meldalia.autostop.mobile.users.User;

/**
 * Chooses between a driver's day and night price per km using the device clock and the holiday
 * list, the movable feasts counted from Easter.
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
    	// Fixed holidays match on month and day in any year; movable feasts are counted in days
    	// from Easter Sunday of the current year.
    	int fromEaster = time.yearDay - easterYearDay(time.year);
    	return sameDay(curDay, NEW_YEAR) || sameDay(curDay, EPIPHANY)
    	|| fromEaster == 0 || fromEaster == 1
    	|| sameDay(curDay, LABOR_DAY_MAY_DAY) || sameDay(curDay, CONSTITUTION_DAY)
    	|| fromEaster == 49 || fromEaster == 60
    	|| sameDay(curDay, ASSUMPTION_OF_MARY) || sameDay(curDay, ALL_SAINT_DAY)
    	|| sameDay(curDay, INDEPENDENCE_DAY) || sameDay(curDay, CHRISTMAS_DAY)
    	|| sameDay(curDay, SECOND_DAY_OF_CHRISTMAS) ;
    }
    
    private static boolean sameDay(String curDay, String holiday){
    	return TextUtils.equals(curDay.substring(4), holiday.substring(4));
    }
    
    private static int easterYearDay(int year){
    	int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
    	int f = (b + 8) / 25, g = (b - f + 1) / 3;
    	int h = (19 * a + b - d - g + 15) % 30;
    	int i = c / 4, k = c % 4;
    	int l = (32 + 2 * e + 2 * i - h - k) % 7;
    	int m = (a + 11 * h + 22 * l) / 451;
    	int month = (h + l - 7 * m + 114) / 31;
    	int day = ((h + l - 7 * m + 114) % 31) + 1;
    	Time easter = new Time();
    	easter.set(day, month - 1, year);
    	easter.normalize(true);
    	return easter.yearDay;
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
