/*
 * Wraps the activity's DrawerLayout and ListView as a drawer configured through chained setters.
 * setResource resolves the drawer layout immediately, while the list id, labels, icon and color
 * are only used when show() builds the ActionBarDrawerToggle, installs a MenuAdapter over the item
 * list and makes the toggle the drawer listener. The toggle forwards every drawer event to an
 * optional ActionBarDrawerToggleListener and adjusts the lock mode on open and close. close, open
 * and isOpened do nothing or return false when the drawer views are missing.
 */
package pl.meldalia.autostop.mobile.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;

public class Menu
{
    public static final String LOG_TAG = Menu.class.getSimpleName();

    private Context          mContext;
    private ActionBarDrawerToggle     mDrawerToggle;
    private ActionBarDrawerToggleListener  mDrawerToggleListener;     // lisneet do togle
    private DrawerLayout     mDrawerLayout;
    private ListView		 mDrawerList;
    /**
     * Unset Integer fields are null and fall back to defaults: white scrim, the drawer icon and
     * the app name for both labels.
     */
    private Integer 		 mColor;
    private Integer 		 mOpenLabel;
    private Integer 		 mIcon;
    private Integer 		 mCloseLabel;
    private Integer 		 mResource;		    // layout define from xml
    private Integer 		 mListLayout;		// id layout
    private List<MenuItem> mItems; 		// mItems
    /**
     * Compared against Build.VERSION.SDK_INT in show() to decide whether the home button is
     * enabled.
     */
    private static int ICE_CREAM_SANDWICH = 14;

    public Menu setResource(Integer resource)
    {
        mResource = resource;
        // The lookup runs here rather than in show(), so the activity's content view must already
        // be set; a null result is only logged, and show() then skips its wiring.
        mDrawerLayout = (DrawerLayout)((Activity)mContext).findViewById(mResource);

        if( mDrawerLayout == null )
        {
            Log.w(LOG_TAG, "setResource::drawerLayout::null");
        }
        return this;
    }


    public Menu setColor(Integer color)
    {
        mColor = color;
        return this;
    }




    public Menu(Context context)
    {
        mContext = context;
        // Items go into this list in the order addMenu is called, and the adapter shows them in
        // that order.
        mItems = new ArrayList<MenuItem>();	// konstryktor default
    }




    public Menu setOpenLabel(Integer label)
    {
        mOpenLabel = label;
        return this;
    }




    public Menu setCloseLabel(Integer label)
    {
        mCloseLabel = label;
        return this;
    }






    public Menu setIcon(Integer icon)
    {
        mIcon = icon;
        return this;
    }







    /**
     * Only the id is stored; show() resolves it to the ListView.
     */
    public Menu setListLayout(Integer layout)
    {
        mListLayout = layout;
        return this;
    }








    // set drawerLitster
    public Menu setDrawerToggleListener(ActionBarDrawerToggleListener listener)
    {
        // Read when each drawer event fires, so it can be set before or after show().
        mDrawerToggleListener = listener;
        return this;
    }








