/*
 * Supplies the drawer ListView with rows from a list of MenuItem objects. Each row is inflated
 * from its item's layout resource and handed to that item's getView hook to be bound, while counts
 * and items are read straight from the shared list.
 */
package pl.meldalia.autostop.mobile.menu;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MenuAdapter extends BaseAdapter
{ 
	private static final String LOG_TAG = MenuAdapter.class.getSimpleName();

	private Context mContext;
	private List<MenuItem> mData;
	
	/** adapter konstruator **/
	public MenuAdapter(Context context, List<MenuItem> items)
	{ 
		mContext = context;
		mData = items;
	}
	
	
	/** geter **/
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view= null;
		// convertView is never reused, so every call inflates a new row and reruns the item's
		// callback, which for the header re-captures its widgets.
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MenuItem item = mData.get(position); // get MenuItem
		
		if( item == null )
		{
			Log.w(LOG_TAG, "getView::item::null");
		}
		else
		{
			view = mInflater.inflate(item.getResource(), null); // inflate item from data and return view inflated
			item.getView(view);
		}
		
		return view;
	}
	
	public int getCount() 
	{
		return mData.size();
	}


	public MenuItem getItem(int position) 
	{
		return mData.get(position);
	}


	public long getItemId(int position) 
	{
		// The id is the position, so ids change whenever the list is reordered.
		return position;
	}

	
}
