/*
 * Shows a selected driver's details in a panel built on the base user info panel. create inflates
 * the driver layout into a view stub, stores each child view in four small holder objects, wires
 * two tabs, then hands over to the base class. When a user is shown, fillUserInfoPanelDataWithUser
 * lets the base class fill the shared fields, then fills the price, vehicle and driver option
 * views, using placeholder strings where data is missing, and enables the lift and call buttons.
 * The request and cancel buttons share one slot, chosen by setActiveActionButton. With the map
 * debug setting on, a long press on the car photo toggles debug lines and pickup radius circles on
 * the shared map.
 */
package pl.meldalia.autostop.mobile.ui;

import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.apache.commons.lang3.StringUtils;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.map.MarkerManager;
import pl.meldalia.autostop.mobile.map.UserMarker;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.LocationUtils;
import pl.meldalia.autostop.mobile.utils.PriceCalendar;
import pl.meldalia.autostop.mobile.vehicles.Vehicle;

/**
 * Driver panel; create must run before any fill, mode or tab method, because every view field
 * starts null and is only assigned there.
 */
public class DriverInfoPanel extends UserInfoPanel {

    /**
     * Codes for which of the two overlapping action buttons is visible; setActiveActionButton
     * ignores any other value.
     */
    public static final int ACTION_BUTTON_REQUEST_LIFT = 1;
    public static final int ACTION_BUTTON_CANCEL_LIFT = 2;

    /**
     * Holds the views for seats, the current per-km price with its icon and unit, and the smoking,
     * pet and luggage indicators; driverParamsView is the container that the car tab shows and the
     * price tab hides.
     */
    public static class DriverParams {
        public LinearLayout driverParamsView = null;

        public TextView availableSeatsCount = null;
        public ImageView costIcon = null;
        public TextView costPerKm = null;
        public RelativeLayout smokingAllowed = null;
        public RelativeLayout petAllowed = null;
        public RelativeLayout luggageAllowed = null;
        public TextView costUnit = null;
    }

    /**
     * Vehicle detail views; the photo's measured width also sets the minimum width of the lift
     * buttons in init, and the photo carries the debug long-press listener.
     */
    public static class VehicleParams {
        public TextView description = null;
        public TextView productionYear = null;
        public TextView color = null;
        public TextView registrationNo = null;
        public ImageView photo = null;

    }

    /**
     * Price tab views; the two row layouts wrap the night and waiting-hour prices so each row can
     * be hidden as a whole, depending on the driving mode.
     */
    public static class PriceParams {
        public LinearLayout priceParamsView = null;

        public TextView perDayTime = null;
        public TextView perNightTime = null;
        public TextView perStartTime = null;
        public TextView perWaitingTime = null;

        public LinearLayout perNightTimeLayout = null;
        public LinearLayout perWaitingHourLayout = null;
    }

    /**
     * Tab icons and their underlines. The active tab's icon is at full opacity and disabled; the
     * other is dimmed to 0.4 and clickable.
     */
    public static class DriverTab {
        public ImageView ibtnCarInfo = null;
        public ImageView ibtnDriverPrice = null;

        public View vCarDataTabUnderline = null;
        public View vDriverPriceTabUnderline = null;
    }

    public DriverParams driverParams = new DriverParams();
    public VehicleParams vehicleParams = new VehicleParams();
    public PriceParams priceParams = new PriceParams();
    public DriverTab driverTab = new DriverTab();

    /**
     * Root given to create; switchTabState reads the price tab's tint colour through it, so a tab
     * switch before create would fail.
     */
    protected View mParentView = null;

    /**
     * Panel sections whose measured heights, added to the base class's basic info part, make up
     * the panel height in init.
     */
    protected View mPartUserInfo = null;
    protected View mPartDriverInfo = null;
    protected View mPartCallBtn = null;

    protected BootstrapButton mRequestLiftButton = null;
    protected BootstrapButton mCancelLiftButton = null;
    protected BootstrapButton mCallButton = null;

    /**
     * Starts as request lift; only setActiveActionButton changes it.
     */
    protected int mActiveActionButton = ACTION_BUTTON_REQUEST_LIFT;

    /**
     * Inflates the driver layout into the stub, then finds its children through rootView; the
     * lookups come after inflate because the stub's content only exists once inflate has run.
     */
    public void create(View rootView) {
        mParentView = rootView;

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.fragment_driver_info_panel);
        mInfoPanelLayout = (LinearLayout) stub.inflate();
        // Setting even a null click listener makes the layout clickable in Android, so taps on
        // empty parts of the panel stop at the panel instead of reaching the views beneath it.
        mInfoPanelLayout.setOnClickListener(null);

