package pl.meldalia.autostop.mobile.menu;

import android.view.View;

/**
 * Listener for onGetView of {@link MenuItem}
 * 
 */
public interface MenuGetViewListener {
	/**
	 * Receives the item's view so the caller can adjust it; MenuItem.getView forwards it here.
	 */
	public void getView(View v);
}
