/*
 * Gives each constant a fixed int code via getValue, always its ordinal minus one, so NONE is -1.
 */
package pl.meldalia.autostop.mobile.enumeration;

public enum PlaceType {
	NONE(-1),
	SEARCH(0),
	RECENT(1), 
	FAVORITE(2), 
	MORE_FAVORITE(3),
	MORE_RECENT(4); 
	
	private final int mValue;
	
	private PlaceType(int value) {
		this.mValue = value;
	}
	
	public int getValue() {
		return this.mValue;
	}
}