        mPartUserInfo = rootView.findViewById(R.id.ViewPanelPart2);
        mPartDriverInfo = rootView.findViewById(R.id.ViewPanelPart3);
        mPartCallBtn = rootView.findViewById(R.id.ViewPanelPart4);

        mRequestLiftButton = (BootstrapButton) rootView.findViewById(R.id.bbRequestLift);
        mCancelLiftButton = (BootstrapButton) rootView.findViewById(R.id.bbCancelLift);
        mCallButton = (BootstrapButton) rootView.findViewById(R.id.bbCallPhone);

        driverParams.costIcon = (ImageView) rootView.findViewById(R.id.ivCostPerKM);
        driverParams.costPerKm = (TextView) rootView.findViewById(R.id.tvCostPerKM);
        driverParams.costUnit = (TextView)rootView.findViewById(R.id.lCostUnit);

        vehicleParams.productionYear = (TextView) rootView.findViewById(R.id.tvCarProductionYear);
        vehicleParams.productionYear = (TextView) rootView.findViewById(R.id.tvCarProductionYear);
        vehicleParams.description = (TextView) rootView.findViewById(R.id.tvCarDescription);
        vehicleParams.color = (TextView) rootView.findViewById(R.id.tvCarColor);
        vehicleParams.registrationNo = (TextView) rootView.findViewById(R.id.tvRegistrationNo);
        vehicleParams.photo = (ImageView) rootView.findViewById(R.id.ivCarPhoto);

        driverParams.availableSeatsCount = (TextView) rootView.findViewById(R.id.tvAvailableSeatsCount);
        driverParams.smokingAllowed = (RelativeLayout) rootView.findViewById(R.id.rlSmokingAllowed);
        driverParams.luggageAllowed = (RelativeLayout) rootView.findViewById(R.id.rlLuggageAllowed);
        driverParams.petAllowed =(RelativeLayout) rootView.findViewById(R.id.rlPetAllowed);
        driverParams.driverParamsView =(LinearLayout) rootView.findViewById(R.id.rlCarData);

        priceParams.perDayTime = (TextView) rootView.findViewById(R.id.tvCostPerKmDayTime);
        priceParams.perNightTime = (TextView) rootView.findViewById(R.id.tvCostPerKmNightTime);
        priceParams.perStartTime = (TextView) rootView.findViewById(R.id.tvCostPerStart);
        priceParams.perWaitingTime = (TextView) rootView.findViewById(R.id.tvCostPerWaitingHour);
        priceParams.priceParamsView = (LinearLayout) rootView.findViewById(R.id.rlDriverPrice);
        priceParams.perNightTimeLayout = (LinearLayout) rootView.findViewById(R.id.llCostPerKmNightTime);
        priceParams.perWaitingHourLayout = (LinearLayout) rootView.findViewById(R.id.llCostPerWaitingHour);

