/*
 * Keeps the group of Google Maps markers that stand for one user: a main icon, a selection halo
 * and an info bubble, plus luggage and pet markers for users with role value 1 who have passenger
 * params. The constructor adds every marker to the map from App.getMapService() and then applies
 * dimming and the driver filters. Later calls to update and setVisible look the user up again by
 * the stored id and move, show or dim the markers to match. initDrawables fills the static icon
 * descriptors and needs to run before any instance is built, so that the marker options receive
 * loaded icons rather than null descriptors.
 */
package pl.meldalia.autostop.mobile.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Only the user id is kept; all other user data is read again from the user service each time it
 * is needed.
 */
public class UserMarker {
    public static final int INFO_BUBBLE_STYLE_BLANK = 1;
    public static final int INFO_BUBBLE_STYLE_COUNTER = 2;
    protected static final String LOG_TAG = UserMarker.class.getSimpleName();

    // Anchor coefficients
    private static float DEFAULT_ANCHOR_WIDTH_CENTER = 0.5f;
    /**
     * Anchors are fractions of the icon size. For example (0.5, 0.8) puts the map point at the
     * horizontal centre, 80% of the way down the icon. Pet (1, 1) puts the icon's bottom-right
     * corner on the point, luggage (0, 1) its bottom-left corner, and info (0.55, 1) its bottom
     * edge, so the bubble sits above the user.
     */
    private static float PASSENGER_HEIGHT_ANCHOR_CENTER = 0.8f;
    private static float PET_ANCHOR = 1;
    private static float INFO_ANCHOR_W = 0.55f;
    private static float INFO_ANCHOR_H = 1;
    private static float LUGGAGE_ANCHOR_W = 0;
    private static float LUGGAGE_ANCHOR_H = 1;

    /**
     * These stay null until initDrawables runs, and are shared by every instance.
     */
    private static BitmapDescriptor ICON_PASSENGER = null;
    private static BitmapDescriptor ICON_PASSENGER_WAVING = null;
    private static BitmapDescriptor ICON_PASSENGER_SELECTION = null;
    private static BitmapDescriptor ICON_PASSENGER_PET = null;
    private static BitmapDescriptor ICON_PASSENGER_LUGGAGE = null;
    private static BitmapDescriptor ICON_TAXI_DRIVER = null;
    private static BitmapDescriptor ICON_HITCH_HIKING_DRIVER = null;
    private static BitmapDescriptor ICON_BUBBLE = null;

    private static int DRAWABLE_PASSENGER = R.drawable.ic_passanger;
    private static int DRAWABLE_PASSENGER_WAVING = R.drawable.ic_passanger_waving;
    private static int DRAWABLE_PASSENGER_SELECTION = R.drawable.ic_passanger_selection;
    private static int DRAWABLE_PASSENGER_PET = R.drawable.ic_passanger_dog;
    private static int DRAWABLE_PASSENGER_LUGGAGE = R.drawable.ic_passanger_briefcase;
    private static int DRAWABLE_TAXI_DRIVER = R.drawable.ic_taxi_mode;
    private static int DRAWABLE_HITCH_HIKING_DRIVER = R.drawable.ic_hitch_hiking_mode;
    private static int DRAWABLE_BUBBLE = R.drawable.ic_passanger_bubble;
    /**
     * There is no cached descriptor for this drawable; it is only used as the background that
     * writeTextOnBubble draws on.
     */
    private static int DRAWABLE_BUBBLE_WITH_TIMER = R.drawable.ic_passanger_bubble_timer;

    //Markers
    Marker mMain = null;              // Main user icon
    /**
     * Built for every user with the selection icon and hidden at first, because mSelected starts
     * false; setSelected turns it on and off.
     */
    Marker mSelection = null;
    Marker mInfo = null;              // Info bubble
    Marker mPet = null;
    Marker mLuggage = null;
    /**
     * Set while the main marker is built: 1 for passengers, 3 for taxi drivers, 4 for hitch-hike
     * drivers, and it stays 0 for any other role. showByMarkerFilters relies on the value 4.
     */
    private int mSubRoleType;

