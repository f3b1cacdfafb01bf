/*
 * Maps each constant to a fixed int code from getValue; OTHER is -1 rather than an ordinal.
 */
package pl.meldalia.autostop.mobile.enumeration;

public enum LoginAccountType {
    OTHER(-1),
    FACEBOOK(0),
    GOOGLEPLUS(1),
    HEYAUTO(2);

    private final int mValue;

    private LoginAccountType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }


}
