/*
 * Maps each constant to getValue's int code, its ordinal minus one, so BY_NONE is -1.
 */
package pl.meldalia.autostop.mobile.enumeration;

public enum SortType {
	BY_NONE (-1),
	BY_ETA(0),
	BY_RATING(1), 
	BY_PERKM(2); 
	
	private final int mValue;
	
	private SortType(int value) {
		this.mValue = value;
	}
	
	public int getValue() {
		return this.mValue;
	}
}
