/*
 * Holds one menu entry, which is an int resource plus an optional listener that receives each view
 * passed to getView.
 */
package pl.meldalia.autostop.mobile.menu;

import android.view.View;

/**
 * Represents one item of Menu. Can be extended by additional style of item.
 * 
 */
public class MenuItem {
	protected int mResource;

	protected MenuGetViewListener mGetViewListener;

	public MenuItem(int resource) {
		mResource = resource;
	}

	public MenuItem(int resource, MenuGetViewListener getViewListener) {
		mResource = resource;
		mGetViewListener = getViewListener;
	}

	/**
	 * Does nothing when no listener was given to the constructor or set later through
	 * setGetViewListener.
	 */
	public void getView(View v) {
		if (mGetViewListener != null) {
			mGetViewListener.getView(v);
		}
	}

	public int getResource() {
		return mResource;
	}

	public void setGetViewListener(MenuGetViewListener getViewListener) {
		mGetViewListener = getViewListener;
	}
}
