/*
 * Ties USER and VEHICLE to int codes 1 and 2 through getValue, one above their ordinals.
 */
package pl.meldalia.autostop.mobile.enumeration;

public enum PhotoProfileType {
    USER(1),
    VEHICLE(2);

    private final int mValue;

    private PhotoProfileType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }


}