        // Tabs are set up before the base create; the default price tab needs mParentView, which
        // is assigned at the top of this method, for its tint colour.
        initTabsButtons(rootView);
        super.create(rootView, 1);
    }

    /**
     * Finds the tab views, shows the price tab as the starting state, then makes each tab icon
     * switch to its own section when clicked.
     */
    private void initTabsButtons(View rootView){
        driverTab.ibtnCarInfo = (ImageView) rootView.findViewById(R.id.ibtnCarDataTab);
        driverTab.ibtnDriverPrice = (ImageView) rootView.findViewById(R.id.ibtnDriverPriceTab);
        driverTab.vDriverPriceTabUnderline = rootView.findViewById(R.id.vDriverPriceTabUnderline);
        driverTab.vCarDataTabUnderline = rootView.findViewById(R.id.vCarDataTabUnderline);

        initDefaultTabState();

        driverTab.ibtnCarInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverInfoPanel.this.switchTabState(true);
            }
        });

        driverTab.ibtnDriverPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverInfoPanel.this.switchTabState(false);
            }
        });
    }

    /**
     * The price tab is the one showing right after create.
     */
    private void initDefaultTabState(){

        switchTabState(false);
    }

    /**
     * true shows the car data section, false the price section. Each branch sets both tabs fully,
     * so the result never depends on the previous state. Only the price icon is ever tinted; the
     * car icon is cleared of tint and gets its image per driver in
     * fillDriverInfoPanelDataWithUser.
     */
    private void switchTabState(boolean firstState) {
        if(firstState){
            driverParams.driverParamsView.setVisibility(View.VISIBLE);
            priceParams.priceParamsView.setVisibility(View.GONE);

            driverTab.ibtnCarInfo.setAlpha(1.0f);
            // Disabling the active tab makes a second click on it do nothing.
            driverTab.ibtnCarInfo.setEnabled(false);
            driverTab.vCarDataTabUnderline.setVisibility(View.VISIBLE);

            driverTab.ibtnDriverPrice.setAlpha(0.4f);
            driverTab.ibtnDriverPrice.setColorFilter(null);
            driverTab.ibtnDriverPrice.setEnabled(true);
            driverTab.vDriverPriceTabUnderline.setVisibility(View.INVISIBLE);
        }else{
            driverParams.driverParamsView.setVisibility(View.GONE);
            priceParams.priceParamsView.setVisibility(View.VISIBLE);

            driverTab.ibtnCarInfo.setAlpha(0.4f);
            driverTab.ibtnCarInfo.setColorFilter(null);
            driverTab.ibtnCarInfo.setEnabled(true);
            driverTab.vCarDataTabUnderline.setVisibility(View.INVISIBLE);

            driverTab.ibtnDriverPrice.setAlpha(1.0f);
            driverTab.ibtnDriverPrice.setColorFilter(mParentView.getResources().getColor(R.color.blue_medium));
            driverTab.ibtnDriverPrice.setEnabled(false);
            driverTab.vDriverPriceTabUnderline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after the base init, sizing the buttons to the measured photo widths and adding the
     * section heights into mPanelHeight. View widths and heights are 0 until layout has run, so
     * this is only meaningful once the panel has been measured.
     */
    @Override
    protected void init() {
        super.init();

        mRequestLiftButton.setMinimumWidth(vehicleParams.photo.getWidth());
        mCancelLiftButton.setMinimumWidth(vehicleParams.photo.getWidth());
        mCallButton.setMinimumWidth(userData.photo.getWidth());

        // For example, sections 80, 120, 200 and 60 pixels tall give a panel height of 460, which
        // is then passed to the base class.
        mPanelHeight = (int) (
                mPartBasicInfo.getHeight() +
                mPartUserInfo.getHeight() +
                mPartDriverInfo.getHeight() +
                mPartCallBtn.getHeight()
        );

        setAsProperUserPanel(mPanelHeight);
    }

    /**
     * Fills the driver-specific views. It returns early on a null user, with a log entry, and for
     * any role other than 2, leaving the views with whatever the previous user set.
     */
    protected void fillDriverInfoPanelDataWithUser(final User user) {

        if(user == null) {
            Log.e(LOG_TAG, "fillDriverInfoPanelDataWithUser, user == null !!!");
            return;
        }

        // only drivers (role 2) are shown in this panel
        if(user.getRole().intValue() != 2)
            return;

        // cost per km
        Float costValue = PriceCalendar.getCurrentPricePerKm(user);
        // A null current price shows the default placeholder text; the price icon beside it is set
        // either way, from the price calendar alone and independent of the user.
        if(costValue != null)
            driverParams.costPerKm.setText(costValue.toString());
        else
            driverParams.costPerKm.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));
        driverParams.costIcon.setImageResource(PriceCalendar.getCurrentImgResIdOfPricePerKm());

        // icon
        driverTab.ibtnCarInfo.setImageResource(UserMarker.getDriverIcon(user));

        // car photo
        App.getUserService().setUserVehiclePhoto(user.getId(), vehicleParams.photo);

        // debug info onLongClick
        if(Settings.getMapDebugInfo()) {
            // Toggles on each long press: if debug items are shown, the map's debug items are
            // cleared; otherwise the flag is set and the app user's route line, the driver's route
            // line and the radius circles are drawn. Returning true consumes the long press.
            vehicleParams.photo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MarkerManager.DebugMapMarkers.IS_MARKERS_SHOWN) {
                        MarkerManager.DebugMapMarkers.clearMap();
                        Toast.makeText(App.getAppContext(), "debug info was hide on map", Toast.LENGTH_SHORT).show();
                    } else {
                        // The flag is set here, before drawing, so it turns true even when the
                        // draw methods draw nothing for lack of locations.
                        MarkerManager.DebugMapMarkers.IS_MARKERS_SHOWN = true;
                        drawAppUserLocationLine(user);
                        drawSelectedDriverLocationLine(user);
                        drawCircles(user);
                        Toast.makeText(App.getAppContext(), "debug info was shown on map", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }

        // SET VEHICLE

        // production year
        if(user.getVehicle() != null && user.getVehicle().getYear() != null && !user.getVehicle().getYear().equals(Vehicle.DEFAULT_NOT_DEFINED_YEAR))
            vehicleParams.productionYear.setText(user.getVehicle().getYear().toString());
        else
            vehicleParams.productionYear.setText(App.getFromStrings(R.string.title_default_car_production_year_info));

        // description
        if(user.getVehicle() != null) {
            // Make and model are joined with a space after the make; a null value or one equal to
            // the not-defined marker is skipped. Make M with model N gives "M N"; only M gives "M
            // " with a trailing space; neither leaves an empty string, which falls back to the
            // default text.
            String description = "";
            if (user.getVehicle().getMake() != null && !user.getVehicle().getMake().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING))
                description += user.getVehicle().getMake() + " ";

            if (user.getVehicle().getModel() != null && !user.getVehicle().getModel().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING))
                description += user.getVehicle().getModel();

            if(!StringUtils.isEmpty(description))
                vehicleParams.description.setText(description);
            else
                vehicleParams.description.setText(App.getFromStrings(R.string.title_default_car_description_info));
        }else {
            vehicleParams.description.setText(App.getFromStrings(R.string.title_default_car_description_info));
        }

        // color
        if(user.getVehicle() != null && user.getVehicle().getColor() != null)
            vehicleParams.color.setText(user.getVehicle().getColor());
        else
            vehicleParams.color.setText(App.getFromStrings(R.string.title_default_car_color_info));

        // registration no
        if(user.getVehicle() != null && user.getVehicle().getRegistrationNo() != null)
            vehicleParams.registrationNo.setText(user.getVehicle().getRegistrationNo());
        else
            vehicleParams.registrationNo.setText(App.getFromStrings(R.string.title_default_registration_no_info));

        // SET DRIVER PARAMS

        // available seats count
        if(user.getDriverParams() != null && user.getDriverParams().getAvailableSeatsCount() != null)
            driverParams.availableSeatsCount.setText(user.getDriverParams().getAvailableSeatsCount().toString());
        else
            driverParams.availableSeatsCount.setText(App.getFromStrings(R.string.title_default_seats_count_info));

        // smoking allowed
        if(user.getDriverParams() != null && user.getDriverParams().isSmokingAllowed() != null && user.getDriverParams().isSmokingAllowed())
            driverParams.smokingAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_allowed));
        else
            driverParams.smokingAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_not_allowed));

        // pet allowed
        if(user.getDriverParams() != null && user.getDriverParams().isPetAllowed() != null && user.getDriverParams().isPetAllowed())
            driverParams.petAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_allowed));
        else
            driverParams.petAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_not_allowed));

        // luggage allowed
        if(user.getDriverParams() != null && user.getDriverParams().isLuggageAllowed() != null && user.getDriverParams().isLuggageAllowed())
            driverParams.luggageAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_allowed));
        else
            driverParams.luggageAllowed.setBackground(App.getAppContext().getResources().getDrawable(R.drawable.ic_not_allowed));

        // price per km day time
        if(user.getDriverParams() != null && user.getDriverParams().getCostPerKmDayTime() != null)
            priceParams.perDayTime.setText(String.valueOf(user.getDriverParams().getCostPerKmDayTime()));
        else
            priceParams.perDayTime.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));

        // price per km night time
        if(user.getDriverParams() != null && user.getDriverParams().getCostPerKmNightTime() != null)
            priceParams.perNightTime.setText(String.valueOf(user.getDriverParams().getCostPerKmNightTime()));
        else
            priceParams.perNightTime.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));


        // price per start
        if(user.getDriverParams() != null && user.getDriverParams().getCostPerStart() != null)
            priceParams.perStartTime.setText(String.valueOf(user.getDriverParams().getCostPerStart()));
        else
            priceParams.perStartTime.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));

        // price per waiting hour
        if(user.getDriverParams() != null && user.getDriverParams().getCostPerWaitingHour() != null)
            priceParams.perWaitingTime.setText(String.valueOf(user.getDriverParams().getCostPerWaitingHour()));
        else
            priceParams.perWaitingTime.setText(App.getFromStrings(R.string.title_default_cost_per_km_info));

        // driving mode 4 hides night time and waiting hour prices
        if(user.getDrivingMode().intValue() == 4){
            // INVISIBLE, not GONE, keeps the rows' space, so the price layout doesn't shift when
            // the driving mode changes.
            priceParams.perNightTimeLayout.setVisibility(View.INVISIBLE);
            priceParams.perWaitingHourLayout.setVisibility(View.INVISIBLE);
        }else {
            priceParams.perNightTimeLayout.setVisibility(View.VISIBLE);
            priceParams.perWaitingHourLayout.setVisibility(View.VISIBLE);
        }


        // set state of lifting buttons
        setStateOfLiftButtons(user);

        // set state of call button
        setStateOfCallButton(user);
    }

    /**
     * The call button follows only whether the user's phone number is valid.
     */
    private void setStateOfCallButton(User user) {
        if(user.isPhoneNoValid()) {
            setButtonEnabled(mCallButton, true);
        } else {
            setButtonEnabled(mCallButton, false);
        }

    }

    /**
     * Both lift buttons are enabled or disabled together, from the user service's availability
     * check for this user.
     */
    private void setStateOfLiftButtons(User user) {
        boolean userState = App.getUserService().isUserAvailable(user);

        setLiftButtonsEnabled(userState);
    }

    /**
     * Public so callers can change the lift buttons without refilling the panel. When disabled, a
     * touch listener on the request button shows an explanatory toast on touch; returning false
     * lets the event continue to the button's own handling. Enabling removes that listener.
     */
    public void setLiftButtonsEnabled(boolean enabled) {
        setButtonEnabled(mRequestLiftButton, enabled);
        setButtonEnabled(mCancelLiftButton, enabled);

        if(enabled) {
            mRequestLiftButton.setOnTouchListener(null);
        } else {
            mRequestLiftButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Toast.makeText(v.getContext(), R.string.disable_call_button_msg, Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
    }

    /**
     * Fills the shared fields through the base class first, then the driver views for the same
     * user.
     */
    @Override
    public void fillUserInfoPanelDataWithUser(final User user) {
        super.fillUserInfoPanelDataWithUser(user);
        fillDriverInfoPanelDataWithUser(user);
    }

    public int getActiveActionButton() {
        return mActiveActionButton;
    }

    /**
     * Shows exactly one of the request and cancel buttons and records which one. Any other value
     * leaves the field and both visibilities unchanged. INVISIBLE keeps the hidden button's space,
     * so the visible one stays in place.
     */
    public void setActiveActionButton(int actionButton) {

        switch (actionButton) {
            case ACTION_BUTTON_REQUEST_LIFT:
                mActiveActionButton = actionButton;
                mRequestLiftButton.setVisibility(View.VISIBLE);
                mCancelLiftButton.setVisibility(View.INVISIBLE);
                break;

            case ACTION_BUTTON_CANCEL_LIFT:
                mActiveActionButton = actionButton;
                mCancelLiftButton.setVisibility(View.VISIBLE);
                mRequestLiftButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void setLiftRequestingMode() {
        setActiveActionButton(ACTION_BUTTON_REQUEST_LIFT);
    }

    /**
     * While a pickup is in progress, the cancel button takes the request button's place;
     * setLiftRequestingMode switches it back.
     */
    @Override
    public void setPickupInProgressMode() {
        setActiveActionButton(ACTION_BUTTON_CANCEL_LIFT);
    }


    /**
     * Debug drawing of pickup radius circles. It returns without drawing if there is no app user,
     * the shown user has role 1, the user has no driver params, or the radius for the user's mode
     * is null.
     */
    protected void drawCircles(final User user){

        User appUser = App.getUserService().getAppUser();
        if(appUser == null)
            return;

        if(user.getRole().intValue() == 1)
            return;

        if(user.getDriverParams() == null)
            return;

        Integer maxPickupRadius = null;
        // Hitch-hiking mode uses its own radius; every other driving mode uses the taxi radius.
        switch (user.getDrivingMode()) {

            case User.DRIVING_MODE_HITCH_HIKE:
                maxPickupRadius = user.getDriverParams().getPickupRadiusInHitchHikingMode();
                break;

            default:
                maxPickupRadius = user.getDriverParams().getPickupRadiusInTaxiMode();
        }

        if(maxPickupRadius == null)
            return;

        Location appUserLocation = appUser.getLocation();
        Location appUserDestLocation = appUser.getDestLocation();


        // The same radius is drawn around up to three points: the app user's location in green,
        // and the app user's destination and the driver's destination in red. CircleOptions takes
        // metres, so the stored radius is treated as kilometres: a stored 5 gives a 5000 m circle.
        if(appUserLocation != null) {
            int color = App.getAppContext().getResources().getColor(R.color.green_transparent_map);
            CircleOptions cOptions = new CircleOptions();
            cOptions.center(LocationUtils.getLatLngFromLocation(appUserLocation));
            cOptions.radius(maxPickupRadius*1000);
            cOptions.fillColor(color);
            cOptions.strokeWidth(0.0f);
            // Each circle goes into a static field of the debug marker holder, so the long-press
            // toggle can remove it through clearMap.
            MarkerManager.DebugMapMarkers.CURRENT_LOCATION_CIRCLE = App.getMapService().getMap().addCircle(cOptions);

        }

        if(appUserDestLocation != null) {

            int color = App.getAppContext().getResources().getColor(R.color.red_transparent_map);
            CircleOptions cOptions = new CircleOptions();
            cOptions.center(LocationUtils.getLatLngFromLocation(appUserDestLocation));
            cOptions.radius(maxPickupRadius*1000);
            cOptions.fillColor(color);
            cOptions.strokeWidth(0.0f);
            MarkerManager.DebugMapMarkers.DESTINY_LOCATION_CIRCLE = App.getMapService().getMap().addCircle(cOptions);
        }

        if(user.getDestLocation() != null) {

            int color = App.getAppContext().getResources().getColor(R.color.red_transparent_map);
            CircleOptions cOptions = new CircleOptions();
            cOptions.center(LocationUtils.getLatLngFromLocation(user.getDestLocation()));
            cOptions.radius(maxPickupRadius*1000);
            cOptions.fillColor(color);
            cOptions.strokeWidth(0.0f);
            MarkerManager.DebugMapMarkers.DRICER_DESTINY_LOCATION_CIRCLE = App.getMapService().getMap().addCircle(cOptions);
        }
    }

    /**
     * Draws a blue 4-pixel line from the driver's location to the driver's destination. A
     * destination equal to the empty latitude and longitude values counts as missing, and with
     * either end missing nothing is drawn.
     */
    protected void drawSelectedDriverLocationLine(final User user) {

        if(user == null)
            return;

        Location driverCurrentLocation = user.getLocation();
        Location driverDestLocation = user.getDestLocation();

        // Both coordinates must match the empty values exactly for the destination to be dropped;
        // a point matching only one of them is still used as a real destination.
        if(driverDestLocation != null &&
                driverDestLocation.getLatitude() == User.EMPTY_DEST_LOC_LAT_VALUE &&
                driverDestLocation.getLongitude() == User.EMPTY_DEST_LOC_LNG_VALUE)
        {
            driverDestLocation = null;
        }

        if(driverCurrentLocation == null || driverDestLocation == null)
            return;

        int color = App.getAppContext().getResources().getColor(R.color.blue1);
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(color).width(4);
        polylineOptions.add(LocationUtils.getLatLngFromLocation(driverCurrentLocation));
        polylineOptions.add(LocationUtils.getLatLngFromLocation(driverDestLocation));

        // Kept in the debug holder so the next long press can clear it from the map.
        MarkerManager.DebugMapMarkers.DRIVER_LINE =
                App.getMapService().getMap().addPolyline(polylineOptions);
    }

    /**
     * Draws the app user's own route, from their location to their destination, as a green 4-pixel
     * line, with the same empty-destination and missing-end rules as the driver line.
     */
    protected void drawAppUserLocationLine(final User user) {

        User appUser = App.getUserService().getAppUser();
        if(appUser == null)
            return;

        Location appUserLocation = appUser.getLocation();
        Location appUserDestLocation = appUser.getDestLocation();

        if(appUserDestLocation != null &&
                appUserDestLocation.getLatitude() == User.EMPTY_DEST_LOC_LAT_VALUE &&
                appUserDestLocation.getLongitude() == User.EMPTY_DEST_LOC_LNG_VALUE)
        {
            appUserDestLocation = null;
        }

        if(appUserLocation == null || appUserDestLocation == null)
            return;

        int color = App.getAppContext().getResources().getColor(R.color.green1);
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(color).width(4);
        polylineOptions.add(LocationUtils.getLatLngFromLocation(appUserLocation));
        polylineOptions.add(LocationUtils.getLatLngFromLocation(appUserDestLocation));

        // Stored alongside the driver line so the long-press toggle clears both together.
        MarkerManager.DebugMapMarkers.APP_USER_LINE =
                App.getMapService().getMap().addPolyline(polylineOptions);
    }
}