    boolean mSelected = false;     // Is group marker "selected"
    boolean mWaveing = false;      // Whether the waving icon is shown
    boolean mShowingInfoBubble = false;     // Whether the info bubble is shown
    boolean mDraggable = false;

    // Copy user basic data
    int mUserId;

    /**
     * Order matters here. addMainMarker must run before setAlphaOnUserMarker and
     * showByMarkerFilters, because both use mMain, and the filter also reads the mSubRoleType that
     * addMainMarker sets.
     */
    public UserMarker(User user) {
        mUserId = user.getId();

        addSelectionMarker(user);
        addMainMarker(user);
        addInfoMarker(user);
        // The passenger-params check guards addLuggageMarker and addPetMarker, which read those
        // params without a null check. Other users never get luggage or pet markers, so those
        // fields stay null.
        if (user.getRole().equals(1) && user.getPassengerParams() != null) {
            addLuggageMarker(user);
            addPetMarker(user);
            setAlphaOnUserMarker(user);
        } else if(user.getRole() == User.ROLE_DRIVER && user.getDriverParams() != null){
            setAlphaOnUserMarker(user);
        }
        showByMarkerFilters(user);
    }

    /**
     * Uses BitmapDescriptorFactory, which requires the Maps SDK to be initialised before this is
     * called.
     */
    public static void initDrawables() {
        // Load each drawable only once
        ICON_TAXI_DRIVER = BitmapDescriptorFactory.fromResource(DRAWABLE_TAXI_DRIVER);
        ICON_HITCH_HIKING_DRIVER = BitmapDescriptorFactory.fromResource(DRAWABLE_HITCH_HIKING_DRIVER);
        ICON_PASSENGER = BitmapDescriptorFactory.fromResource(DRAWABLE_PASSENGER);
        ICON_PASSENGER_WAVING = BitmapDescriptorFactory.fromResource(DRAWABLE_PASSENGER_WAVING);
        ICON_PASSENGER_SELECTION = BitmapDescriptorFactory.fromResource(DRAWABLE_PASSENGER_SELECTION);
        ICON_PASSENGER_PET = BitmapDescriptorFactory.fromResource(DRAWABLE_PASSENGER_PET);
        ICON_PASSENGER_LUGGAGE = BitmapDescriptorFactory.fromResource(DRAWABLE_PASSENGER_LUGGAGE);
        ICON_BUBBLE = BitmapDescriptorFactory.fromResource(DRAWABLE_BUBBLE);
    }

    /**
     * Takes each existing marker off the map. The fields keep their references afterwards.
     */
    public void remove() {
        if (mMain != null) {
            mMain.remove();
        }
        if (mSelection != null) {
            mSelection.remove();
        }
        if (mInfo != null) {
            mInfo.remove();
        }
        if (mLuggage != null) {
            mLuggage.remove();
        }
        if (mPet != null) {
            mPet.remove();
        }
    }

    /**
     * Shows the main marker again only if the user is online; hiding hides all markers.
     */
    public void setVisible(boolean visible) {
        if (mMain != null && !visible) {
            mMain.setVisible(visible);
        }

        if (visible) {
            if (mMain != null) {
                // Showing only brings back the main marker. update then restores luggage and pet
                // from the passenger params and reapplies the filters. Selection and info stay
                // hidden until setSelected or showInfoBubble is called.
                User user = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(mUserId);
                if (user.isOnline()) {
                    mMain.setVisible(true);
                    update();
                }
            }
        } else {
            if (mSelection != null) {
                mSelection.setVisible(false);
            }
            if (mInfo != null) {
                mInfo.setVisible(false);
            }
            if (mLuggage != null) {
                mLuggage.setVisible(false);
            }
            if (mPet != null) {
                mPet.setVisible(false);
            }
        }
    }

