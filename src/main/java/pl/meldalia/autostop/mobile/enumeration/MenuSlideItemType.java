/*
 * Gives each constant a fixed int code via getValue; DIVIDER uses -1, so codes are not ordinals.
 */
package pl.meldalia.autostop.mobile.enumeration;

public enum MenuSlideItemType {
    DIVIDER(-1),
    HEADER(0),
    ITEM(1),
    SWITCH_BUTTON(2);
    private final int mValue;

    private MenuSlideItemType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
