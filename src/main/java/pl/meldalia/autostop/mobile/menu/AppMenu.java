/*
 * Builds and drives the navigation drawer for an activity. The constructor runs initMenu, which
 * fills a Menu with entries chosen by the user's role, by whether the user is anonymous and by a
 * debug setting, then shows the drawer and registers this object as the REST API's user-data fetch
 * listener. The header entry's view callback captures the photo, name and email widgets, and
 * refreshUserData fills them both when that row is drawn and on each onSuccessUserDataFetch. The
 * host forwards onPostCreate, onConfigurationChanged and onOptionsItemSelected here. A static
 * owner field lets only the most recently attached menu clear the shared listener.
 */
package pl.meldalia.autostop.mobile.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.LoginActivity;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.UeInfoActivity;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.profile.UserProfileActivity;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.user.params.DriverParamsActivity;
import pl.meldalia.autostop.mobile.user.params.PassengerParamsActivity;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.DebugInfo;

/**
 * Implements User.OnUserDatafetch so the REST API can call back into this menu once user data has
 * been fetched.
 */
public class AppMenu implements User.OnUserDatafetch
{
    public static final String LOG_TAG = AppMenu.class.getSimpleName();


    /**
     * The drawer built by initMenu. It stays null when the constructor got a null context, and
     * every public method except getContext and refreshUserData dereferences it directly.
     */
    private Menu mMenu;
    /**
     * Used both as a plain Context and, in the toggle callbacks, finish, debug entries and role
     * restart, cast to Activity, so it has to be an Activity for those paths.
     */
    private Context mContext;

    // menu, ktore ostatnio podpielo sie jako listener pobierania danych
    private static AppMenu sSyncListenerOwner;

    /**
     * Set only inside the header row's getView callback, so these are null until the adapter first
     * draws that row; refreshUserData checks the two labels before writing to them.
     */
    protected CircularImageView mCivUserPhoto;
    protected TextView mUserNameLabel;
    protected TextView mUserEmailLabel;

    /**
     * All building happens here: the returned flag of initMenu is dropped, so callers cannot tell
     * from the constructor whether the drawer was built.
     */
    public AppMenu(Context context)
    {
        mContext = context;
        initMenu();
    }

    /*****************
	 // # Menu
	 ****************/