    /**
     * The draggable flag comes from mDraggable, which starts false. Any role other than passenger
     * or driver gets no custom icon and keeps the default anchor.
     */
    private Marker addMainMarker(User user) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(user.getLatLng())
                .draggable(mDraggable);
        switch (user.getRole()) {
            case User.ROLE_PASSENGER:
                mSubRoleType = 1;
                markerOptions.icon(ICON_PASSENGER);
                markerOptions.anchor(DEFAULT_ANCHOR_WIDTH_CENTER, PASSENGER_HEIGHT_ANCHOR_CENTER);
                break;
            case User.ROLE_DRIVER:
                // For drivers the height anchor reuses the width constant, so the icon is centred
                // on the point in both directions.
                markerOptions.anchor(DEFAULT_ANCHOR_WIDTH_CENTER, DEFAULT_ANCHOR_WIDTH_CENTER);
                setUpDriverIcon(markerOptions, user);
                break;
            default:
                break;
        }

        mMain = App.getMapService().getMap().addMarker(markerOptions);

        return mMain;
    }

    /**
     * Any driving mode other than hitch-hike falls back to the taxi icon and sub-role 3.
     */
    private void setUpDriverIcon(MarkerOptions mark, User user) {
        switch (user.getDrivingMode()) {
            case User.DRIVING_MODE_HITCH_HIKE:
                mSubRoleType = 4;
                mark.icon(ICON_HITCH_HIKING_DRIVER);
                break;
            default:
                mSubRoleType = 3;
                mark.icon(ICON_TAXI_DRIVER);
        }
    }

    /**
     * The same selection icon is used for every role; only the anchor changes, matching the main
     * icon so the halo lines up with it.
     */
    private Marker addSelectionMarker(User user) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(user.getLatLng())
                .draggable(false)
                .visible(mSelected)
                .icon(ICON_PASSENGER_SELECTION);

        switch (user.getRole()) {
            case User.ROLE_PASSENGER:
                markerOptions.anchor(DEFAULT_ANCHOR_WIDTH_CENTER, PASSENGER_HEIGHT_ANCHOR_CENTER);
                break;
            case User.ROLE_DRIVER:
                markerOptions.anchor(DEFAULT_ANCHOR_WIDTH_CENTER, DEFAULT_ANCHOR_WIDTH_CENTER);
                break;
            default:
                break;
        }

        mSelection = App.getMapService().getMap().addMarker(markerOptions);

        return mSelection;
    }

    /**
     * The icon is the plain bubble until setInfoBubbleMessage or setInfoBubbleCountDownMessage
     * replaces it with rendered text.
     */
    private Marker addInfoMarker(User user) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(user.getLatLng())
                .anchor(INFO_ANCHOR_W, INFO_ANCHOR_H)
                .draggable(false)
                .visible(mShowingInfoBubble)
                .icon(ICON_BUBBLE);

        mInfo = App.getMapService().getMap().addMarker(markerOptions);

        return mInfo;
    }

    /**
     * Starts visible only when the passenger travels with luggage, and update re-evaluates this.
     */
    private Marker addLuggageMarker(User user) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(user.getLatLng())
                .anchor(LUGGAGE_ANCHOR_W, LUGGAGE_ANCHOR_H)
                .draggable(false)
                .visible(user.getPassengerParams().isWithLuggage())
                .icon(ICON_PASSENGER_LUGGAGE);

        mLuggage = App.getMapService().getMap().addMarker(markerOptions);

        return mLuggage;
    }

    private Marker addPetMarker(User user) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(user.getLatLng())
                .anchor(PET_ANCHOR, PET_ANCHOR)
                .draggable(false)
                .visible(user.getPassengerParams().isWithPet())
                .icon(ICON_PASSENGER_PET);

        mPet = App.getMapService().getMap().addMarker(markerOptions);

        return mPet;
    }

    /**
     * Synchronize all markers with data from User Object
     */
    public void update() {
        User user = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(mUserId);

        // These three markers are used without null checks, so this relies on the constructor
        // having created them.
        mMain.setPosition(user.getLatLng());
        mSelection.setPosition(user.getLatLng());
        mInfo.setPosition(user.getLatLng());

        if (user.getRole().equals(1) && user.getPassengerParams() != null) {
            // The luggage and pet visibility is re-derived from the params on every update, so
            // changes to luggage or pet show up here.
            if (user.getLatLng() != null && mLuggage != null) {
                mLuggage.setPosition(user.getLatLng());
                mLuggage.setVisible(user.getPassengerParams().isWithLuggage());
            }

            if (user.getLatLng() != null && mPet != null) {
                mPet.setPosition(user.getLatLng());
                mPet.setVisible(user.getPassengerParams().isWithPet());
            }
            setAlphaOnUserMarker(user);
        } else if(user.getRole() == User.ROLE_DRIVER && user.getDriverParams() != null){
            setAlphaOnUserMarker(user);
        }
        // Filters run last so they can override the visibility that setVisible just set on the
        // main marker.
        showByMarkerFilters(user);
    }

    /**
     * The passenger's marker filters show or hide the other drivers by their mode.
     */
    private void showByMarkerFilters(User user) {
        // The app user's own marker is never filtered. Passengers are not affected either, because
        // only the driver role is checked.
        if (user.getRole() == User.ROLE_DRIVER && !user.getId().equals(App.getUserService().getAppUserId())) {
            // For example, with sub-role 4 the marker follows the hitch-hike filter; with 3 it
            // follows the taxi filter.
            mMain.setVisible(mSubRoleType == 4 ? App.getMarkerManager().doShowHichHikeDrivers() : App.getMarkerManager().doShowTaxiDrivers());
        }
    }

    /**
     * Selection and info markers keep their alpha. The app user's own markers are left at whatever
     * alpha they already have.
     */
    private void setAlphaOnUserMarker(User user) {
        User appUser = App.getUserService().getAppUser();

        if (user.getId().equals(appUser.getId())) {
            L.w(LOG_TAG, "markertest::user is app user, skipping setting alpha...");
        } else if (App.getUserService().isUserAvailable(user)) {
            L.d(LOG_TAG, "markertest::setting within range alpha");
                mMain.setAlpha(1.0f);
                if (mPet != null) {
                    mPet.setAlpha(1.0f);
                }
                if (mLuggage != null) {
                    mLuggage.setAlpha(1.0f);
                }
        } else {
            L.d(LOG_TAG, "markertest::setting out of range alpha");
                // Users who are not available are dimmed to 30% opacity, and their pet and luggage
                // icons are dimmed along with them.
                mMain.setAlpha(0.3f);
                if (mPet != null) {
                    mPet.setAlpha(0.3f);
                }
                if (mLuggage != null) {
                    mLuggage.setAlpha(0.3f);
                }
        }
    }

    /**
     * The state field is updated with the marker, so a later addSelectionMarker would pick up the
     * same visibility.
     */
    public void setSelected(boolean select) {
        mSelected = select;
        mSelection.setVisible(select);
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * The passenger icons are applied no matter which role this marker shows.
     */
    public void setWaving(boolean waveing) {
        // Switch the main icon to the "waving" one according to [waveing]
        if (waveing) {
            mMain.setIcon(ICON_PASSENGER_WAVING);
        } else {
            mMain.setIcon(ICON_PASSENGER);
        }
        mWaveing = waveing;
    }

    public boolean isWaveing() {
        return mWaveing;
    }

    public int getUserId() {
        return mUserId;
    }

    public void showInfoBubble() {
        mShowingInfoBubble = true;
        mInfo.setVisible(true);
    }

    public void hideInfoBubble() {
        mShowingInfoBubble = false;
        mInfo.setVisible(false);
    }

    /**
     * A new bitmap is rendered and a new descriptor created on every call. The countdown variant
     * below differs only in its background drawable.
     */
    public void setInfoBubbleMessage(String message) {
        mInfo.setIcon(BitmapDescriptorFactory.fromBitmap(writeTextOnBubble(DRAWABLE_BUBBLE, message)));
    }

    public void setInfoBubbleCountDownMessage(String message) {
        mInfo.setIcon(BitmapDescriptorFactory.fromBitmap(writeTextOnBubble(DRAWABLE_BUBBLE_WITH_TIMER, message)));
    }

    public String getMainId() {
        return mMain != null ? mMain.getId() : null;
    }

    public String getSelectionId() {
        return mSelection != null ? mSelection.getId() : null;
    }

    public String getInfoId() {
        return mInfo != null ? mInfo.getId() : null;
    }

    public String getLuggageId() {
        return mLuggage != null ? mLuggage.getId() : null;
    }

    public String getPetId() {
        return mPet != null ? mPet.getId() : null;
    }

    public ArrayList<Marker> getGoogleMarkers() {
        ArrayList<Marker> markerList = new ArrayList<>();
        if (mMain != null) {
            markerList.add(mMain);
        }
        if (mSelection != null) {
            markerList.add(mSelection);
        }
        if (mInfo != null) {
            markerList.add(mInfo);
        }
        if (mPet != null) {
            markerList.add(mPet);
        }
        if (mLuggage != null) {
            markerList.add(mLuggage);
        }

        return markerList;
    }

    /**
     * Needs App.getMyMapFragment() to be attached to an activity, because its resources are used
     * to decode the background.
     */
    private Bitmap writeTextOnBubble(int drawableId, String text) {
        Context context = App.getMyMapFragment().getActivity();

        // The decoded resource is copied into a mutable ARGB_8888 bitmap, because a Canvas can
        // only draw onto a mutable bitmap.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text starts at 16dp. If the measured width is within 4px of the bitmap width or wider,
        // the size drops to 8dp; the text is not measured again after that.
        paint.setTextSize(App.convertDp2Px(context, 16));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(App.convertDp2Px(context, 8));

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 5f) - ((paint.descent() + paint.ascent()) / 2));

        // Because the paint uses CENTER alignment, x is the horizontal midpoint. For y, ascent is
        // negative: with a height of 100, an ascent of -12 and a descent of 4, yPos = 20 - (-8/2)
        // = 24, which puts the text's vertical centre at one fifth of the height.
        canvas.drawText(text, xPos, yPos, paint);

        return bm;
    }

    /**
     * The app user role is checked both now and when the delay ends, so waving is only started and
     * stopped while that role is 1.
     */
    public void showItIsMeInfoBubble(final int bubbleShowingTimeInMs) {
        setInfoBubbleMessage(App.getFromStrings(R.string.it_is_me));
        showInfoBubble();
        if (App.getUserService().getAppUserRole() == 1) {
            setWaving(true);
        }

        final int userId = getUserId();
        // The delayed reset is posted to the main looper, so it runs on the UI thread, where
        // marker calls have to be made.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The marker is looked up by user id when the delay ends instead of capturing
                // this, so the reset applies to whichever marker the manager holds for that user
                // at that time.
                UserMarker thisMarker = App.getMarkerManager().getMarkerByUser(userId);
                thisMarker.hideInfoBubble();
                if (App.getUserService().getAppUserRole() == 1) {
                    thisMarker.setWaving(false);
                }
            }
        }, bubbleShowingTimeInMs);
    }

    /**
     * Returns a drawable resource id, not a descriptor, using the same mode mapping as
     * setUpDriverIcon.
     */
    public static int getDriverIcon(User user){
        int result;
        switch (user.getDrivingMode()) {
            case User.DRIVING_MODE_HITCH_HIKE:
                result = R.drawable.ic_hitch_hiking_mode;
                break;
            default:
                result = R.drawable.ic_taxi_mode;
        }
        return result;
    }

    /**
     * 1, 3 or 4 once the main marker is built; 0 for other roles.
     */
    public int getSubRoleType() {
        return mSubRoleType;
    }
}
