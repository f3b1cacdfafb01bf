/*
 * Holds shared constants: image crop aspect ratios, a vibration duration, fragment and preference
 * keys, string literals, length and year limits for form validation, and an error message prefix.
 */
package pl.meldalia.autostop.mobile.utils;

/**
 * Constant helper.
 */
public class Constant {

    /**
     * Width and height aspects form a ratio, 1:1 here for a square profile crop.
     */
    public static final int         PROFILE_IMAGE_CROP_WIDTH_ASPECT = 1;
    public static final int         PROFILE_IMAGE_CROP_HEIGHT_ASPECT = 1;
    
    /**
     * Vehicle crops use a 10:6 ratio, the same shape as 5:3.
     */
    public static final int         VEHICLE_IMAGE_CROP_WIDTH_ASPECT = 10;
    public static final int         VEHICLE_IMAGE_CROP_HEIGHT_ASPECT = 6;
    public static final int         VIBRATE_TIME = 1000;

    public static final String LAST_POSITION = "LAST_POSITION";

    public static final String FRAGMENT_MYAPPS = "FRAGMENT_MYAPPS";

    public static final String FRAGMENT_SHOPAPPS = "FRAGMENT_SHOPAPPS";

    public static final String FRAGMENT_VIEWPAGER = "FRAGMENT_VIEWPAGER";
    
    public static final String APP_FOLDER_NAME = "hey";
    
    public static final String EMPTY_STRING = "";

    public static final int NOT_EMPTY_BYTE = 1;

    public static final int EMPTY_BYTE = 0;

    public static final String EMPTY_JSON = "{}";
    
    public static final String SPACE_CHARACTER = " ";

    public static class Validator {
	public static final int MINIMUM_NAME_LENGTH = 3;
	public static final int MINIMUM_COLOR_LENGTH = 3;
	public static final int MINIMUM_MAKE_LENGTH = 2;
	public static final int MINIMUM_REGISTRATION_LENGTH = 6;
	public static final int MINIMUM_YEAR = 1900;
	public static final int MINIMUM_YEAR_DIGITS = 4;
	public static final int YEAR_CORRECTION = 5;
	public static final int MINIMUM_PHONE_LENGTH = 9;
	public static final int MINIMUM_PASSWORD_LENGTH = 3;
	public static final int PASSWORD_IDENTICAL = 0;
    }

    public static class Exceptions {
	/**
	 * Ends in a space so the directory name can be appended directly.
	 */
	public static final String ERROR_CREATE_TITLE = "Unable to create directory ";
	
    }
}
