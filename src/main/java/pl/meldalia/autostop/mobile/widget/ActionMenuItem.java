package pl.meldalia.autostop.mobile.widget;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickMenuAction: an id handed back to the click listener, a title and an icon
 * shown at the end of the entry.
 */
public class ActionMenuItem {

    private final int mActionId;
    private final String mTitle;
    private Drawable mIcon;

    public ActionMenuItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