    // utworz menu-ekran
    public boolean initMenu()
    {
        boolean result = false;

        // With a null context nothing is built and false is returned; otherwise the result is true
        // even when Menu.show only logged missing views and left the drawer unwired.
        if( mContext == null )
        {
            Log.e(LOG_TAG, "initMenu::context::null");
        }
        else
        {
            mMenu = new Menu(mContext);
            // setResource looks up the DrawerLayout at once, so the activity's content view must
            // be set before this menu is created. Entries are shown in the order they are added:
            // header, divider, role-specific entries, profile, settings, about, logout, exit, then
            // optional debug entries.
            mMenu.setResource(R.id.drawer_layout)
                    .setIcon(R.drawable.ic_drawer)
                    .setColor(Color.TRANSPARENT)
                    .setOpenLabel(R.string.drawer_label_open)
                    .setCloseLabel(R.string.drawer_label_close)
                    .setListLayout(R.id.left_drawer)
                    .addMenu(new MenuItem(R.layout.menu_user_profile_item_layout, new MenuGetViewListener()
                    {
                        // MenuAdapter calls this each time it inflates the header row, so the
                        // widgets are re-captured and the user data is re-applied on every redraw
                        // of that row.
                        public void getView(View view)
                        {
                            mCivUserPhoto = (CircularImageView) view.findViewById(R.id.civUserImage);
                            mUserNameLabel = (TextView) view.findViewById(R.id.tvUserName);
                            mUserEmailLabel = (TextView) view.findViewById(R.id.tvUserEmail);
                            AppMenu.this.refreshUserData();

                            // Anonymity is checked when the row is drawn, not when the menu is
                            // built; anonymous users get a header that ignores clicks.
                            if (!App.getUserService().isAppUserAnonymous())
                            {
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(LOG_TAG, "PROFILE::onClick");
                                        startActivity(UserProfileActivity.class);
                                        mMenu.close();
                                    }
                                });
                            }
                        }
                    }))
                    .addMenu(new MenuItem(R.layout.menu_divider_item_layout));


            // menu mapa jest nalezy tylko do pasazera
            if( App.getUserService().getAppUserRole() == 1 )
            {
                // The map and driver-list entries and their divider are only added when
                // getAppUserRole() returns 1 at build time.
                mMenu.addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_map, R.string.left_menu_label_map, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(LOG_TAG, "MAP::onClick");
                        // Clicking does nothing, and the drawer stays open, unless the host
                        // context is a MapActivity, whose map page is then opened.
                        if( AppMenu.this.mContext instanceof MapActivity )
                        {
                            mMenu.close();
                            ((MapActivity)AppMenu.this.mContext).openMap();
                            mMenu.close();
                        }
                    }
                }))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_drivers, R.string.left_menu_label_drivers_list, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(LOG_TAG, "DRIVERLIST::onClick");
                                // Unlike the map entry, this also rereads the app user's role at
                                // click time and acts only when it equals User.ROLE_PASSENGER.
                                if(
                                        (AppMenu.this.mContext instanceof MapActivity)
                                                &&
                                        (App.getUserService().getAppUser().getRole() == User.ROLE_PASSENGER)
                                        )
                                {
                                    mMenu.close();
                                    ((MapActivity)AppMenu.this.mContext).openDriverList();
                                }
                            }
                        }))
                        .addMenu(new MenuItem(R.layout.menu_divider_item_layout));
            }


            // edycja profilu jest dzostepna tylko dla zarejestrowanego uzytkownika
            if( !App.getUserService().isAppUserAnonymous() )
            {
                // Registered users get this entry, which opens the same profile screen as clicking
                // the header row.
                mMenu.addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_profile, R.string.left_menu_label_profile, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(LOG_TAG, "PROFILE::onClick");
                        startActivity(UserProfileActivity.class);
                        mMenu.close();
                    }
                }));
            }



            // Always added; openParamsSettings decides between the driver and passenger parameter
            // screens by the role at click time, and the activity is started before the drawer
            // closes.
            mMenu.addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_settings, R.string.left_menu_label_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "SETTING::onClick");
                    openParamsSettings();
                    mMenu.close();
                }
            }))
                    .addMenu(new MenuItem(R.layout.menu_divider_item_layout));


            // funkcja aktualnie jest wylaczona
            boolean showSwitchUserAppMenuItem = false;
            if( !App.getUserService().isAppUserAnonymous() && showSwitchUserAppMenuItem)
            {
                mMenu.addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_switch_role,
                        (App.getUserService().getAppUser().getRole() == User.ROLE_DRIVER) ? R.string.left_menu_label_switch_to_passenger : R.string.left_menu_label_switch_to_driver,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(LOG_TAG, "devtest::SWITCH_ROLE::onClick");

                                // mam uaktywniona oferte, nie moge wylacznyc programu
                                // NIE mozna zmieniac roli !!!!
                                if ((App.getOfferService() != null) && (App.getOfferService().isAnyOfferOpenThatHasNotBeenRatedYet())) {
                                    DialogBuilder.showAppExitNotAllowedDialog();
                                    App.getMapActivity().resetBackButtonCounter(); // reset licznika BACK
                                } else {
                                    App.stopSyncingLocalDataWithServer();

                                    User appUser = App.getUserService().getAppUser();
                                    final int newRole = App.getUserService().getOppositeRoleToAppUser();
                                    final int currentRole = App.getUserService().getAppUserRole();

                                    appUser.setRole(newRole);

                                    App.getUserService().commitAppUser(new UpdateUserCallback(){
                                        public void onFinishWithError()
                                        {
                                            super.onFinishWithError();
                                            Log.d(LOG_TAG, "devtest::SWITCH_ROLE::onClick::onFinishWithError");

                                            // przywroc stara role
                                            appUser.setRole(currentRole);

                                            // startuje synchronizacje
                                            App.startSyncingLocalDataWithServer();
                                        }

                                        public void onFinishWithSuccess()
                                        {
                                            super.onFinishWithSuccess();
                                            Log.d(LOG_TAG, "devtest::SWITCH_ROLE::onClick::onFinishWithSuccess");
                                            mMenu.close();

                                            // zamknij biezaca aktywnosc
                                            ((Activity) mContext).finish();

                                            // uruchom aplikacje ponownie z nowa rola
                                            restartMapActivityWithNewRole();
                                        }

                                    });
                                }
                            }
                        }))
                        .addMenu(new MenuItem(R.layout.menu_divider_item_layout));
            }


            // About, logout and exit are always present; logout and exit both go through
            // App.exitOrLogout, with true for logout and false for exit.
            mMenu.addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_about, R.string.left_menu_label_about, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "ABOUT::onClick");
                    mMenu.close();
                    startActivity(UeInfoActivity.class);
                }
            }))
                    .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_logout, R.string.left_menu_label_logout, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(LOG_TAG, "LOGOUT::onClick");
                            mMenu.close();
                            App.exitOrLogout(true);
                        }
                    }))
                    .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_exit, R.string.left_menu_label_exit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(LOG_TAG, "EXIT::onClick");
                            mMenu.close();
                            App.exitOrLogout(false);
                        }
                    }))
                    .setDrawerToggleListener(new Menu.ActionBarDrawerToggleListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {

                        }

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {

                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                            ((Activity)AppMenu.this.mContext).invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            ((Activity)AppMenu.this.mContext).invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                        }
                    });

            // czy pokazywac menu z danymi diagnostycznymi??? konfigurywalne w Settings
            if( Settings.isShowDebugInfoInMenu() )
            {
                // Debug entries are appended after exit, behind a divider, only when
                // Settings.isShowDebugInfoInMenu() is true at build time. All but the last close
                // the drawer first; the camera entry leaves it open.
                mMenu.addMenu(new MenuItem(R.layout.menu_divider_item_layout))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_help, R.string.left_menu_label_app_user_debug_info, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMenu.close();
                                DebugInfo.showAppUserDebugInfo((Activity)mContext);
                            }
                        }))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_help, R.string.left_menu_label_system_debug_info, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMenu.close();
                                DebugInfo.showSystemDebugInfo((Activity)mContext);
                            }
                        }))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_help, R.string.left_menu_label_offers_debug_info, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMenu.close();
                                DebugInfo.showOfferServiceDebugInfo(mContext);
                            }
                        }))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_cancel, R.string.left_menu_label_reset_fix_accuracy, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMenu.close();
                                App.getGeoLocationService().resetLastLocationAccuracy();
                            }
                        }))
                        .addMenu(new MenuItemWithImageAndText(mContext, R.drawable.ic_cancel, R.string.left_menu_label_init_camera, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.getMapService().initialAnimateCameraToLocation();
                            }
                        }));

            }

            // zaczytaj menu
            mMenu.show();

            // podepnij sie sync serwaem
            attachSyncListener();

            // The sync listener is attached after show(), and both happen even when show() only
            // logged missing views.
            result = true;
        }

        // wynik
        return result;
    }


    // zsynchronizuj stan toggle menu
    public void onPostCreate(Bundle savedInstanceState)
    {
        // The toggle is null when show() could not build it. syncState aligns the drawer indicator
        // with the drawer's current open or closed state.
        if( mMenu.getDrawerToggle() != null )
        {
            mMenu.getDrawerToggle().syncState();
        }
    }

    // onowienie konfiguracji
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Passes the new configuration to the toggle so it can reload its resources; skipped when
        // no toggle exists.
        if( mMenu.getDrawerToggle() != null )
        {
            mMenu.getDrawerToggle().onConfigurationChanged(newConfig);
        }
    }


    // zwroc kontekst
    public Context getContext()
    {
        return mContext;
    }




    // zamykaj menu
    public void closeMenu()
    {
        // Delegates to Menu, which does nothing when the drawer layout or list was not found.
        mMenu.close();
    }




    // otworz menu
    public void openMenu()
    {
        mMenu.open();
    }






    // czy menu jest otwarte
    public boolean isOpened()
    {
        // False whenever the drawer views are missing, not only when the drawer is shut.
        return mMenu.isOpened();
    }





    public void lockMenu()
    {
        // Locks the drawer closed so the user cannot swipe it open. Menu also changes the lock
        // itself: opening unlocks it, and closing relocks it only on one pager page.
        mMenu.setLock();
    }

    public void unlockMenu()
    {
        mMenu.setUnLock();
    }


    // obsluga wybranej opcji
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // True when the drawer toggle consumed the item, which is how the home button opens and
        // closes the drawer; the host should stop handling the item then.
        return mMenu.onOptionsItemSelected(item);
    }




    // otworz ustawienia kierowcy lub pasazera
    public void openParamsSettings()
    {
        Intent intent = null;
        // ROLE_DRIVER picks the driver screen; any other role, including an unknown one, falls
        // through to the passenger screen.
        if( App.getUserService().getAppUser().getRole() == User.ROLE_DRIVER )
        {
            intent = new Intent(mContext, DriverParamsActivity.class);
        }
        else
        {
            intent = new Intent(mContext, PassengerParamsActivity.class);
        }
        mContext.startActivity(intent);
    }









    //
    // przekieruj mnie do innego activity
    //
    private void startActivity(Class c)
    {
        // Starts the target with no flags, so it opens on top of the host activity.
        Intent intent = new Intent(mContext, c);
        mContext.startActivity(intent);
    }


    // utworz nowa instancje LoginActivity z przelaczeniem roli
    private void restartMapActivityWithNewRole()
    {
        Log.d(LOG_TAG, "devtest::restartMapActivityWithNewRole");
        // The user service is prepared for the switch before LoginActivity is launched as a
        // launcher-style entry with the KEY_SWITCH_ROLE extra set to true;
        // overridePendingTransition(0, 0) requests no transition animation.
        App.getUserService().prepareForAppUserRoleSwitch();

        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("KEY_SWITCH_ROLE", true);

        ((Activity)mContext).overridePendingTransition( 0, 0 );
        mContext.startActivity(intent);
    }



    //
    // podepnij sie sync serwaem
    //
    private void attachSyncListener()
    {
        // Replaces whatever fetch listener the REST API held. refreshUserData clears it again once
        // a label has been filled, and it is also cleared when the host activity is destroyed.
        App.getUserService().getRestApi().setUserDataFetchListener(this);
        // Remembers this instance as the current listener owner so an older menu's
        // detachSyncListener cannot clear the listener this one installed.
        sSyncListenerOwner = this;
    }

    //
    // odepnij sie od sync serwera, gdy aktywnosc menu jest niszczona
    //
    public void detachSyncListener()
    {
        // Only the last instance to attach may clear the listener; for example, if menu A
        // attached, then menu B attached, A's detach is ignored and B stays registered.
        if( sSyncListenerOwner == this )
        {
            sSyncListenerOwner = null;
            App.getUserService().getRestApi().setUserDataFetchListener(null);
        }
    }



    //
    // dane uzytkownika zostaly pobrane
    //
    @Override
    public void onSuccessUserDataFetch()
    {
        // Called by the REST API after a fetch; it simply reapplies the stored user data to the
        // header widgets.
        refreshUserData();
    }


    //
    // odswiez dane uzytkownika w menu
    //
    public void refreshUserData()
    {
        // Nothing is shown until a user with a full name exists. Each fill of the name or email
        // label also unregisters the fetch listener, so after the first fill later fetches no
        // longer update the header until a new menu attaches again.
        User appUser = App.getUserService().getAppUser();
        if( (appUser != null) && (appUser.getFullName() != null) )
        {
            try
            {
                // zgarnij zdjecie z zewantrz
                App.getUserService().setUserProfilePhoto(App.getUserService().getAppUserId(), mCivUserPhoto);
            }
            catch(Exception e)
            {
                Log.w(LOG_TAG, "InitMenu::UserPhotoNotFound");
            }


            if( mUserNameLabel != null )
            {
                mUserNameLabel.setText(appUser.getFullName());
                App.getUserService().getRestApi().setUserDataFetchListener(null);
            }

            // With a null email only the name is written, and the email label keeps its layout
            // text.
            if( (mUserEmailLabel != null) && (appUser.getEmail() != null) )
            {
                mUserEmailLabel.setText(appUser.getEmail());
                App.getUserService().getRestApi().setUserDataFetchListener(null);
            }
        }
    }



    //
    // MenuItemWithImageAndText
    //
    static class MenuItemWithImageAndText extends MenuItem
    {
        /**
         * Binds a row from one fixed layout by assigning the inherited mGetViewListener. The icon
         * and string resource ids are captured and applied each time the row is drawn.
         */
        public MenuItemWithImageAndText(final Context context, final int icon, final int text, final View.OnClickListener listener)
        {
            super(R.layout.menu_image_with_text_item_layout);
            mGetViewListener = new MenuGetViewListener() {
                public void getView(View view)
                {
                    ImageView imIcon = (ImageView)view.findViewById(R.id.imvMenuIcon);
                    TextView  tvMenuText = (TextView)view.findViewById(R.id.tvMenuText);

                    // A missing icon or text view is only logged; the row is still shown and still
                    // clickable.
                    if( imIcon != null )
                    {
                        imIcon.setImageResource(icon);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "MenuItemWithImageAndText::getView , ERROR - no data!!!");
                    }


                    if( tvMenuText != null )
                    {
                        tvMenuText.setText(context.getString(text));
                    }
                    else
                    {
                        Log.e(LOG_TAG, "MenuItemWithImageAndText::getView , ERROR - no data!!!");
                    }

                    // Wraps the caller's listener on the whole row, so a click anywhere on the row
                    // triggers the entry's action.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick(v);
                        }
                    });
                }
            };
        }
    }
}