    // utworz ActionBarDrawerToggle dla aktywnosci
    private ActionBarDrawerToggle getActionBarDrawerToggle()
    {
        // Returns null when the context or drawer layout is missing. Unset values fall back to
        // the drawer icon and the app name for both labels, and those defaults are written
        // back into the fields.
        final int defaultLabel = R.string.app_name;
        ActionBarDrawerToggle result = null;

        if( mContext ==  null || mDrawerLayout == null )
        {
            Log.w(LOG_TAG, "getActionBarDrawerToggle::context-DrawerLayout::null");
        }
        else
        {
            mIcon = (mIcon != null) ? mIcon : R.drawable.ic_drawer;
            mOpenLabel = (mOpenLabel != null) ? mOpenLabel : defaultLabel;
            mCloseLabel = (mCloseLabel != null) ? mCloseLabel : defaultLabel;

            result =  new ActionBarDrawerToggle(
                    (Activity)mContext,		/* host Actvity */
                    mDrawerLayout,							/* DrawerLayout */
                    mIcon,									/* ID icon */
                    mOpenLabel,								/* ID open label */
                    mCloseLabel 								/* ID close label */
            ) {
                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {

                    if( mDrawerToggleListener != null )
                    {
                        mDrawerToggleListener.onDrawerClosed(view);
                    }

                    menuDrawerOpened(false);
                    super.onDrawerClosed(view);
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {

                    if( mDrawerToggleListener != null )
                    {
                        mDrawerToggleListener.onDrawerOpened(drawerView);
                    }

                    menuDrawerOpened(true);
                    super.onDrawerOpened(drawerView);
                }

                public void onDrawerStateChanged(int newState)
                {
                    if( mDrawerToggleListener != null )
                    {
                        mDrawerToggleListener.onDrawerStateChanged(newState);
                    }

                    super.onDrawerStateChanged(newState);
                }

                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    if( mDrawerToggleListener != null )
                    {
                        mDrawerToggleListener.onDrawerSlide(drawerView, slideOffset);
                    }

                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
        }

        // zwroc
        return result;
    }




    // odblokuj menu po otwarciu, zablokuj po zamknieciu na drugiej stronie
    private void menuDrawerOpened(boolean menuIsOpen)
    {
        // Opening always unlocks the drawer. Closing locks it only while the map activity's view
        // pager is on page 1, so on any other page it stays swipeable.
        if( menuIsOpen )
        {
            setUnLock();
        }
        else
        {
            if( App.getMapActivity().getViewPager().getCurrentItem() == 1 )
            {
                setLock();
            }
        }
    }






    public void show()
    {
        // The toggle is built first because it needs the drawer layout. If the toggle, layout or
        // list is missing, nothing is wired: no adapter, no scrim color and no drawer listener.
        mDrawerToggle = getActionBarDrawerToggle();
        mDrawerList = (ListView)((Activity)mContext).findViewById(mListLayout);
        if( (mDrawerToggle == null) || (mDrawerLayout == null) || (mDrawerList == null) )
        {
            Log.w(LOG_TAG, "show::DrawerToggle-DrawerLayout-DrawerList::null");
        }
        else
        {
            // refresw adapter
            refreshAdapter();

            // colors
            mDrawerLayout.setScrimColor((mColor != null) ? mColor : Color.WHITE);					// color tla

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // Show the Up button in the action bar.
            ((Activity)mContext).getActionBar().setDisplayHomeAsUpEnabled(true);

            // From API level 14 the home button is also enabled so tapping the app icon reaches
            // onOptionsItemSelected.
            if (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH)
            {
                // for >= ICE_CREAM_SANDWICH
                ((Activity)mContext).getActionBar().setHomeButtonEnabled(true);
            }
        }
    }






    public Menu addMenu(MenuItem item)
    {
        mItems.add(item);
        return this;
    }






    public void close()
    {
        // Closes only the drawer that holds the list, and only when both views were found.
        if( (mDrawerLayout != null) && (mDrawerList != null) )
        {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }





    public void open()
    {
        if( (mDrawerLayout != null) && (mDrawerList != null) )
        {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }






    public boolean isOpened()
    {
        return (mDrawerLayout != null) && (mDrawerList != null) && mDrawerLayout.isDrawerOpen(mDrawerList);
    }






    public void refreshAdapter()
    {
        if( (mContext != null) && (mDrawerList != null) )
        {
            // Each call creates a new adapter over the same item list, so this is how items added
            // or replaced after show() reach the ListView.
            mDrawerList.setAdapter(new MenuAdapter((Activity)mContext, mItems)); // set custom adapter
        }
    }







    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // True when the toggle handled the item, which it does for the home button by opening or
        // closing the drawer.
        return mDrawerToggle.onOptionsItemSelected(item);
    }



    // lock menu
    public void setLock()
    {
        // LOCKED_CLOSED closes the drawer and stops the user from swiping it open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }



    //unlock menu
    public void setUnLock()
    {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }



    // akcesjoyeter
    public ActionBarDrawerToggle getDrawerToggle()
    {
        return mDrawerToggle;
    }

    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle)
    {
        mDrawerToggle = drawerToggle;
    }

    public List<MenuItem> getMenuItems()
    {
        return mItems;
    }

    public void setMenuItems(List<MenuItem> menuItems)
    {
        // Replaces the list by reference; the ListView only shows it after the next refreshAdapter
        // or show.
        this.mItems = menuItems;
    }

    /**
     * Callbacks a Menu user can supply; the toggle calls them before its own handling of each
     * event.
     */
    public static interface ActionBarDrawerToggleListener
    {
        void onDrawerClosed(View drawerView);
        void onDrawerOpened(View drawerView);
        void onDrawerStateChanged(int newState);
        void onDrawerSlide(View drawerView, float slideOffset);
    }
}
