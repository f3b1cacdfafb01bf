/*
 * Runs the lift-request cycle between a passenger and a driver as a table of integer action codes.
 * A caller passes a code, an Offer and a Context to perform. perform may bring the app or its map
 * to the front, then dispatches through performAction to one private handler per code.
 * getActionForLiftStatus picks the code that fits an offer status for the app user's role.
 * Handlers show dialogs through the app's dialog manager under ids made of the offer id, an
 * underscore and a suffix; they also send statuses through the offer service's REST API and switch
 * the shared lift cycle mode, user sync filter and map markers. Dialog buttons, cancel listeners
 * and countdown timers carry further codes, so each step reaches the next through perform again,
 * and many handlers call perform themselves.
 */
package pl.meldalia.autostop.mobile.lift;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.MapActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.map.Navigation;
import pl.meldalia.autostop.mobile.map.UserMarker;
import pl.meldalia.autostop.mobile.restapi.CreateOfferCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.DialogBuilderParams;
import pl.meldalia.autostop.mobile.ui.ManagedDialog;
import pl.meldalia.autostop.mobile.ui.SelectDialogButtons;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.users.OfferService;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.widget.CustomizableCircleView;

/**
 * Every member is static and every field is a static final constant, so the class keeps no state
 * of its own. The state it reads and changes lives in the App services: offers, users, dialogs,
 * markers and map.
 */
public class LiftAction {

    /**
     * Built once when the class loads, from the simple class name followed by App's instance log
     * tag, so every Log call here carries both parts.
     */
    private static final String LOG_TAG = LiftAction.class.getSimpleName() + App.getAppInstanceLogTag();

    /**
     * Action codes are plain ints used as case labels in getActionName and performAction and as
     * members of the two lists below. Java rejects duplicate case labels, so a new code needs a
     * value that no other code uses. ACTION_UNKNOWN equals the -1 that getActionForLiftStatus
     * starts from, so an unmapped status or role comes back as this code.
     */
    public static final int ACTION_UNKNOWN = -1;
    /**
     * performAction only logs this code. Plain OK buttons use it as their action, so pressing them
     * leads to nothing beyond closing the dialog.
     */
    public static final int ACTION_NONE = 0;
    public static final int PASSENGER_ACTION_CREATE_LIFT_REQUEST = 10;// Wyslij zapytanie o podwiezienie
    public static final int PASSENGER_ACTION_REPEAT_LIFT_REQUEST = 20;// Ponowne wyslanie zapytania o podwiezienie
    public static final int PASSENGER_ACTION_WAIT_FOR_DRIVER_ACCEPTANCE = 100;// Oczekiwanie na akceptacje
    public static final int PASSENGER_ACTION_CANCEL_LIFT_REQUEST = 110;// Anuluj wezwanie kierowcy
    /**
     * waitForDriverAcceptance hands the tick and finish codes of this group to an
     * ActionCountDownTimer. The start and cancel handlers only return true.
     */
    public static final int PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START = 120;// Start oczekiwania na akceptacje
    public static final int PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK = 130;// Update oczekiwania na akceptacje
    public static final int PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH = 140;// Koniec oczekiwania na akceptacje
    public static final int PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL = 150;// Anuluj oczekiwanie na akceptacje

    /**
     * Each side has the same pair of codes. The ALERT code shows a yes/no warning, and only its
     * yes button runs the plain CANCEL_PICKUP code, which sends the new offer status.
     */
    public static final int PASSENGER_ACTION_CANCEL_PICKUP = 430;// Anuluj odbior
    public static final int PASSENGER_ACTION_CANCEL_PICKUP_ALERT = 440;// Pytanie o anulowaniu odbioru

    public static final int DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST = 200;// Alert o nowym wezwaniu od pasazera
    public static final int DRIVER_ACTION_ACCEPT_LIFT_REQUEST = 210;// Akceptuj wezwanie
    public static final int DRIVER_ACTION_REJECT_LIFT_REQUEST = 220;// Odrzuc wezwanie
    public static final int DRIVER_ACTION_SHOW_LIFT_REQUEST = 230;// Pokaz wezwanie na mapie od pasazera
    /**
     * alertDriverAboutNewLiftRequest sets all four of these codes on the driver's countdown timer.
     * The finish handler sends the expiry status and the tick handler refreshes the remaining
     * time.
     */
    public static final int DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START = 240;
    public static final int DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK = 250;
    public static final int DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH = 260;
    public static final int DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL = 270;

    public static final int DRIVER_ACTION_CANCEL_PICKUP = 450;// Anuluj odbior
    public static final int DRIVER_ACTION_CANCEL_PICKUP_ALERT = 460;// Pytanie o anulowaniu odbioru

    /**
     * Status-driven alert codes. getActionForLiftStatus picks one of them from the offer status,
     * depending on which side of the offer the app user is on.
     */
    public static final int PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST = 290;
    /**
     * Closes the offer through the offer service and recentres the camera on the app user. Most
     * alert handlers run it first, through perform, before they build their own dialog.
     */
    public static final int ACTION_CLOSE_LIFT_REQUEST = 1000;
    public static final int DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST = 280;

    /**
     * Confirmation step after the driver accepts. The passenger confirms or cancels, the driver
     * waits or cancels, and each choice sends its own literal status.
     */
    public static final int PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION = 300;
    public static final int PASSENGER_ACTION_CONFIRM_LIFT_REQUEST = 310;
    public static final int PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION = 320;
    public static final int PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER = 330;
    public static final int DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER = 340;
    public static final int DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION = 350;
    public static final int DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION = 360;
    public static final int DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT = 410;
    /**
     * Lift lifecycle. Start sends status 13 and stores the first location. Gathering adds a
     * location and refreshes the in-progress dialog. Finish sends status 14 with the distance. The
     * summary dialog leads to one of the two rate codes, and rating ends in the submit code.
     */
    public static final int ACTION_START_LIFT = 600;
    public static final int ACTION_SHOW_LIFT_IN_PROGRESS_DIALOG = 610;
    public static final int ACTION_FINISH_LIFT = 620;
    public static final int ACTION_SHOW_LIFT_SUMMARY_DIALOG = 630;
    public static final int ACTION_SHOW_LIFT_RATING_DIALOG = 640;
    public static final int ACTION_SHOW_OFFER_EXPIRED_INFO = 650;
    /**
     * Both rate codes go to rateUser, which picks its texts and the rating field to set from the
     * app user's role in the offer.
     */
    public static final int PASSENGER_ACTION_RATE_DRIVER = 2020;
    public static final int DRIVER_ACTION_RATE_PASSENGER = 2010;
    public static final int ACTION_SUBMIT_USER_RATING = 2030;
    /**
     * Handled by newAction, which only logs whether the rating dialog of the offer still exists.
     */
    public static final int NEW_ACTION = 2040;
    /**
     * Mode switches. The first code of each role sets the offer service's lift cycle mode to
     * initial, the second to pickup. The setter returns early when that mode is already set.
     */
    public static final int PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE = 500;
    public static final int PASSENGER_ACTION_SWITCH_TO_WAITING_FOR_PICKUP_MODE = 510;
    public static final int DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE = 520;
    public static final int DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE = 530;
    /**
     * Each side runs this test while it waits for pickup. Once the two users are closer than 200,
     * it sends status 12.
     */
    public static final int ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION = 540;
    public static final int DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION = 550;
    public static final int PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION = 560;
    public static final int PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE = 490;
    public static final int PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER = 480;
    /**
     * Dismisses the fixed "progressDlg" dialog that createLiftRequest opens. The error callback of
     * createOffer performs it.
     */
    public static final int ACTION_DISMISS_PROGRESS_DIALOG = -10;
    public static final int DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER = 470;

    /**
     * Stores the app user's location and refreshes the in-progress dialog. The handler returns
     * false, so perform reports this code as not finished.
     */
    public static final int ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS = 605;

    /**
     * A fixed id, not prefixed with an offer id, so dismissAllDialogsFromCurrentOffer never
     * removes this dialog. alertDriverAboutArrivalAtPickupLocation and the dialog's own OK button
     * dismiss it by this name.
     */
    public static final String NAVIGATION_DIALOG_ID = "NAVIGATION_DIALOG_ID";

    public static final int ACTION_ALERT_ABOUT_USER_GONE_OFFLINE = 2050;

    /**
     * Bulk codes. The first removes every dialog of the offer. The other two pick the initial or
     * pickup mode switch for the app user's global role.
     */
    public static final int ACTION_DISMISS_ALL_DIALOGS_FROM_CURRENT_OFFER = 3000;
    public static final int ACTION_SWITCH_TO_INITIAL_MODE = 3010;
    public static final int ACTION_SWITCH_TO_PICKUP_MODE = 3020;

    //Lista akcji ktore wymagaja aby apka byla na froncie/ ekran odblokowany
    private static final ArrayList<Integer> LIFT_ACTIONS_REQUIRED_FORGROUND_UNLOCKED = new ArrayList<Integer>() {{
        // Filled once when the class loads, by double-brace initialization, which makes an
        // anonymous ArrayList subclass. In this class it is read only through the unmodifiable
        // view declared below it.
        add(DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST);
        add(DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST);
        add(PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST);
        add(PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION);
        add(PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER);
        add(DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER);
        add(DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT);
        add(DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER);
        add(PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER);
        add(PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE);
        add(DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION);
        add(PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION);
        add(ACTION_SHOW_LIFT_SUMMARY_DIALOG);
        add(ACTION_SHOW_LIFT_RATING_DIALOG);
        add(ACTION_ALERT_ABOUT_USER_GONE_OFFLINE);
        add(ACTION_SHOW_OFFER_EXPIRED_INFO);
        add(ACTION_FINISH_LIFT);
        add(ACTION_SWITCH_TO_INITIAL_MODE);
        add(ACTION_SWITCH_TO_PICKUP_MODE);
    }};

    //List akcji ktore wymagaja aby appka byla na froncie
    public static final List<Integer> LIFT_ACTIONS_REQUIRED_FORGROUND = Collections.unmodifiableList(LIFT_ACTIONS_REQUIRED_FORGROUND_UNLOCKED);

    /**
     * Codes that performAction still runs when the context is null. Any other code gets a false
     * result in that case. ACTION_FINISH_LIFT is in both lists. If one of these handlers performs
     * another code, that nested call is checked again on its own against this list.
     */
    public static final ArrayList<Integer> LIFT_ACTIONS_THAT_DONT_NEED_CONTEXT = new ArrayList<Integer>() {{
        add(ACTION_CLOSE_LIFT_REQUEST);
        add(ACTION_SUBMIT_USER_RATING);
        add(NEW_ACTION);
        add(ACTION_FINISH_LIFT);
        add(ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION);
        add(ACTION_START_LIFT);
        add(ACTION_DISMISS_ALL_DIALOGS_FROM_CURRENT_OFFER);
        add(PASSENGER_ACTION_CANCEL_LIFT_REQUEST);
        add(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START);
        add(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK);
        add(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH);
        add(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL);
        add(PASSENGER_ACTION_CANCEL_PICKUP);
        add(PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION);
        add(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START);
        add(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK);
        add(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH);
        add(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL);
        add(DRIVER_ACTION_REJECT_LIFT_REQUEST);
        add(DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION);
        add(DRIVER_ACTION_CANCEL_PICKUP);
        add(ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS);
    }};

    /**
     * Gives a readable name for logs. A null argument gives "NONE", a code without a case gives
     * "UNKNOWN_ACTION", and -1 gives "ACTION_UNKNOWN", so the last two strings must not be
     * confused.
     */
    public static String getActionName(Integer i) {
        String result;
        // A switch on an Integer unboxes it, and unboxing null throws NullPointerException, so
        // null has to be handled before the switch.
        if (i == null) {
            result = "NONE";
        } else {
            switch (i)//todo change this to use resource strings
            {
                case ACTION_NONE:
                    result = "ACTION_NONE";
                    break;
                case PASSENGER_ACTION_CREATE_LIFT_REQUEST:
                    result = "PASSENGER_ACTION_CREATE_LIFT_REQUEST";
                    break;
                case PASSENGER_ACTION_REPEAT_LIFT_REQUEST:
                    result = "PASSENGER_ACTION_REPEAT_LIFT_REQUEST";
                    break;
                case PASSENGER_ACTION_WAIT_FOR_DRIVER_ACCEPTANCE:
                    result = "PASSENGER_ACTION_WAIT_FOR_DRIVER_ACCEPTANCE";
                    break;
                case PASSENGER_ACTION_CANCEL_LIFT_REQUEST:
                    result = "PASSENGER_ACTION_CANCEL_LIFT_REQUEST";
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START:
                    result = "PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START";
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK:
                    result = "PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK";
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH:
                    result = "PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH";
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL:
                    result = "PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST:
                    result = "DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST";
                    break;
                case DRIVER_ACTION_ACCEPT_LIFT_REQUEST:
                    result = "DRIVER_ACTION_ACCEPT_LIFT_REQUEST";
                    break;
                case DRIVER_ACTION_REJECT_LIFT_REQUEST:
                    result = "DRIVER_ACTION_REJECT_LIFT_REQUEST";
                    break;
                case DRIVER_ACTION_SHOW_LIFT_REQUEST:
                    result = "DRIVER_ACTION_SHOW_LIFT_REQUEST";
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START:
                    result = "DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START";
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK:
                    result = "DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK";
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH:
                    result = "DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH";
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL:
                    result = "DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST";
                    break;
                case ACTION_CLOSE_LIFT_REQUEST:
                    result = "ACTION_CLOSE_LIFT_REQUEST";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST:
                    result = "DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION";
                    break;
                case PASSENGER_ACTION_CONFIRM_LIFT_REQUEST:
                    result = "PASSENGER_ACTION_CONFIRM_LIFT_REQUEST";
                    break;
                case PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION:
                    result = "PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER:
                    result = "DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER";
                    break;
                case DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION:
                    result = "DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION";
                    break;
                case DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION:
                    result = "DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT:
                    result = "DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT";
                    break;
                case ACTION_UNKNOWN:
                    result = "ACTION_UNKNOWN";
                    break;
                case ACTION_START_LIFT:
                    result = "ACTION_START_LIFT";
                    break;
                case ACTION_FINISH_LIFT:
                    result = "ACTION_FINISH_LIFT";
                    break;
                case ACTION_SHOW_LIFT_SUMMARY_DIALOG:
                    result = "ACTION_SHOW_LIFT_SUMMARY_DIALOG";
                    break;
                case ACTION_SHOW_OFFER_EXPIRED_INFO:
                    result = "ACTION_SHOW_OFFER_EXPIRED_INFO";
                    break;
                case PASSENGER_ACTION_RATE_DRIVER:
                    result = "PASSENGER_ACTION_RATE_DRIVER";
                    break;
                case DRIVER_ACTION_RATE_PASSENGER:
                    result = "DRIVER_ACTION_RATE_PASSENGER";
                    break;
                case ACTION_SHOW_LIFT_IN_PROGRESS_DIALOG:
                    result = "ACTION_SHOW_LIFT_IN_PROGRESS_DIALOG";
                    break;
                case ACTION_SUBMIT_USER_RATING:
                    result = "ACTION_SUBMIT_USER_RATING";
                    break;
                case NEW_ACTION:
                    result = "NEW_ACTION";
                    break;
                case PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE:
                    result = "PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE";
                    break;
                case PASSENGER_ACTION_SWITCH_TO_WAITING_FOR_PICKUP_MODE:
                    result = "PASSENGER_ACTION_SWITCH_TO_WAITING_FOR_PICKUP_MODE";
                    break;
                case DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE:
                    result = "DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE";
                    break;
                case DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE:
                    result = "DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE";
                    break;
                case ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION:
                    result = "ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION:
                    result = "DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION";
                    break;
                case PASSENGER_ACTION_CANCEL_PICKUP:
                    result = "PASSENGER_ACTION_CANCEL_PICKUP";
                    break;
                case PASSENGER_ACTION_CANCEL_PICKUP_ALERT:
                    result = "PASSENGER_ACTION_CANCEL_PICKUP_ALERT";
                    break;
                case DRIVER_ACTION_CANCEL_PICKUP:
                    result = "DRIVER_ACTION_CANCEL_PICKUP";
                    break;
                case DRIVER_ACTION_CANCEL_PICKUP_ALERT:
                    result = "DRIVER_ACTION_CANCEL_PICKUP_ALERT";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE";
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER:
                    result = "PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER";
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER:
                    result = "DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER";
                    break;
                case ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS:
                    result = "ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS";
                    break;
                case ACTION_DISMISS_PROGRESS_DIALOG:
                    result = "ACTION_DISMISS_PROGRESS_DIALOG";
                    break;
                case ACTION_ALERT_ABOUT_USER_GONE_OFFLINE:
                    result = "ACTION_ALERT_ABOUT_USER_GONE_OFFLINE";
                    break;
                case ACTION_DISMISS_ALL_DIALOGS_FROM_CURRENT_OFFER:
                    result = "ACTION_DISMISS_ALL_DIALOGS_FROM_CURRENT_OFFER";
                    break;
                case ACTION_SWITCH_TO_INITIAL_MODE:
                    result = "ACTION_SWITCH_TO_INITIAL_MODE";
                    break;
                case ACTION_SWITCH_TO_PICKUP_MODE:
                    result = "ACTION_SWITCH_TO_PICKUP_MODE";
                    break;
                // For example, 640 or any other value with no case above returns "UNKNOWN_ACTION".
                default:
                    result = "UNKNOWN_ACTION";
            }
        }
        return result;
    }

    /**
     * Maps the offer status to a pair of codes, one per side, and returns the code for the app
     * user's role in the offer. For example, STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER gives
     * DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION to a driver and
     * PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION to a passenger.
     */
    public static int getActionForLiftStatus(Offer offer) {
        int appUserRole = App.getOfferService().getAppUserRoleInOffer(offer);
        // Stays -1, which is ACTION_UNKNOWN, when the role is neither passenger nor driver.
        int result = -1;
        // Both start at -1, so a status with no case returns ACTION_UNKNOWN for either role.
        int driverAction = -1, passengerAction = -1;
        Log.d(LOG_TAG, "LiftAction::getActionForLiftStatus, status=" + offer.getStatusName());

        // Where only one side has to react, the other side gets ACTION_NONE. For example, a
        // rejection by the driver leaves the driver with ACTION_NONE and the passenger with the
        // rejection alert.
        switch (offer.getStatus()) {
            case Offer.STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST;
                passengerAction = PASSENGER_ACTION_WAIT_FOR_DRIVER_ACCEPTANCE;
                break;
            case Offer.STATUS_LIFT_REQUEST_REJECTED_BY_DRIVER:
                driverAction = ACTION_NONE;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST;
                break;
            case Offer.STATUS_LIFT_REQUEST_ACCEPTED_BY_DRIVER:
                driverAction = DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION;
                break;
            case Offer.STATUS_LIFT_REQUEST_CANCELLED_BY_PASSENGER:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST;
                passengerAction = ACTION_NONE;
                break;
            case Offer.STATUS_LIFT_REQUEST_EXPIRED:
                driverAction = ACTION_SHOW_OFFER_EXPIRED_INFO;
                passengerAction = ACTION_SHOW_OFFER_EXPIRED_INFO;
                break;
            case Offer.STATUS_LIFT_REQUEST_CONFIRMED_BY_PASSENGER:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE;
                break;
            case Offer.STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_DRIVER:
                driverAction = ACTION_NONE;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER;
                break;
            case Offer.STATUS_LIFT_REQUEST_CONFIRMATION_CANCELLED_BY_PASSENGER:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER;
                passengerAction = ACTION_NONE;
                break;
            // Both sides get the same test, so each device measures its own distance to the other
            // user and either one can send the arrival status.
            case Offer.STATUS_WAITING_FOR_PICKUP:
                driverAction = ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION;
                passengerAction = ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION;
                break;
            case Offer.STATUS_PICKUP_CANCELLED_BY_PASSENGER:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER;
                passengerAction = PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE;
                break;
            case Offer.STATUS_PICKUP_CANCELLED_BY_DRIVER:
                driverAction = DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER;
                break;
            case Offer.STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION:
                driverAction = DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION;
                passengerAction = PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION;
                break;
            case Offer.STATUS_LIFT_IN_PROGRESS:
                driverAction = ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS;
                passengerAction = ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS;
                break;
            case Offer.STATUS_LIFT_FINISHED:
                driverAction = ACTION_SHOW_LIFT_SUMMARY_DIALOG;
                passengerAction = ACTION_SHOW_LIFT_SUMMARY_DIALOG;
                break;
            case Offer.STATUS_CLOSED_DUE_TO_USER_GONE_OFFLINE:
                driverAction = ACTION_ALERT_ABOUT_USER_GONE_OFFLINE;
                passengerAction = ACTION_ALERT_ABOUT_USER_GONE_OFFLINE;
                break;
            // Logs only. The two codes keep their -1 starting values.
            default:
                Log.e(LOG_TAG, "LiftAction::getActionForLiftStatus no action for liftStatus(" + offer.getStatusName() + ") and appUserRole(" + User.getRoleName(appUserRole) + ") defined!");
                break;
        }

        // The role is taken from the offer itself, not from the app user's global role that
        // several handlers below read.
        switch (appUserRole) {
            case User.ROLE_PASSENGER:
                result = passengerAction;
                Log.d(LOG_TAG, "getActionForLiftStatus: status(" + offer.getStatusName() + "), role(PASSENGER), action(" + LiftAction.getActionName(result) + ")");
                break;
            case User.ROLE_DRIVER:
                result = driverAction;
                Log.d(LOG_TAG, "getActionForLiftStatus: status(" + offer.getStatusName() + "), role(DRIVER), action(" + LiftAction.getActionName(result) + ")");
                break;
            default:
                Log.e(LOG_TAG, "getActionForLiftStatus:: appUser's role not defined in offer!!");
        }
        return result;
    }

    /**
     * Entry point for every action code. It first brings the app, then the map, to the front where
     * needed, and then runs the handler. Handlers, dialog listeners and timers call it again, so
     * one call can lead to several nested perform calls, each repeating these checks.
     */
    public static boolean perform(int action, Offer offer, Context context) {
        // The int is autoboxed for contains, and Integer.equals compares by value, so the lookup
        // matches on the numeric code.
        boolean isForegroundRequiredByOffer = LIFT_ACTIONS_REQUIRED_FORGROUND.contains(action);

        L.d("isForegroundRequiredByOffer for action = " + action + " :" + isForegroundRequiredByOffer);
        L.d("App.appState() = " + App.getAppState());

        // A state other than 1 is the case the log calls background. Only codes in the foreground
        // list make perform call bringAppToFront. Other codes run wherever the app is.
        if (App.getAppState() != 1 && isForegroundRequiredByOffer) {
            L.d("App is in background but action(" + action +") needs foreground to work. Bringing App to front..");
            App.bringAppToFront();
        }
        else {
            L.d("action doesn't need app in foreground");
        }

        //Przelacz na mape jesli jest potrzeba
        if (App.getAppState() == 1
                && App.getCurrentActivityName().equals(MapActivity.ID) == false) {
            // The app state is read again here, after any bringAppToFront. When it is 1 and the
            // current activity is not the map, the map comes to the front and, if the map activity
            // already exists, dialogs are built on it instead of the given context.
            App.bringMapToFront();
            if (App.getMapActivity() != null) {//Czasem moze byc na chwilke null - uzyjemy wtedy tego context przekazanego do metody
                context = App.getMapActivity();//Jesli jestesmy przelaczeni na mape to bierzemy aktualna mape z app aby bylo git w dialogach
            }
        }
        // The possibly replaced context goes to performAction, and its result is returned
        // unchanged.
        boolean hasActionFinished = performAction(action, offer, context);
        Log.d(LOG_TAG, "LiftAction::perform, Performed action=" + LiftAction.getActionName(action) + " on offer(" + (offer == null ? null : offer.getId()) + ") with status=" + (offer == null ? null : offer.getStatusName()) + " hasActionFinished=" + hasActionFinished);
        return hasActionFinished;
    }

    /**
     * Checks come in a fixed order. A null offer and an unresolvable other user are only logged,
     * and the result stays true. A null context gives false, unless the code is in
     * LIFT_ACTIONS_THAT_DONT_NEED_CONTEXT. So even context-free codes need the other user to be
     * resolvable.
     */
    private static boolean performAction(int action, Offer offer, Context context) {
        boolean hasActionFinished = true;
        User otherUser;

        if (offer == null) {
            Log.e(LOG_TAG, "LiftAction::perform, NULL offer given!! Performing no action.");
        } else if ((otherUser = App.getOfferService().getOtherUserFromMyOffer(offer)) == null) {
            // Reached when the offer service finds no counterpart user for the offer, whatever the
            // action code.
            Log.e(LOG_TAG, "LiftAction::perform, otherUser == null!!!");
        } else if (context == null && !LIFT_ACTIONS_THAT_DONT_NEED_CONTEXT.contains(action)) {
            // Only this check turns the result to false without running a handler.
            Log.e(LOG_TAG, "LiftAction::perform, context == null!!!");
            hasActionFinished = false;
        } else {
            // The passenger is always the offerer and the driver the offeree. createLiftRequest
            // sets the app user, the passenger, as offerer and the chosen driver as offeree.
            User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());
            User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

            // Each case logs and delegates to one handler and takes its result. Cases that assign
            // nothing keep the starting value true: ACTION_NONE, the progress dismissal, the
            // repeat request and the map display.
            switch (action) {
                case ACTION_DISMISS_PROGRESS_DIALOG:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    App.getDialogManager().dismissDialog("progressDlg");
                    break;
                case ACTION_NONE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    break;
                case PASSENGER_ACTION_CREATE_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = createLiftRequest(driver.getId(), context);
                    break;
                // The driver is removed from the session list first. createLiftRequest then takes
                // its sending branch instead of showing the repeat warning again.
                case PASSENGER_ACTION_REPEAT_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    App.getOfferService().removeDriverFromRequestedInThisSessionList(offer.getOffereeId());
                    createLiftRequest(driver.getId(), context);
                    break;
                case PASSENGER_ACTION_WAIT_FOR_DRIVER_ACCEPTANCE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = waitForDriverAcceptance(offer, context);
                    break;
                case PASSENGER_ACTION_CANCEL_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelLiftRequest(offer, context);
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = passengerWaitForDriverAcceptanceCountdownOnStart(offer, context);
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = passengerWaitForDriverAcceptanceCountdownOnTick(offer, context);
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = passengerWaitForDriverAcceptanceCountdownOnFinish(offer, context);
                    break;
                case PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = passengerWaitForDriverAcceptanceCountdownOnCancel(offer, context);
                    break;

                case DRIVER_ACTION_ALERT_ABOUT_NEW_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutNewLiftRequest(offer, context);
                    break;

                case DRIVER_ACTION_ACCEPT_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = acceptLiftRequest(offer, context);
                    break;
                case DRIVER_ACTION_REJECT_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = rejectLiftRequest(offer, context);
                    break;
                // Centres the map on the passenger and shows the passenger's full info. No status
                // is sent.
                case DRIVER_ACTION_SHOW_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    App.getMapService().centerMapOnUserAndShowFullInfo(passenger);
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = driverAcceptanceCountdownOnStart(offer, context);
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = driverAcceptanceCountdownOnTick(offer, context);
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = driverAcceptanceCountdownOnFinish(offer, context);
                    break;
                case DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = driverAcceptanceCountdownOnCancel(offer, context);
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_CANCELLED_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutCancelledLiftRequest(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_REJECTION_OF_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutRejectedLiftRequest(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutLiftConfirmation(offer, context);
                    break;
                case PASSENGER_ACTION_CONFIRM_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = confirmLiftRequest(offer, context);
                    break;
                case PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelLiftRequestConfirmationAsPassenger(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_DRIVER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutCancelledLiftRequestConfirmation(offer, context);
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_LIFT_CONFIRMATION_CANCELLED_BY_PASSENGER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutCancelledLiftRequestConfirmation(offer, context);
                    break;
                case DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = waitForPassengerConfirmation(offer, context);
                    break;
                case DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelLiftRequestConfirmationAsDriver(offer, context);
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutConfirmedLift(offer, context);
                    break;
                case ACTION_START_LIFT:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = startLift(offer, context);
                    break;
                case ACTION_FINISH_LIFT:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = finishLift(offer, context);
                    break;
                case ACTION_SHOW_LIFT_SUMMARY_DIALOG:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = showLiftSummaryDialog(offer, context);
                    break;
                // Both rating codes share one handler, which chooses its texts from the app user's
                // role in the offer.
                case PASSENGER_ACTION_RATE_DRIVER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = rateUser(offer, context);
                    break;
                case DRIVER_ACTION_RATE_PASSENGER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = rateUser(offer, context);
                    break;
                case ACTION_SHOW_LIFT_IN_PROGRESS_DIALOG:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = showLiftInProgressDialog(offer, context);
                    break;
                case ACTION_SUBMIT_USER_RATING:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = submitUserRating(offer, context);
                    break;
                case PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToLiftRequestingMode(offer, context);
                    break;
                case PASSENGER_ACTION_SWITCH_TO_WAITING_FOR_PICKUP_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToPickupMode(offer, context);
                    break;
                case DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToWaitingForLiftRequestsMode(offer, context);
                    break;
                case DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToDrivingToPickupLocationMode(offer, context);
                    break;
                case ACTION_TEST_FOR_ARRIVAL_AT_PICKUP_LOCATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = testForArrivalAtPickupLocation(offer, context);
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutArrivalAtPickupLocation(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutDriverArrivalAtPickupLocation(offer, context);
                    break;
                case PASSENGER_ACTION_CANCEL_PICKUP:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelPickupAsPassenger(offer, context);
                    break;
                case PASSENGER_ACTION_CANCEL_PICKUP_ALERT:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelPickupAsPassengerAlert(offer, context);
                    break;
                case DRIVER_ACTION_CANCEL_PICKUP:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelPickupAsDriver(offer, context);
                    break;
                case DRIVER_ACTION_CANCEL_PICKUP_ALERT:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = cancelPickupAsDriverAlert(offer, context);
                    break;
                case DRIVER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_PASSENGER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertDriverAboutCancelledPickup(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_PICKUP_CANCELLED_BY_DRIVER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutCancelledPickup(offer, context);
                    break;
                case PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = alertPassengerAboutPickupProcedure(offer, context);
                    break;
                case ACTION_CLOSE_LIFT_REQUEST:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = closeLiftRequest(offer, context);
                    break;
                case NEW_ACTION:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = newAction(offer, context);
                    break;
                case ACTION_ALERT_ABOUT_USER_GONE_OFFLINE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = showAlertAboutUserGoneOffline(offer, context);
                    break;
                case ACTION_GATHER_CURRENT_LOCATION_DURING_LIFT_IN_PROGRESS:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = gatherCurrentLocationDuringLiftInProgress(offer, context);
                    break;
                case ACTION_SHOW_OFFER_EXPIRED_INFO:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = showOfferExpiredInfo(offer, context);
                    break;
                case ACTION_DISMISS_ALL_DIALOGS_FROM_CURRENT_OFFER:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = dismissAllDialogsFromCurrentOffer(offer, context);
                    break;
                case ACTION_SWITCH_TO_INITIAL_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToInitialMode(offer, context);
                    break;
                case ACTION_SWITCH_TO_PICKUP_MODE:
                    Log.d(LOG_TAG, "LiftAction::performing ACTION(" + LiftAction.getActionName(action) + ")");
                    hasActionFinished = switchToPickupMode(offer, context);
                    break;
                // Codes without a case, such as ACTION_SHOW_LIFT_RATING_DIALOG, are logged with
                // the app user's role and reported as finished.
                default:
                    int appUserRole = App.getOfferService().getAppUserRoleInOffer(offer);
                    Log.e(LOG_TAG, "LiftAction::performing no action for offerId(" + offer.getId() + ")!!. ACTION(" + LiftAction.getActionName(action) + ") not defined!!, Role=" + User.getRoleName(appUserRole));
                    hasActionFinished = true;
            }
        }
        return hasActionFinished;
    }

    /**
     * Ends the offer on this device after the other side drops out, then shows a one-button
     * notice. The OK button and cancel both carry ACTION_NONE.
     */
    private static boolean showAlertAboutUserGoneOffline(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertAboutUserGoneOffline";//todo move this to builder
        // The closing, dismissing and mode switch must come before showDialog.
        // dismissAllDialogsFromCurrentOffer, and the mode switches that call it, remove every
        // dialog whose id starts with the offer id and an underscore, and that includes this
        // notice's id. Cancelling the timer stops further countdown actions.
        perform(ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);
        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The single-space title and message make the built AlertDialog lay out a title and a
        // message area. The setTitle and setMessage calls on the managed dialog fill these areas
        // afterwards.
        dialogBuilder.setTitle(" ");
        dialogBuilder.setMessage(" ");
        dialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_NONE));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, dialogBuilder);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, ACTION_NONE));

        dialog.setTitle("Przerwanie zam\u00f3wienia");

        String otherUserRoleName = "";
        // Picks the noun for the other party from the app user's role in the offer. An unknown
        // role is logged and leaves the noun as an empty string in the message.
        switch (App.getOfferService().getAppUserRoleInOffer(offer)) {
            case User.ROLE_PASSENGER:
                otherUserRoleName = "kierowc\u0119";
                break;
            case User.ROLE_DRIVER:
                otherUserRoleName = "pasa\u017cera";
                break;
            default:
                Log.e(LOG_TAG, "ERROR: unknown appUser's role in offer!!");
        }

        final String otherUserReason = "Niestety zam\u00f3wienie zosta\u0142o przerwane z powodu utraty dost\u0119pu do " +
                "Internetu lub zamkni\u0119cia aplikacji przez " + otherUserRoleName + ".";
        dialog.setMessage(otherUserReason);

        return true;
    }

    /**
     * Both null checks log and return true, so an offer without an id counts as finished without
     * any call to the offer service.
     */
    private static boolean closeLiftRequest(Offer offer, Context context) {
        if (offer == null) {
            Log.e(LOG_TAG, "closeLiftRequest, offer == null");
        } else if (offer.getId() == null) {
            Log.e(LOG_TAG, "closeLiftRequest, offer.id == null");
        } else {
            L.d("closing offer via liftAction");
            // Closes the offer through the service, then moves the camera back to the app user's
            // position.
            App.getOfferService().closeOffer(offer);

            App.getMapService().moveCameraToUserLocation(App.getUserService().getAppUser());
        }

        return true;
    }

    /**
     * The offer already carries the score that rateUser's rating bar wrote into it. updateMyOffer
     * sends that score, then closeOfferOnlyLocally closes the offer, instead of the closeOffer
     * call that closeLiftRequest uses.
     */
    private static boolean submitUserRating(Offer offer, Context context) {
        Log.d(LOG_TAG, "submitting user's rating");

        OfferService offerService = App.getOfferService();
        offerService.getRestApi().updateMyOffer(offer);
        offerService.closeOfferOnlyLocally(offer);

        return true;
    }

    /**
     * Looks up the rating dialog under the same id that rateUser builds, offer id plus
     * "_rateUser", and only logs whether it exists. Always returns true.
     */
    private static boolean newAction(Offer offer, Context context) {

        Log.d(LOG_TAG, "LiftAction::newAction onDismissRatingDialog");
        String ratingDialogId = offer.getId() + "_rateUser";
        ManagedDialog ratingDialog = App.getDialogManager().getDialogWithId(ratingDialogId);
        if (ratingDialog != null) {
            Log.d(LOG_TAG, "LiftAction::submitUserRating2 ratingDialog OK");
        } else {
            Log.d(LOG_TAG, "LiftAction::submitUserRating2 ratingDialog NULL");
        }
        return true;
    }

    private static boolean finishLift(Offer offer, Context context) {

        OfferService offerService = App.getOfferService();
        // Marks the offer as processed at its current status before the status is changed below.
        offerService.setOfferAsProcessedAtCurrentStatus(offer.getId());

        //todo poprawic aby pobieral te koordynaty z wyklaikowanych (gatherAllLocationsDuringLift)
        User appUser = App.getUserService().getAppUser();

        // The literal status 14 goes out with the distance and the destination in one
        // updateMyOffer call.
        final int newStatus = 14;
        // The gathered-path length is divided by 1000 into the kilometre figure that the dialogs
        // print. For example, 3456 becomes 3.456.
        final float distanceCoveredDuringLift = offerService.calculateDistanceCoveredDuringLift(offer.getId()) / 1000.0F;
        Log.d(LOG_TAG, "finishLift:: distance covered during lift = " + distanceCoveredDuringLift);
        offer.setDistCovered(distanceCoveredDuringLift);
        offer.setStatus(newStatus);
        // The destination becomes wherever the app user is when the lift ends, replacing the
        // destination set when the request was created.
        offer.setDestLocLat(appUser.getLocLat());
        offer.setDestLocLng(appUser.getLocLng());
        offerService.getRestApi().updateMyOffer(offer);

        return true;
    }

    /**
     * Shows the end-of-lift summary with the distance, the fare in hitch-hike mode and a
     * role-specific line. Its OK button, and cancel, lead to the rating dialog for the other user.
     */
    private static boolean showLiftSummaryDialog(Offer offer, Context context) {
        String dialogId = offer.getId() + "_showLiftSummaryDialog";
        // Runs before showDialog, so the offer's older dialogs are removed and this summary, which
        // has the same id prefix, survives.
        dismissAllDialogsFromCurrentOffer(offer, context);

        // Turns off the passenger's waving-for-pickup state when the lift is over.
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        int action = ACTION_NONE;
        String userInfo = "";
        // The role in the offer picks both the closing line and the next action. An unknown role
        // is logged and leaves ACTION_NONE and an empty line.
        switch (App.getOfferService().getAppUserRoleInOffer(offer)) {
            case User.ROLE_PASSENGER:
                userInfo = "Zap\u0142a\u0107 kierowcy za przejazd.";
                action = PASSENGER_ACTION_RATE_DRIVER;
                break;
            case User.ROLE_DRIVER:
                userInfo = "Pobierz op\u0142at\u0119 za przejazd od pasa\u017cera.";
                action = DRIVER_ACTION_RATE_PASSENGER;
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::showLiftSummaryDialog:: AppUser doesn't have any role defined!!");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        // OK carries the rate action chosen above.
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, action));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);
        // Cancel carries the same rate action, so both ways out lead to rating.
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, action));

        // With the debug setting on, the offer id is added to the title.
        if (Settings.isShowOfferDebugInfoInDialogs() == false) {
            dialog.setTitle("Podsumowanie przejazdu");
        } else {
            dialog.setTitle("Podsumowanie przejazdu #" + offer.getId());
        }

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        // A null distance shows as 0, which DecimalFormat "#.##" prints as "0".
        float distanceCovered = 0;
        if (offer.getDistCovered() != null) {
            distanceCovered = offer.getDistCovered();
        }
        // DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros. For example,
        // 3.456 prints "3.46" and 12.5 prints "12.5".
        String summaryStats = "Dzi\u0119kujemy za przejazd!\n" + "\n" + "Przejechana trasa :   " + new DecimalFormat("#.##").format(distanceCovered) + " km." + "\n";
        // The fare is shown only when the driver is in hitch-hike mode: cost per start plus the
        // day-time cost per km times the distance. For example, 5 + 2.5 × 3.456 = 13.64, printed
        // "13.64". Otherwise only a blank line is added.
        if (driver.getDrivingMode() == User.DRIVING_MODE_HITCH_HIKE) {
            float payment =  driver.getDriverParams().getCostPerStart() + driver.getDriverParams().getCostPerKmDayTime() * distanceCovered;
            summaryStats += "Op\u0142ata za przejazd:    " + new DecimalFormat("#.##").format(payment) + " z\u0142." + "\n";
        } else {
            summaryStats += "\n";
        }
        final String message = summaryStats + userInfo;
        dialog.setMessage(message);

        // Hands the in-progress dialog id to setDialogIdToDismiss, linking the two dialogs of the
        // lift.
        String dialogToDismissId = offer.getId() + "_showLiftInProgressDialog";
        dialog.setDialogIdToDismiss(dialogToDismissId);
        return true;
    }

    /**
     * Runs on each side while waiting for pickup. It dismisses the driver's waiting dialog, fits
     * both users on the map, and sends status 12 once they are closer than 200. The result is true
     * only when that status is sent.
     */
    private static boolean testForArrivalAtPickupLocation(Offer offer, Context context) {
        boolean hasActionFinished = false;

        // Uses the app user's global role, not the role in the offer. Only a driver gets the mode
        // check that follows.
        switch (App.getUserService().getAppUserRole()) {
            case User.ROLE_DRIVER:
                //Failsafe na przypadek gdy kierowca wraca po niespodziewanym problemie z app i jest dalej odbierajacy lifta ale nie jest
                //zmieniony mod appki.
                //todo moze na sam koniec wywalic jak ogarniemy czy sie nie buguje to na co wychodzi
                //tak wiec tu testuje to i zmiana modu jesli nie zmienil sie do tej pory (czyli nie jest lift cycle pickup)
                if (App.getOfferService().getLiftCycleMode() != OfferService.LIFT_CYCLE_MODE_PICKUP) {
                    // Reached when the lift cycle mode is not pickup. Performing the
                    // confirmed-lift alert shows the dialog whose OK button switches the driver
                    // into the pickup mode.
                    Log.w(LOG_TAG, "DRIVER: testForArrivalAtPickupLocation, missing LIFT_CYCLE_MODE_PICKUP  has been detected! switching to it right now..");
                    perform(DRIVER_ACTION_ALERT_ABOUT_CONFIRMED_LIFT, offer, context);
                }
                break;
        }

        //Dissmiss dialogu z wezwaniem aby w tle sie wyswietlila mapka z zoomem
        String dialogToDismissId = offer.getId() + "_waitForPassengerConfirmation";
        // Dismissed on every call. It is the driver's waiting-for-confirmation dialog, and after
        // it closes the map behind is visible.
        App.getDialogManager().dismissDialog(dialogToDismissId);

        Log.d(LOG_TAG, "LiftAction::testForArrivalAtPickupLocation");
        User appUser = App.getUserService().getAppUser();
        // The app user or the other user may be null, or may lack a location. In that case nothing
        // is measured and the result stays false.
        User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);

        //Jesli nie mamy lokalizacji jednego z userow to z gory nie ma testowac czy sa blisko
        if (appUser == null || otherUser == null || appUser.getLocation() == null || otherUser.getLocation() == null) {
            //Do nothing...
        } else {
            // The map view is changed only when the app is in state 1 and the map activity is the
            // current one.
            if (App.getAppState() == 1
                    && App.getCurrentActivityName().equals(MapActivity.ID)) {
                App.getMapService().adjustMapViewToShowAppUserAndOtherUser(otherUser.getId());
            }
            // The distance is in whatever unit getLinearDistanceTo returns. The 200 threshold
            // below is compared in that same unit.
            float distanceToOtherUser = appUser.getLinearDistanceTo(otherUser);

            Log.d(LOG_TAG, "devtest::LiftAction::testForArrivalAtPickupLocation::appUser.location=" + appUser.getLocation().toString() + "; otherUser.location=" + otherUser.getLocation().toString());
            Log.d(LOG_TAG, "devtest::LiftAction::testForArrivalAtPickupLocation distance=" + String.valueOf(distanceToOtherUser));

            if (Settings.isShowDebugOffersSpecialEvents() == true)
                Toast.makeText(App.getAppContext(), "dist to pickup = " + distanceToOtherUser, Toast.LENGTH_SHORT).show();

            // For example, 150 sends status 12 and returns true, while 250 sends nothing and
            // returns false.
            if (distanceToOtherUser < 200.0F) {
                final int newStatus = 12;
                App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), newStatus);
                hasActionFinished = true;
            }
        }
        return hasActionFinished;
    }


    /**
     * Shows a toast and sends the lift-start status, with the pickup point set to where the app
     * user stands now. It also stores that point as the first gathered location of the lift.
     */
    private static boolean startLift(Offer offer, Context context) {
        Toast.makeText(App.getAppContext(), App.getFromStrings(R.string.lift_started), Toast.LENGTH_LONG).show();
        //todo poprawic aby pobieral te koordynaty z wyklaikowanych (gatherAllLocationsDuringLift)
        User appUser = App.getUserService().getAppUser();
        // The literal status 13. The pickup coordinates replace the ones set when the request was
        // created.
        final int newStatus = 13;
        offer.setStatus(newStatus);
        offer.setPickupLocLat(appUser.getLocLat());
        offer.setPickupLocLng(appUser.getLocLng());
        App.getOfferService().getRestApi().updateMyOffer(offer);

        // The first point is stored with a pause argument of 0.
        // gatherCurrentLocationDuringLiftInProgress passes 50 for later points.
        App.getOfferService().addLocationGatheredDuringLift(offer.getId(), appUser.getLocation(), 0);

        //todo add deleting locations from local storage after closing lift (load submitted gathered locations and submit them again when offering next lift)
        //todo add container with locations gather during lift
        return true;
    }

    /**
     * Resets the app to its initial mode, then shows a rating dialog for the other user. Its
     * confirm button stays disabled until a star is chosen, and then submits the offer with the
     * score.
     */
    private static boolean rateUser(Offer offer, Context context) {
        String dialogId = offer.getId() + "_rateUser";

        //upewniamy sie ze na koniec ustawimy tryby na domyslne
        switch (App.getUserService().getAppUserRole()) {
            // The mode reset runs before the rating dialog is shown. When the mode is not yet
            // initial, the mode switches dismiss every dialog whose id starts with the offer id,
            // and that would include "_rateUser".
            case User.ROLE_PASSENGER:
                perform(LiftAction.PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE, offer, context);
                break;
            case User.ROLE_DRIVER:
                perform(LiftAction.DRIVER_ACTION_SWITCH_TO_WAITING_FOR_LIFT_REQUESTS_MODE, offer, context);
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::rateUser:: AppUser doesn't have any role defined!!");
        }

        // The other user's name goes into the message and their photo into the avatar.
        User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);

        OfferService offerService = App.getOfferService();
        String result = " ", dialogTitle = " ";
        switch (offerService.getAppUserRoleInOffer(offer)) {
            case User.ROLE_PASSENGER:
                dialogTitle = "Ocena kierowcy";
                result = "Oce\u0144 przejazd z kierowc\u0105:\n" +
                        otherUser.getFullName();
                break;
            case User.ROLE_DRIVER:
                dialogTitle = "Ocena pasa\u017cera";
                result = "Oce\u0144 przejazd z pasa\u017cerem:\n" +
                        otherUser.getFullName();
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::rateUser:: AppUser doesn't have any role defined!!");
        }
        // With the debug setting on, the offer id is added to the title.
        if (Settings.isShowOfferDebugInfoInDialogs() == true) {
            dialogTitle += " #" + offer.getId();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp1);
        dialogBuilder.setView(layout);

        // miniatura avatara
        CircularImageView thumbnail = new CircularImageView(context);
        // Loads the other user's profile photo into the 150 dp circular thumbnail.
        App.getUserService().setUserProfilePhoto(otherUser.getId(), thumbnail);
        thumbnail.setLayoutParams(new ViewGroup.LayoutParams(
                App.convertDp2Px(context, 150),
                App.convertDp2Px(context, 150)));

        layout.addView(thumbnail);

        // rating bar
        RatingBar rating = new RatingBar(context);
        // Five whole stars with a step of 1, so the listener only sees whole values. The cast to
        // int keeps them, for example 4.0 becomes 4.
        rating.setMax(5);
        rating.setNumStars(5);
        rating.setStepSize(1F);
        rating.setLayoutParams(lp1);
        layout.addView(rating);

        // Writes the chosen score into the offer field for the other side and turns the confirm
        // button on.
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {
                // Only changes made by the user count. Programmatic changes to the bar are
                // ignored.
                if (fromUser) {
                    // The passenger's score goes to the driver rating and the driver's score to
                    // the passenger rating. An unknown role is logged and sets nothing.
                    switch (offerService.getAppUserRoleInOffer(offer)) {
                        case User.ROLE_PASSENGER:
                            offer.setDriverRating(((int) v));
                            break;
                        case User.ROLE_DRIVER:
                            offer.setPassengerRating(((int) v));
                            break;
                        default:
                            Log.e(LOG_TAG, "LiftAction::rateUser:: AppUser doesn't have any role defined!!");
                    }
                    // The dialog is looked up by id because the listener is created before the
                    // managed dialog below exists.
                    String dialogId = offer.getId() + "_rateUser";
                    ManagedDialog dialog = App.getDialogManager().getDialogWithId(dialogId);
                    // Enables the button and restores the default theme colours, undoing the grey
                    // disabled look set after showDialog.
                    dialog.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, true);

                    dialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, ManagedDialog.THEME_DEFAULT.positiveButtonBackgroundColor);
                    dialog.setButtonTextColor(DialogInterface.BUTTON_POSITIVE, ManagedDialog.THEME_DEFAULT.positiveButtonTextColor);
                }
            }
        });
        //---------------------------------------------

        dialogBuilder.setPositiveButton("POTWIERD\u0179", null);

        // The builder's positive button has a null listener. The submit code is attached to the
        // managed dialog after it is shown.
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, dialogBuilder);
        dialog.setCancelable(false);

        // The positive button performs ACTION_SUBMIT_USER_RATING, which sends the offer with the
        // score and closes it locally.
        dialog.setButtonOnClickListener(
                DialogInterface.BUTTON_POSITIVE,
                ACTION_SUBMIT_USER_RATING,
                context,
                offer,
                true);

        // przycisk disabled domyslnie
        dialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.light_grey));
        dialog.setButtonTextColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.dark_grey));
        dialog.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, false);

        // The cancel listener also carries the submit code.
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, ACTION_SUBMIT_USER_RATING));

        dialog.setTitle(dialogTitle);
        dialog.setMessage(result);

        // Hands the summary dialog id to setDialogIdToDismiss, linking the rating dialog to it.
        String dialogToDismissId = offer.getId() + "_showLiftSummaryDialog";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Stores the app user's current location under the offer and refreshes the in-progress dialog.
     * It always returns false, so the action is reported as not finished.
     */
    private static boolean gatherCurrentLocationDuringLiftInProgress(Offer offer, Context context) {
        Log.d(LOG_TAG + " loctest", "gatherCurrentLocationDuringLiftInProgress::");

        // Passed unchanged as the pause argument of addLocationGatheredDuringLift. startLift
        // passes 0.
        final int pauseAfterSuccess = 50;
        App.getOfferService().addLocationGatheredDuringLift(offer.getId(), App.getUserService().getAppUser().getLocation(), pauseAfterSuccess);

        // Refreshing through perform applies the foreground and map checks, and the context check,
        // which this code is not exempt from, to the dialog code.
        perform(ACTION_SHOW_LIFT_IN_PROGRESS_DIALOG, offer, context);

        // False is returned even when the location was stored.
        return false;
    }

    /**
     * Creates the in-progress dialog the first time and only updates its distance text on later
     * calls. The gathering handler calls it again each time. It always returns false.
     */
    private static boolean showLiftInProgressDialog(Offer offer, Context context) {
        String dialogId = offer.getId() + "_showLiftInProgressDialog";
        // Removes the passenger's pickup-procedure dialog, which
        // alertPassengerAboutPickupProcedure shows under the "_confirmLiftRequest" suffix.
        App.getDialogManager().dismissDialog(offer.getId() + "_confirmLiftRequest");
        App.getMapService().moveCameraToUserLocation(App.getUserService().getAppUser());

        // The distance so far is taken from the locations gathered for this offer. For example,
        // 1250 becomes 1.25 km.
        float distanceCovered = App.getOfferService().calculateDistanceCoveredDuringLift(offer.getId()) / 1000.0F;
        int count = App.getOfferService().getLocationsCountGatheredDuringLift(offer.getId());

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        Log.d(LOG_TAG + " loctest", "showLiftInProgressDialog:: count=" + count + ", dist= " + distanceCovered);

        String message = "Przejechana trasa :    ";
        // With debug info on, the number of gathered points comes first, for example "(42) 1.25
        // km.".
        if (Settings.isShowDebugInfo()) {
            message += "(" + count + ") ";
        }
        message += new DecimalFormat("#.##").format(distanceCovered) + " km." + "\n";
        if (driver.getDrivingMode() == User.DRIVING_MODE_HITCH_HIKE) {
            float payment =  driver.getDriverParams().getCostPerStart() + driver.getDriverParams().getCostPerKmDayTime() * distanceCovered;
            message = message + "Op\u0142ata za przejazd:    " + new DecimalFormat("#.##").format(payment) + " z\u0142." + "\n";
        }

        Log.d(LOG_TAG, "showLiftInProgressDialog:: message = " + message);

        // A dialog that already exists only gets its text replaced. The views, the animation and
        // the button are built once.
        ManagedDialog dialog = App.getDialogManager().getDialogWithId(dialogId);

        if (dialog == null) {
            Log.d(LOG_TAG, "showLiftInProgressDialog:: creating new dialog...");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            //------------------- view -------------------
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(lp1);
            alertDialogBuilder.setView(layout);

            TextView text1 = new TextView(context);
            layout.addView(text1);

            // ------------------ arrow ------------------
            LinearLayout arrowLayout = new LinearLayout(context);
            ViewGroup.LayoutParams arrowLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowLayout.setLayoutParams(arrowLayoutParams);
            arrowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            arrowLayout.setOrientation(LinearLayout.HORIZONTAL);
            arrowLayout.setPadding(0, 0, 0, 50);
            layout.addView(arrowLayout);

            FontAwesomeText flagIconPickup = new FontAwesomeText(context);
            flagIconPickup.setIcon("fa-flag-o");
            flagIconPickup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            // Fixed view ids 1, 2 and 3 for the two flags and the arrow.
            flagIconPickup.setId(1);
            arrowLayout.addView(flagIconPickup);
            LinearLayout.LayoutParams fp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flagIconPickup.setLayoutParams(fp1);

            LinearLayout arrow = new LinearLayout(context);
            // The arrow container is 200 px wide and sits between the two flag icons.
            LinearLayout.LayoutParams fp4 = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
            arrow.setLayoutParams(fp4);
            arrow.setGravity(Gravity.CENTER);
            arrow.setOrientation(LinearLayout.HORIZONTAL);
            arrowLayout.addView(arrow);

            FontAwesomeText arrow1 = new FontAwesomeText(context);
            arrow1.setIcon("fa-arrow-right");
            arrow1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            arrow1.setId(2);
            arrow.addView(arrow1);
            LinearLayout.LayoutParams fp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrow1.setLayoutParams(fp3);
            // Before layout a view's left is 0, so setX gives x = -50. The animator then runs from
            // -50 to getX() + 250 = 200 in 800 ms and starts over, without end.
            arrow1.setX(arrow1.getX() - 50);
            ObjectAnimator oa = ObjectAnimator.ofFloat(arrow1, "x", arrow1.getX() + 250);
            oa.setDuration(800);
            oa.setRepeatCount(ValueAnimator.INFINITE);
            oa.start();

            FontAwesomeText flagIconFinish = new FontAwesomeText(context);
            flagIconFinish.setIcon("fa-flag-checkered");
            flagIconFinish.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            flagIconFinish.setId(3);
            arrowLayout.addView(flagIconFinish);
            LinearLayout.LayoutParams fp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flagIconFinish.setLayoutParams(fp2);
            //--------------------------------------------

            alertDialogBuilder.setPositiveButton("ZAKO\u0143CZ PRZEJAZD", DialogBuilder.getOnClickListener(context, offer, ACTION_FINISH_LIFT));
            // Built only on the first call. The finish button performs ACTION_FINISH_LIFT, which
            // sends status 14 with the distance.
            dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
            dialog.setCancelable(false);

            dialog.setCancelable(false)
                    .setCanceledOnTouchOutside(false);

            if (Settings.isShowOfferDebugInfoInDialogs() == false) {
                dialog.setTitle("Przejazd w toku");
            } else {
                dialog.setTitle("Przejazd w toku #" + offer.getId());
            }

            dialog.addTextView("text1", text1);
            dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
            dialog.setMessage("text1", message);

            // The global role picks which arrival dialog is handed to setDialogIdToDismiss. An
            // unknown role is logged and a null id is passed.
            int role = App.getUserService().getAppUserRole();
            String dialogToDismissId = null;
            switch (role) {
                case User.ROLE_PASSENGER:
                    dialogToDismissId = offer.getId() + "_alertPassengerAboutDriverArrivalAtPickupLocation";
                    break;
                case User.ROLE_DRIVER:
                    dialogToDismissId = offer.getId() + "_alertDriverAboutArrivalAtPickupLocation";
                    break;
                default:
                    Log.e(LOG_TAG, "LiftAction::showLiftInProgressDialog:: AppUser doesn't have any role defined!!");
            }

            dialog.setDialogIdToDismiss(dialogToDismissId);
        } else {
            Log.d(LOG_TAG, "showLiftInProgressDialog:: updating data on existing dialog...");

            // The update path only replaces the "text1" message.
            dialog.setMessage("text1", message);
        }

        return false;
    }

    /**
     * Only dialogs whose id starts with the offer id and its underscore are dismissed. Fixed ids
     * such as NAVIGATION_DIALOG_ID and "progressDlg" are never touched.
     */
    private static boolean dismissAllDialogsFromCurrentOffer(Offer offer, Context context) {
        // For example, offer 12 gives "12_". The lookup below matches the substring anywhere, so
        // "112_rateUser" would match too, and the startsWith test keeps that other offer's dialog.
        String dialogIdPrefix = offer.getId() + "_";
        List<ManagedDialog> dialogList = App.getDialogManager().getListOfDialogsContainingSubString(dialogIdPrefix);
        // A null list from the lookup is treated as having no dialogs.
        if (dialogList != null) {
            for (ManagedDialog dialog : dialogList) {
                if (dialog.getId().startsWith(dialogIdPrefix)) {
                    dialog.dismiss();
                }
            }
        }
        return true;
    }

    /**
     * Uses the app user's global role. The driver gets the wait-for-requests mode, the passenger
     * the requesting mode, and an unknown role is only logged.
     */
    private static boolean switchToInitialMode(Offer offer, Context context) {
        Log.d(LOG_TAG, "switchToInitialMode");
        switch (App.getUserService().getAppUserRole()) {
            case User.ROLE_DRIVER:
                switchToWaitingForLiftRequestsMode(offer, context);
                break;
            case User.ROLE_PASSENGER:
                switchToLiftRequestingMode(offer, context);
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::switchToInitialMode:: AppUser doesn't have any role defined!!");
        }
        return true;
    }

    /**
     * Same split for pickup. The driver heads to the pickup point and the passenger waits there.
     */
    private static boolean switchToPickupMode(Offer offer, Context context) {
        Log.d(LOG_TAG, "switchToPickupMode");
        switch (App.getUserService().getAppUserRole()) {
            case User.ROLE_DRIVER:
                switchToDrivingToPickupLocationMode(offer, context);
                break;
            case User.ROLE_PASSENGER:
                switchToWaitingForPickupMode(offer, context);
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::switchToPickupMode:: AppUser doesn't have any role defined!!");
        }
        return true;
    }

    /**
     * Reuses the countdown-finish handler of the app user's role, which stops the timer, sends
     * status 5, closes the countdown dialog and shows a toast. Then the offer is closed.
     */
    private static boolean showOfferExpiredInfo(Offer offer, Context context) {
        switch (App.getUserService().getAppUserRole()) {
            case User.ROLE_PASSENGER:
                perform(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH, offer, context);
                break;
            case User.ROLE_DRIVER:
                perform(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH, offer, context);
                break;
            default:
                Log.e(LOG_TAG, "LiftAction::resetOfferingState:: AppUser doesn't have any role defined!!");
        }
        perform(ACTION_CLOSE_LIFT_REQUEST, offer, context);
        return true;
    }

    /**
     * Builds a new offer from the passenger's position and destination and sends it, unless this
     * driver was already asked in this session. In that case a yes/no warning is shown first.
     * Always returns true.
     */
    private static boolean createLiftRequest(int offereeId, Context context) {
        Log.d(LOG_TAG, "devtest::creating lift request for offereeId=" + offereeId);
        User appUser = App.getUserService().getAppUser();

        // A new local Offer. The app user, the passenger, becomes the offerer and the chosen
        // driver the offeree.
        Offer offer = new Offer();
        offer.setOffererId(App.getUserService().getAppUserId());
        offer.setOffereeId(offereeId);
        offer.setPickupLocLat(appUser.getLocLat());
        offer.setPickupLocLng(appUser.getLocLng());
        offer.setDestLocLat(appUser.getDestLocLat());
        offer.setDestLocLng(appUser.getDestLocLng());
        offer.setStatus(Offer.STATUS_LIFT_REQUEST_WAITING_FOR_DRIVER_ACCEPTANCE);
        // The counter comes from user prefs. The countdowns later multiply it by 1000 against
        // elapsed milliseconds, so it counts seconds.
        offer.setExpirationCounter(App.getUserPrefs().getOfferExpirationCounter());

        // The send branch runs only for a driver not yet asked in this session.
        // PASSENGER_ACTION_REPEAT_LIFT_REQUEST removes the driver from that list before calling
        // here again.
        if (App.getOfferService().isDriverRequestedInThisSession(offereeId) == false) {
            L.i(LOG_TAG, "devtest::driver with id=" + offereeId + " not in RequestedInThisSession. creating offer");

            // getLiftType returning 2 picks one title, and any other value picks the other.
            String title = OfferService.getLiftType(offer) == 2 ? "Wzywanie AUTOSTOPU" : "Wzywanie TAXI";

            // The progress dialog uses the fixed id "progressDlg". ACTION_DISMISS_PROGRESS_DIALOG
            // closes it, and waitForDriverAcceptance hands this id to setDialogIdToDismiss.
            DialogBuilder.showAlertDialog(3, "progressDlg", title, "Wysy\u0142anie zapytania...", context);

            /*--------- SEND TO SERVER --------*/

            App.getOfferService().getRestApi().createOffer(offer, new CreateOfferCallback() {

                @Override
                protected void onFinishWithError() {
                    super.onFinishWithError();
                    // On error, the progress dialog is dismissed through perform with the local
                    // offer, so performAction's null-offer and other-user checks apply to it.
                    LiftAction.perform(ACTION_DISMISS_PROGRESS_DIALOG, offer, context);
                }

                @Override
                protected void onResultError(RetrofitRestApi.Result result) {
                    super.onResultError(result);
                    // Only the driver-busy error type gets an info dialog.
                    if (getErrorType() == ERROR_TYPE_DRIVER_HAS_LIFT_IN_PROGRESS) {
                        DialogBuilder.showInfoDialog("driverBusyId", "Kierowca jest zaj\u0119ty", "Wybrany kierowca jest aktualnie w trakcie realizacji zam\u00f3wienia i nie mo\u017ce by\u0107 teraz zam\u00f3wiony. Wybierz innego kierowc\u0119 lub spr\u00f3buj ponownie p\u00f3\u017aniej.", context, null);
                    }
                }

                @Override
                protected void onFinishWithSuccess() {
                    //todo podniesc synca aby szybko zassalo do aplikacji te informacje o statusie (albo lepiej MapActiity sobie sam by sie po nie zglaszal na wywolanei serwera w onResume())
                    Log.i(LOG_TAG, "devtest::LiftAction::createLiftRequest::setting sync for open offer (faster)");
                    // On success, both sync periods switch to their open-offer values, the faster
                    // sync named in the log above.
                    App.setUserSyncWhenOpenOfferPeriod();
                    App.setOfferSyncWhenOpenOfferPeriod();
                }
            });
        } else {
            L.i(LOG_TAG, "devtest::driver with id=" + offereeId + " is in RequestedInThisSession. Showing repeat dialog");

            // Repeat warning. Yes performs PASSENGER_ACTION_REPEAT_LIFT_REQUEST, while No and
            // dismissal carry ACTION_NONE.
            DialogBuilderParams params = new DialogBuilderParams("liftRequestAlreadySentDlg", offer, context)
                    .setTitle("Ostrze\u017cenie")
                    .setStaticMessage("Wys\u0142a\u0142e\u015b ju\u017c wcze\u015bniej wezwanie temu kierowcy. Czy na pewno chcesz ponowi\u0107 wezwanie?")
                    .setPositiveButtonAction("Tak", PASSENGER_ACTION_REPEAT_LIFT_REQUEST)
                    .setNegativeButtonAction("Nie", ACTION_NONE)
                    .setDismissAction(ACTION_NONE);
            DialogBuilder.showLiftActionAlertDialog(params);
        }
        return true;
    }

    /**
     * Passenger's waiting dialog. It shows the pickup address, a spinner and a live countdown, and
     * a cancel button sends the cancel status. The countdown's finish action expires the request.
     */
    private static boolean waitForDriverAcceptance(Offer offer, Context context) {
        String dialogId = offer.getId() + "_waitForDriverAcceptance";
        App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        //---------- view ----------
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp1);
        dialogBuilder.setView(layout);

        TextView text1 = new TextView(context);
        layout.addView(text1);

        TextView address = new TextView(context);
        layout.addView(address);

        TextView text3 = new TextView(context);
        layout.addView(text3);

        // The address view is filled by the user service from the offerer's data, with the
        // unknown-address string as fallback.
        App.getUserService().registerViewForAddressInsert(address, offer.getOffererId(), App.getFromStrings(R.string.unknown_address));

        TextView countdown = new TextView(context);
        layout.addView(countdown);

        ImageView spinner = new ImageView(context);
        spinner.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        // Turns the spinner a full 360° about its own centre every 1500 ms, linearly, without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);

        spinner.startAnimation(rotateAnimation);
        spinner.setPadding(0, 50, 0, 50);

        layout.addView(spinner);
        //--------------------------

        dialogBuilder.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, offer, PASSENGER_ACTION_CANCEL_LIFT_REQUEST));
        // The cancel button and the cancel listener below both carry
        // PASSENGER_ACTION_CANCEL_LIFT_REQUEST.
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, dialogBuilder, true);
        dialog.setCancelable(false);

        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialog.getId(), PASSENGER_ACTION_CANCEL_LIFT_REQUEST));

        String dialogTitle = (OfferService.getLiftType(offer) == 2) ? "Oczekiwanie na akceptacj\u0119 kierowcy AUTOSTOP" : "Oczekiwanie na akceptacj\u0119 kierowcy TAXI";
        dialog.setTitle(dialogTitle);

        final String otherDriverInfo = "Wzywasz kierowc\u0119 pod adres:";
        dialog.addTextView("text1", text1);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", otherDriverInfo);

        dialog.addTextView("address", address);
        dialog.applyThemeToTextView("address", ManagedDialog.THEME_DEFAULT);

        dialog.addTextView("text3", text3);
        dialog.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text3", "\nTwoja oferta wa\u017cna jest jeszcze przez:");

        dialog.addTextView("countdown", countdown);
        dialog.applyThemeToTextView("countdown", ManagedDialog.THEME_DEFAULT);

        // Time left is the counter in milliseconds minus the offer's age. For example, a counter
        // of 60 on an offer created 15000 ms ago gives 60000 - 15000 = 45000 ms, ticking every
        // 1000 ms. An offer older than its counter gives zero or less.
        long countDownTime = offer.getExpirationCounter() * 1000 - (System.currentTimeMillis() - offer.getCreatedAtDateInMillis());
        long countDownStep = 1000;
        new ActionCountDownTimer(context, offer, countDownTime, countDownStep)
                .setOnFinishAction(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH)
                .setOnTickAction(PASSENGER_ACTION_WAIT_FOR_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK)
                .start();

        // Hands "progressDlg", opened by createLiftRequest, to setDialogIdToDismiss.
        dialog.setDialogIdToDismiss("progressDlg");

        return true;
    }

    /**
     * The countdown is stopped before status 4 is sent. A timer left running would reach its
     * finish action, which sends status 5.
     */
    private static boolean cancelLiftRequest(Offer offer, Context context) {
        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());
        int responseStatus = 4;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);
        return true;
    }

    /**
     * Nothing is set up at countdown start. The handler only reports success.
     */
    private static boolean passengerWaitForDriverAcceptanceCountdownOnStart(Offer offer, Context context) {
        return true;
    }

    /**
     * Writes the formatted remaining time into the "countdown" view. If the dialog is already gone
     * the tick is skipped.
     */
    private static boolean passengerWaitForDriverAcceptanceCountdownOnTick(Offer offer, Context context) {
        App.getUserService().getAppUser();
        Log.d(LOG_TAG, "::passengerWaitForDriverAcceptanceCountdownOnTick::devtest");
        String countDownDialogId = offer.getId() + "_waitForDriverAcceptance";
        ManagedDialog countDownDialog = App.getDialogManager().getDialogWithId(countDownDialogId);
        if (countDownDialog != null) {
            countDownDialog.setMessage("countdown", offer.getFormattedTimeToExpire(5002));
        }

        return true;
    }

    /**
     * On expiry it stops the timer, sends status 5, closes the waiting dialog if it still exists
     * and shows a toast.
     */
    private static boolean passengerWaitForDriverAcceptanceCountdownOnFinish(Offer offer, Context context) {

        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());
        int responseStatus = 5;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        String countDownDialogId = offer.getId() + "_waitForDriverAcceptance";
        ManagedDialog countDownDialog = App.getDialogManager().getDialogWithId(countDownDialogId);
        if (countDownDialog != null) {
            countDownDialog.dismiss();
        }

        Toast.makeText(App.getAppContext(), "Wygas\u0142a wa\u017cno\u015b\u0107 Twojej oferty", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Nothing happens on countdown cancel.
     */
    private static boolean passengerWaitForDriverAcceptanceCountdownOnCancel(Offer offer, Context context) {
        return true;
    }

    /**
     * Passenger's notice that the driver rejected the request. The offer is closed, dialogs are
     * cleared and the mode reset before the notice is shown, because the mode switch clears every
     * dialog with this offer's id prefix.
     */
    private static boolean alertPassengerAboutRejectedLiftRequest(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertPassengerAboutRejectedLiftRequest";
        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);

        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_NONE));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, ACTION_NONE));

        final String dialogTitle = "Rezygnacja kierowcy";
        dialog.setTitle(dialogTitle);

        final String allowDriverInfo = driver.getFullName() + "\n" + "odrzuci\u0142 zam\u00f3wienie.";
        final String otherUserReason = allowDriverInfo;
        dialog.setMessage(otherUserReason);

        // Hands the passenger's waiting dialog id to setDialogIdToDismiss.
        dialog.setDialogIdToDismiss(offer.getId() + "_waitForDriverAcceptance");

        return true;
    }

    /**
     * Asks the passenger to confirm after the driver accepted. Confirm sends status 6, and cancel
     * or the cancel listener sends status 8.
     */
    private static boolean alertPassengerAboutLiftConfirmation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertPassengerAboutLiftConfirmation";

        // The acceptance countdown is stopped as soon as the driver has accepted.
        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        //--------------------- view ---------------------

        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        // The shared new-lift layout is used, with its extra info line and an accept icon turned
        // visible.
        alertDialogBuilder.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView text1 = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
        TextView text3 = (TextView) layout.findViewById(R.id.additional_main_info);

        text3.setVisibility(View.VISIBLE);

        thumbnail.setImageResource(R.drawable.ic_accept);
        thumbnail.setVisibility(View.VISIBLE);

        //--------------------------------------------------
        alertDialogBuilder.setPositiveButton("Potwierd\u017a", DialogBuilder.getOnClickListener(context, offer, PASSENGER_ACTION_CONFIRM_LIFT_REQUEST));
        // Negative button and cancel listener both lead to
        // cancelLiftRequestConfirmationAsPassenger.
        alertDialogBuilder.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, offer, PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialog.getId(), PASSENGER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION));

        final String dialogTitle = "Potwierdzenie przejazdu";
        dialog.setTitle(dialogTitle);


        dialog.addTextView("text1", text1);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "Kierowca " + driver.getFullName() + " zaakceptowa\u0142 Twoje zam\u00f3wienie");

        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", "Potwierd\u017a raz jeszcze przejazd z kierowc\u0105:");

        String message = "\nGdy potwierdzisz przejazd, kierowca wyruszy do Twojej aktualnej lokalizacji.";
        dialog.addTextView("text3", text3);
        dialog.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text3", message);

        // Hands the waiting dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_waitForDriverAcceptance";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Passenger's notice that the driver withdrew after accepting. It follows the same close,
     * clear and reset order before the dialog is shown.
     */
    private static boolean alertPassengerAboutCancelledLiftRequestConfirmation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertPassengerAboutCancelledLiftRequestConfirmation";

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        // OK and the cancel listener carry ACTION_CLOSE_LIFT_REQUEST.
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_CLOSE_LIFT_REQUEST));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, ACTION_CLOSE_LIFT_REQUEST));

        final String dialogTitle = "Rezygnacja kierowcy";
        dialog.setTitle(dialogTitle);

        final String allowDriverInfo = driver.getFullName() + "\n" + "odrzuci\u0142 zam\u00f3wienie.";
        final String otherUserReason = allowDriverInfo;
        dialog.setMessage(otherUserReason);

        // Hands the confirmation dialog id to setDialogIdToDismiss.
        dialog.setDialogIdToDismiss(offer.getId() + "_alertPassengerAboutLiftConfirmation");

        return true;
    }

    /**
     * Sends status 6, then shows the pickup-procedure dialog through perform.
     */
    private static boolean confirmLiftRequest(Offer offer, Context context) {
        int responseStatus = 6;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);
        perform(LiftAction.PASSENGER_ACTION_ALERT_ABOUT_PICKUP_PROCEDURE, offer, context);
        return true;
    }

    /**
     * The dialog id ends in "_confirmLiftRequest". showLiftInProgressDialog and the passenger
     * arrival alert dismiss it by that id. OK performs the switch to waiting-for-pickup mode.
     */
    private static boolean alertPassengerAboutPickupProcedure(Offer offer, Context context) {

        String dialogId = offer.getId() + "_confirmLiftRequest";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, PASSENGER_ACTION_SWITCH_TO_WAITING_FOR_PICKUP_MODE));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);

        dialog.setTitle("Potwierdzi\u0142e\u015b zam\u00f3wienie");
        dialog.setMessage("Czekaj na przyjazd kierowcy.\n" +
                "\n" +
                "Ustaw si\u0119 tak by u\u0142atwi\u0107 kierowcy bezpieczne i zgodne z przepisami zatrzymanie si\u0119 i Tw\u00f3j odbi\u00f3r.\n" +
                "\n" +
                "Powiadomimy Ci\u0119 gdy kierowca b\u0119dzie ju\u017c niedaleko.");

        // Hands the confirmation dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_alertPassengerAboutLiftConfirmation";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Passenger's warning before cancelling a pickup that is under way. Yes performs
     * PASSENGER_ACTION_CANCEL_PICKUP.
     */
    private static boolean cancelPickupAsPassengerAlert(Offer offer, Context context) {
        String dialogId = offer.getId() + "_cancelPickupAsPassengerAlert";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        alertDialogBuilder.setPositiveButton("TAK", DialogBuilder.getOnClickListener(context, offer, LiftAction.PASSENGER_ACTION_CANCEL_PICKUP));
        // After the driver has arrived, No shows the arrival alert again. In any other status, No
        // carries ACTION_NONE.
        int negativeButtonAction = ACTION_NONE;
        switch (offer.getStatus()) {
            case Offer.STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION:
                negativeButtonAction = LiftAction.PASSENGER_ACTION_ALERT_ABOUT_DRIVER_ARRIVAL_AT_PICKUP_LOCATION;
                break;
        }
        alertDialogBuilder.setNegativeButton("NIE", DialogBuilder.getOnClickListener(context, offer, negativeButtonAction));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);

        dialog.setTitle("Anulowanie przyjazdu");
        final String message =
                "UWAGA!!\n" +
                        "\n" +
                        "Anulowanie wezwania po tym jak kierowca wyruszy\u0142 po Tw\u00f3j odbi\u00f3r skutkuje stratami po stronie kierowcy. Najprawdopodobniej otrzymasz negatywn\u0105 opini\u0119 od wezwanego kierowcy.\n" +
                        "\n" +
                        "Czy na pewno chcesz anulowa\u0107 zam\u00f3wienie w trakcie jego realizacji?";
        dialog.setMessage(message);

        return true;
    }


    /**
     * Sends the literal status 10 and nothing else.
     */
    private static boolean cancelPickupAsPassenger(Offer offer, Context context) {
        int responseStatus = 10;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        return true;
    }

    /**
     * Passenger's notice that the driver cancelled the pickup. It follows the close, clear and
     * reset order before the dialog is shown.
     */
    private static boolean alertPassengerAboutCancelledPickup(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertPassengerAboutCancelledPickup";

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(" ");
        alertDialogBuilder.setMessage(" ");
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_NONE));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(DialogBuilder.getOnCancelListener(context, offer, dialogId, ACTION_NONE));

        final String dialogTitle = "Rezygnacja kierowcy";
        dialog.setTitle(dialogTitle);

        final String allowDriverInfo = "Niestety kierowca:\n" + driver.getFullName() + "\n" + "anulowa\u0142 zam\u00f3wienie." +
                "\n" +
                "\n" +
                "Przepraszamy za potencjalne konsekwencje wynikaj\u0105ce z niezrealizowanego zam\u00f3wienia.";
        final String otherUserReason = allowDriverInfo;
        dialog.setMessage(otherUserReason);

        // For a passenger, switchToInitialMode above has already set the initial mode, so this
        // call takes the early-return branch and does not dismiss the dialog just shown.
        perform(LiftAction.PASSENGER_ACTION_SWITCH_TO_LIFT_REQUESTING_MODE, offer, context);

        return true;
    }

    /**
     * Puts the UI back to requesting a lift. It clears the offer's dialogs, the sync filter, the
     * info panel and the marker filter. If the mode is already initial it does nothing, so
     * repeated calls from several handlers are harmless.
     */
    private static boolean switchToLiftRequestingMode(Offer offer, Context context) {
        if (App.getOfferService().getLiftCycleMode() == OfferService.LIFT_CYCLE_MODE_INITIAL) {
            L.d("skipped switching to LIFT_CYCLE_MODE_INITIAL. It is already on!");
        } else {
            // The mode is set first, so any nested call from the steps below returns early.
            App.getOfferService().setLiftCycleMode(OfferService.LIFT_CYCLE_MODE_INITIAL);

            if (Settings.isShowDebugOffersSpecialEvents() == true) {
                Toast.makeText(App.getAppContext(), "Jeste\u015b w trybie zamawiania kierowcy", Toast.LENGTH_LONG).show();
            }

            dismissAllDialogsFromCurrentOffer(offer, context);
            dismissAllDialogsFromCurrentOffer(offer, context);

            // Undoes the single-user sync filter that the pickup mode switches set.
            App.getUserService().removeUsersSyncFilter();

            // The map fragment and its info panel may not exist yet. The panel is updated only
            // when both are present.
            if (App.getMyMapFragment() != null
                    && App.getMyMapFragment().getUserInfoPanel() != null) {

                App.getMyMapFragment().getUserInfoPanel().setLiftRequestingMode();

                User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);
                App.getMyMapFragment().getUserInfoPanel().fillUserInfoPanelDataWithUser(otherUser);
            }

            // Undoes showOnlyMarkersOfUsersFromList from the pickup mode, then turns off the
            // passenger's waving state.
            App.getMarkerManager().showAllUsersMarkers();
            App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        }
        return true;
    }

    /**
     * Passenger side of pickup mode. It centres the map on the driver, sends status 9, limits sync
     * and markers to the driver and the app user, and turns on waving. It returns false when the
     * driver cannot be resolved.
     */
    private static boolean switchToWaitingForPickupMode(Offer offer, Context context) {
        boolean actionFinished = true;
        // Runs only when the mode is not already pickup, so a second call returns true without
        // sending anything.
        if (App.getOfferService().getLiftCycleMode() != OfferService.LIFT_CYCLE_MODE_PICKUP) {
            App.getOfferService().setLiftCycleMode(OfferService.LIFT_CYCLE_MODE_PICKUP);

            if (Settings.isShowDebugOffersSpecialEvents() == true) {
                Toast.makeText(App.getAppContext(), "Jeste\u015b w trybie oczekiwania na przyjazd kierowcy", Toast.LENGTH_LONG).show();
            }

            User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());
            App.getMapService().centerMapOnUserAndShowBasicInfo(driver);

            // Status 9 is sent before the driver null check, so it goes out even when the method
            // returns false.
            int responseStatus = 9;
            App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);
            // With a known driver, sync and markers are limited to the driver and, for markers,
            // also the app user.
            if (driver != null) {
                App.getUserService().setUsersSyncFilter(Arrays.asList(new Integer[]{driver.getId()}));

                if (App.getMyMapFragment() != null
                        && App.getMyMapFragment().getUserInfoPanel() != null) {

                    App.getMyMapFragment().getUserInfoPanel().setPickupInProgressMode();//todo
                }

                App.getMarkerManager().showOnlyMarkersOfUsersFromList(Arrays.asList(new Integer[]{
                        driver.getId(),
                        App.getUserService().getAppUserId()}));

                App.getOfferService().setPassengerWavingForPickup(offer, true, false);
            } else {

                // The mode is already pickup here, so a later call takes the early branch.
                actionFinished = false;
            }
        }

        return actionFinished;
    }

    /**
     * Passenger's alert that the driver has reached the pickup point. Confirm starts the lift, and
     * cancel opens the pickup-cancel warning.
     */
    private static boolean alertPassengerAboutDriverArrivalAtPickupLocation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertPassengerAboutDriverArrivalAtPickupLocation";

        // Removes the pickup-procedure dialog, which carries the "_confirmLiftRequest" suffix.
        App.getDialogManager().dismissDialog(offer.getId() + "_confirmLiftRequest");

        User driver = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffereeId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Waving ends once the driver has arrived.
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView subTitle = (TextView) layout.findViewById(R.id.sub_title);
        CustomizableCircleView thumbnail = (CustomizableCircleView) layout.findViewById(R.id.cyrcle_thumbnail);
        // The vehicle photo is shown unscaled in the circular view.
        thumbnail.setDontScaleImage(true);
        TextView text3 = (TextView) layout.findViewById(R.id.additional_main_info);

        text3.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        App.getUserService().setUserVehiclePhoto(driver.getId(), thumbnail);
        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("Potwierd\u017a", DialogBuilder.getOnClickListener(context, offer, ACTION_START_LIFT));
        // Confirm performs ACTION_START_LIFT. Cancel performs the pickup-cancel warning, not the
        // cancel itself.
        alertDialogBuilder.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, offer, LiftAction.PASSENGER_ACTION_CANCEL_PICKUP_ALERT));
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setCancelable(false);

        dialog.setTitle("Przyjazd kierowcy");

        dialog.addTextView("text1", title);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "Kierowca doje\u017cd\u017ca w\u0142a\u015bnie do punktu odbioru.");

        dialog.addTextView("text2", subTitle);
        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", "Sta\u0144 tak, by u\u0142atwi\u0107 kierowcy Tw\u00f3j odbi\u00f3r.\n");

        dialog.addTextView("text3", text3);
        dialog.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text3", "Potwierd\u017a gdy wsi\u0105dziesz do pojazdu.");

        return true;
    }

    /**
     * Sends the literal status 8 and nothing else.
     */
    private static boolean cancelLiftRequestConfirmationAsPassenger(Offer offer, Context context) {
        int responseStatus = 8;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        return true;
    }

    /**
     * Driver's dialog for an incoming request. It shows the passenger's photo, average rating,
     * name, pickup address, an optional destination and a countdown. Accept, reject and show each
     * perform their own code.
     */
    private static boolean alertDriverAboutNewLiftRequest(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutNewLiftRequest";

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);

        // The layout is wrapped in a ScrollView, so the longer request dialog stays reachable on
        // small screens.
        ScrollView sView = new ScrollView(context);
        sView.setVerticalScrollBarEnabled(true);
        sView.addView(layout);

        alertDialogBuilder.setView(sView);

        TextView text1 = (TextView) layout.findViewById(R.id.title);
        TextView text2 = (TextView) layout.findViewById(R.id.sub_title);
        TextView text3 = (TextView) layout.findViewById(R.id.title2);
        TextView text4 = (TextView) layout.findViewById(R.id.sub_title2);
        CircularImageView thumbnail = (CircularImageView) layout.findViewById(R.id.cyrcle_thumbnail);
        TextView name = (TextView) layout.findViewById(R.id.name);
        name.setVisibility(View.VISIBLE);
        RatingBar rating = (RatingBar) layout.findViewById(R.id.rating);

        TextView text5 = (TextView) layout.findViewById(R.id.additional_main_info);
        text5.setVisibility(View.VISIBLE);
        TextView text6 = (TextView) layout.findViewById(R.id.additional_sub_info);
        text6.setVisibility(View.VISIBLE);

        thumbnail.setVisibility(View.VISIBLE);
        App.getUserService().setUserProfilePhoto(passenger.getId(), thumbnail);

        // A null average rating shows as 0 stars. The bar is disabled, so the driver cannot change
        // it.
        rating.setRating((passenger.getAvgRating() == null) ? 0.0F : passenger.getAvgRating().floatValue());
        rating.setEnabled(false);
        rating.setVisibility(View.VISIBLE);

        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("Akceptuj", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_ACCEPT_LIFT_REQUEST));
        // Reject sends status 2. Accept sends status 3 and rejects the driver's other open offers.
        alertDialogBuilder.setNegativeButton("Odrzu\u0107", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_REJECT_LIFT_REQUEST));
        alertDialogBuilder.setNeutralButton("Poka\u017c", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_SHOW_LIFT_REQUEST));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setCancelable(false);

        String dialogTitle = (OfferService.getLiftType(offer) == 2) ? "Wezwanie AUTOSTOPU" : "Wezwanie od pasa\u017cera";
        dialog.setTitle(dialogTitle);

        String pickupAddressInfo = "Odbi\u00f3r pod adresem:";
        dialog.addTextView("pickupAddressTitle", text1);
        dialog.applyThemeToTextView("pickupAddressTitle", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("pickupAddressTitle", pickupAddressInfo);

        dialog.addTextView("pickupAddress", text2);
        dialog.applyThemeToTextView("pickupAddress", ManagedDialog.THEME_DEFAULT);

        // The pickup address view is filled by the user service for the passenger, with the
        // unknown-address string as fallback.
        App.getUserService().registerViewForAddressInsert(text2, passenger.getId(), App.getFromStrings(R.string.unknown_address));

        // The destination rows are made visible and filled only when the passenger's destination
        // is valid.
        if (passenger.isDestLocationValid()) {
            text3.setVisibility(View.VISIBLE);
            text4.setVisibility(View.VISIBLE);

            String destinationInfo = "Adres docelowy:";
            dialog.addTextView("destAddressTitle", text3);
            dialog.applyThemeToTextView("destAddressTitle", ManagedDialog.THEME_DEFAULT);
            dialog.setMessage("destAddressTitle", destinationInfo);

            dialog.addTextView("destAddress", text4);
            dialog.applyThemeToTextView("destAddress", ManagedDialog.THEME_DEFAULT);

            App.getUserService().registerViewForDestAddressInsert(text4, passenger.getId(), App.getFromStrings(R.string.unknown_address));
        }

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);

        final String offerInfo = "Oferta wa\u017cna jeszcze przez:";
        dialog.addTextView("text2", text5);
        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", offerInfo);

        dialog.addTextView("timeLeft", text6);
        dialog.applyThemeToTextView("timeLeft", ManagedDialog.THEME_DEFAULT);

        // Same formula as the passenger side. For example, a counter of 30 on an offer created
        // 2000 ms ago gives 28000 ms, in steps of 1000 ms.
        long countDownTime = offer.getExpirationCounter() * 1000 - (System.currentTimeMillis() - offer.getCreatedAtDateInMillis());
        L.i(LOG_TAG, "devtest::millisToCountDown=" + countDownTime);
        long countDownStep = 1000;
        new ActionCountDownTimer(context, offer, countDownTime, countDownStep)
                .setOnStartAction(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_START)
                .setOnFinishAction(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_FINISH)
                .setOnTickAction(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_TICK)
                .setOnCancelAction(DRIVER_ACTION_NEW_LIFT_REQUEST_ACCEPTANCE_COUNTDOWN_ON_CANCEL)
                .start();

        return true;
    }

    /**
     * Runs when the driver's countdown starts. Its only step is setPassengerWavingForPickup(offer,
     * false, true).
     */
    private static boolean driverAcceptanceCountdownOnStart(Offer offer, Context context) {
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        return true;
    }

    /**
     * On each tick the passenger is marked as waving and the "timeLeft" view is refreshed. If the
     * dialog is already gone the text update is skipped.
     */
    private static boolean driverAcceptanceCountdownOnTick(Offer offer, Context context) {
        App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
        Log.d(LOG_TAG, "LiftAction::driverAcceptanceCountdownOnTick, offer.expCounter=" + offer.getExpirationCounter());
        App.getOfferService().setPassengerWavingForPickup(offer, true, true);
        String countDownDialogId = offer.getId() + "_alertDriverAboutNewLiftRequest";
        ManagedDialog countDownDialog = App.getDialogManager().getDialogWithId(countDownDialogId);
        if (countDownDialog != null) {
            countDownDialog.setMessage("timeLeft", offer.getFormattedTimeToExpire(5002));
        }
        return true;
    }

    /**
     * On expiry it stops the timer, ends waving and closes the request dialog if present. It then
     * shows a toast with the passenger's name and sends status 5, the same expiry status the
     * passenger side sends.
     */
    private static boolean driverAcceptanceCountdownOnFinish(Offer offer, Context context) {
        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        String countDownDialogId = offer.getId() + "_alertDriverAboutNewLiftRequest";

        ManagedDialog countDownDialog = App.getDialogManager().getDialogWithId(countDownDialogId);
        if (countDownDialog != null) {
            Log.d(LOG_TAG, "driverAcceptanceCountdownOnFinish, dismissing countDownDialog");
            countDownDialog.dismiss();
        } else Log.w(LOG_TAG, "driverAcceptanceCountdownOnFinish, no countDownDialog to dismiss!");

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
        Toast.makeText(App.getAppContext(), "Wygas\u0142a wa\u017cno\u015b\u0107 oferty od pasa\u017cera " + passenger.getFullName(), Toast.LENGTH_LONG).show();

        /*--------- SEND TO SERVER --------*/

        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), 5);

        return true;
    }

    /**
     * Nothing happens on countdown cancel.
     */
    private static boolean driverAcceptanceCountdownOnCancel(Offer offer, Context context) {
        return true;
    }

    /**
     * Driver's notice that the passenger cancelled the request. It follows the close, clear and
     * reset order before the dialog is shown, and stops the countdown and waving.
     */
    private static boolean alertDriverAboutCancelledLiftRequest(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutCancelledLiftRequest";
        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView name = (TextView) layout.findViewById(R.id.title);
        TextView subName = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);

        thumbnail.setImageResource(R.drawable.ic_cancel);
        thumbnail.setVisibility(View.VISIBLE);
        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_NONE));

        // The OK button gets dark grey and white colours after the dialog is shown.
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.dark_grey));
        dialog.setButtonTextColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.white));
        dialog.setCancelable(false);

        final String dialogTitle = "Rezygnacja pasa\u017cera";
        dialog.setTitle(dialogTitle);

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);

        dialog.addTextView("text1", subName);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "anulowa\u0142 zam\u00f3wienie.");

        // Hands the request dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_alertDriverAboutNewLiftRequest";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Sends status 2, stops the countdown, ends waving and centres the map on the passenger.
     * acceptLiftRequest also uses it for every other open offer.
     */
    private static boolean rejectLiftRequest(Offer offer, Context context) {
        int responseStatus = 2;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);

        App.getMapService().centerMapOnUserAndShowBasicInfo(otherUser);

        return true;
    }

    /**
     * Sends status 3, stops the countdown and hides the passenger marker's bubble. It then rejects
     * every other open offer and shows the waiting-for-confirmation dialog.
     */
    private static boolean acceptLiftRequest(Offer offer, Context context) {
        int responseStatus = 3;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        App.getOfferService().cancelCountDownTimerForOffer(offer.getId());

        User otherUser = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        UserMarker marker = App.getMarkerManager().getMarkerByUser(otherUser.getId());
        if (marker != null) {//Jesli przelaczylismy sie na mape wczesniej (a nie jestesmy na niej aktualnie) to tu marker moze byc null
            marker.hideInfoBubble();
        }

        //odrzuc pozostale requesty
        List<Offer> offersList = App.getOfferService().getOpenOffers();
        // For example, with open offers 7, 9 and 12 and offer 9 accepted, perform is called with
        // DRIVER_ACTION_REJECT_LIFT_REQUEST for 7 and for 12.
        if (offersList != null) {
            for (Offer closingOffer : offersList) {
                // The ids are compared with equals, by value. A == test on boxed ids would compare
                // object identity.
                if (closingOffer.getId().equals(offer.getId()) == false) {
                    perform(DRIVER_ACTION_REJECT_LIFT_REQUEST, closingOffer, context);
                }
            }
        }

        // Goes through perform, so the waiting dialog gets the foreground and map checks.
        perform(LiftAction.DRIVER_ACTION_WAIT_FOR_PASSENGER_CONFIRMATION, offer, context);

        return true;
    }

    /**
     * Sends the literal status 7 and ends the passenger's waving.
     */
    private static boolean cancelLiftRequestConfirmationAsDriver(Offer offer, Context context) {
        Log.d(LOG_TAG, "LiftAction::cancelLiftRequestConfirmation");
        int responseStatus = 7;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);

        App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        return true;
    }

    /**
     * Driver's waiting dialog with the passenger's photo, name and a spinner. Its only button
     * sends the driver's cancel status. testForArrivalAtPickupLocation dismisses it, and two later
     * dialogs name it in setDialogIdToDismiss.
     */
    private static boolean waitForPassengerConfirmation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_waitForPassengerConfirmation";

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //---------- view ----------
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp1);
        alertDialogBuilder.setView(layout);

        TextView text1 = new TextView(context);
        layout.addView(text1);

        CircularImageView thumbnail = new CircularImageView(context);
        App.getUserService().setUserProfilePhoto(passenger.getId(), thumbnail);
        thumbnail.setLayoutParams(new ViewGroup.LayoutParams(
                App.convertDp2Px(context, 150),
                App.convertDp2Px(context, 150)));

        layout.addView(thumbnail);

        TextView name = new TextView(context);
        layout.addView(name);

        ImageView spinner = new ImageView(context);
        spinner.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        // Same spinner as the passenger side: one full turn every 1500 ms, linear, without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);

        spinner.startAnimation(rotateAnimation);
        spinner.setPadding(0, 50, 0, 50);
        layout.addView(spinner);
        //--------------------------

        alertDialogBuilder.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_CANCEL_LIFT_REQUEST_CONFIRMATION));
        // Not cancelable, and no cancel listener is set. The cancel button is the only way out.
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setCancelable(false);

        final String allowPassengerInfo = "Oczekiwanie na potwierdzenie\nprzejazdu przez pasa\u017cera:";
        final String dialogTitle = "Potwierdzenie przejazdu";
        dialog.setTitle(dialogTitle);

        dialog.addTextView("text1", text1);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", allowPassengerInfo);

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);


        String dialogToDismissId = offer.getId() + "_alertDriverAboutNewLiftRequest";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Driver's notice that the passenger withdrew the confirmation. It follows the close, clear
     * and reset order before the dialog is shown.
     */
    private static boolean alertDriverAboutCancelledLiftRequestConfirmation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutCancelledLiftRequestConfirmation";

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView name = (TextView) layout.findViewById(R.id.title);
        TextView subName = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);


        thumbnail.setImageResource(R.drawable.ic_cancel);
        thumbnail.setVisibility(View.VISIBLE);
        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, ACTION_NONE));
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.dark_grey));
        dialog.setButtonTextColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.white));
        dialog.setCancelable(false);


        final String dialogTitle = "Rezygnacja pasa\u017cera";
        dialog.setTitle(dialogTitle);

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);

        dialog.addTextView("text1", subName);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "anulowa\u0142 zam\u00f3wienie.");


        // Hands the driver's waiting dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_waitForPassengerConfirmation";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Driver's notice that the passenger confirmed. OK performs the switch to driving-to-pickup
     * mode, which opens navigation and sends status 9. testForArrivalAtPickupLocation also
     * performs this alert when the mode is not pickup.
     */
    private static boolean alertDriverAboutConfirmedLift(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutConfirmedLift";

        App.getOfferService().getOtherUserFromMyOffer(offer);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView subTitle = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
        TextView text3 = (TextView) layout.findViewById(R.id.additional_main_info);

        text3.setVisibility(View.VISIBLE);
        thumbnail.setImageResource(R.drawable.ic_accept);
        thumbnail.setVisibility(View.VISIBLE);

        //--------------------------------------------
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE));
        // OK is the only button, and it carries
        // DRIVER_ACTION_SWITCH_TO_DRIVING_TO_PICKUP_LOCATION_MODE.
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setCancelable(false);

        final String dialogTitle = "Potwierdzenie od pasa\u017cera";
        dialog.setTitle(dialogTitle);


        dialog.addTextView("text1", subTitle);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "Pasa\u017cer potwierdzi\u0142 zam\u00f3wienie i oczekuje na Tw\u00f3j przyjazd.\n\n");

        String message = "Prosz\u0119 dojecha\u0107 do miejsca odbioru pasa\u017cera, parkuj\u0105c pojazd w bezpiecznym i zgodnym z przepisami miejscu.\n\n\u017byczymy bezpiecznej jazdy!";
        dialog.addTextView("text2", text3);
        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", message);

        // Hands the driver's waiting dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_waitForPassengerConfirmation";
        dialog.setDialogIdToDismiss(dialogToDismissId);

        return true;
    }

    /**
     * Driver's warning before cancelling a pickup under way. Yes performs
     * DRIVER_ACTION_CANCEL_PICKUP, which sends status 11.
     */
    private static boolean cancelPickupAsDriverAlert(Offer offer, Context context) {

        String dialogId = offer.getId() + "_cancelPickupAsDriverAlert";//todo move this to builder

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);


        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView subTitle = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
        TextView name = (TextView) layout.findViewById(R.id.name);
        name.setVisibility(View.VISIBLE);
        TextView text5 = (TextView) layout.findViewById(R.id.additional_main_info);
        text5.setVisibility(View.VISIBLE);

        thumbnail.setImageResource(R.drawable.ic_warning);
        thumbnail.setVisibility(View.VISIBLE);
        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("TAK", DialogBuilder.getOnClickListener(context, offer, LiftAction.DRIVER_ACTION_CANCEL_PICKUP));
        // After the arrival status, No shows the driver's arrival alert again. In any other
        // status, No carries ACTION_NONE.
        int buttonAction = ACTION_NONE;
        switch (offer.getStatus()) {
            case Offer.STATUS_DRIVER_ARRIVED_AT_PICKUP_LOCATION:
                buttonAction = LiftAction.DRIVER_ACTION_ALERT_ABOUT_ARRIVAL_AT_PICKUP_LOCATION;
                break;
        }
        alertDialogBuilder.setNegativeButton("NIE", DialogBuilder.getOnClickListener(context, offer, buttonAction));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);

        dialog.setTitle("Anulowanie wezwania");

        dialog.addTextView("text1", title);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "UWAGA!!");
        // The warning heading is set to text size 28, larger than the rest.
        dialog.setMessageTextSize("text1", 28);

        dialog.addTextView("text2", subTitle);
        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", "Pasa\u017cer oczekuje na Tw\u00f3j przyjazd zgodnie z zaakceptowanym przez Ciebie zam\u00f3wieniem.\n");
        dialog.setMessageLineSpacing("text2", 1.0f, 1.0f);

        dialog.addTextView("text3", name);
        dialog.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text3", "Anulowanie tego zam\u00f3wienia w trakcie jego realizacji mo\u017ce skutkowa\u0107 negatywn\u0105 opini\u0119 ze strony pasa\u017cera.\n");
        dialog.setMessageLineSpacing("text3", 1.0f, 1.0f);

        dialog.addTextView("text4", text5);
        dialog.applyThemeToTextView("text4", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text4", "Czy na pewno chcesz anulowa\u0107 zam\u00f3wienie w trakcie jego realizacji?");
        dialog.setMessageLineSpacing("text4", 1.0f, 1.0f);

        dialog.setCancelable(false);

        return true;
    }

    /**
     * Sends the literal status 11 and ends the passenger's waving.
     */
    private static boolean cancelPickupAsDriver(Offer offer, Context context) {
        int responseStatus = 11;
        App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        return true;
    }

    /**
     * Driver's notice that the passenger cancelled the pickup. It follows the close, clear and
     * reset order before the dialog is shown.
     */
    private static boolean alertDriverAboutCancelledPickup(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutCancelledPickup";//todo move this to builder


        perform(LiftAction.ACTION_CLOSE_LIFT_REQUEST, offer, context);
        dismissAllDialogsFromCurrentOffer(offer, context);
        switchToInitialMode(offer, context);

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView name = (TextView) layout.findViewById(R.id.title);
        TextView subName = (TextView) layout.findViewById(R.id.sub_title);
        ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);

        thumbnail.setImageResource(R.drawable.ic_cancel);
        thumbnail.setVisibility(View.VISIBLE);
        //--------------------------------------------
        alertDialogBuilder.setPositiveButton("OK", DialogBuilder.getOnClickListener(context, offer, LiftAction.ACTION_NONE));

        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);
        dialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.dark_grey));
        dialog.setButtonTextColor(DialogInterface.BUTTON_POSITIVE, App.getAppContext().getResources().getColor(R.color.white));
        dialog.setCancelable(false);

        final String dialogTitle = "Rezygnacja pasa\u017cera";
        dialog.setTitle(dialogTitle);

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);

        dialog.addTextView("text1", subName);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "anulowa\u0142 zam\u00f3wienie.");

        // Hands the request dialog id to setDialogIdToDismiss.
        String dialogToDismissId = offer.getId() + "_alertDriverAboutNewLiftRequest";
        dialog.setDialogIdToDismiss(dialogToDismissId);


        return true;
    }

    /**
     * Driver side of pickup mode. It centres the map on the passenger, limits sync and markers,
     * opens the navigation choice, turns on waving and sends status 9. It returns false when the
     * passenger has no position.
     */
    private static boolean switchToDrivingToPickupLocationMode(Offer offer, Context context) {
        boolean actionFinished = true;
        // Skipped when the mode is already pickup, so only the first call does the steps below.
        if (App.getOfferService().getLiftCycleMode() != OfferService.LIFT_CYCLE_MODE_PICKUP) {
            App.getOfferService().setLiftCycleMode(OfferService.LIFT_CYCLE_MODE_PICKUP);

            if (Settings.isShowDebugOffersSpecialEvents() == true) {
                Toast.makeText(App.getAppContext(), "Jeste\u015b w trybie jazdy po pasa\u017cera", Toast.LENGTH_LONG).show();
            }

            //pobierz usera pasazera i centruj mape na niego
            User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());
            App.getMapService().centerMapOnUserAndShowBasicInfo(passenger);
            // Without a passenger position nothing further happens, and the result is false
            // although the mode is already pickup.
            if (passenger.getLatLng() != null) {
                App.getUserService().setUsersSyncFilter(Arrays.asList(new Integer[]{passenger.getId()}));

                if (App.getMyMapFragment() != null
                        && App.getMyMapFragment().getUserInfoPanel() != null) {

                    App.getMyMapFragment().getUserInfoPanel().setPickupInProgressMode();//todo
                }

                App.getMarkerManager().showOnlyMarkersOfUsersFromList(Arrays.asList(new Integer[]{
                        passenger.getId(),
                        App.getUserService().getAppUserId()}));

                //przejscie do nawigacji
                showNavigationDialog(offer, context);

                // Waving starts, with the argument order opposite to the one used to end it
                // elsewhere.
                App.getOfferService().setPassengerWavingForPickup(offer, true, false);

                // The literal status 9 is the last step, after all UI changes.
                int responseStatus = 9;
                App.getOfferService().getRestApi().setMyOfferStatus(offer.getId(), responseStatus);
            } else {
                actionFinished = false;
            }
        }
        return actionFinished;

    }

    /**
     * Offers to start navigation to the passenger. Cancel only closes the dialog. OK starts
     * navigation and closes the dialog by its fixed id.
     */
    private static void showNavigationDialog(Offer offer, Context context) {
        Log.d(LOG_TAG, "showNavigationDialog");

        String dialogToDismissId = offer.getId() + "_alertDriverAboutConfirmedLift";
        // Removes the confirmed-lift alert whose OK button led here.
        App.getDialogManager().dismissDialog(dialogToDismissId);

        // Final, so the click listener below can capture the passenger.
        final User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        SelectDialogButtons buttons = new SelectDialogButtons();
        buttons.setmNegativeButtonText(App.getFromStrings(R.string.action_cancel_info));
        buttons.setmNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        buttons.setmPositiveButtonText(App.getFromStrings(R.string.btn_label_ok));
        buttons.setmPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Starts navigation to the passenger, then dismisses this dialog by its fixed id.
                Navigation.startNavigationTo(passenger);
                App.getDialogManager().dismissDialog(NAVIGATION_DIALOG_ID);
            }
        });

        String title = App.getFromStrings(R.string.dialog_title_navigation);
        String desc = App.getFromStrings(R.string.msg_dialog_navigation);

        // Uses NAVIGATION_DIALOG_ID and is not cancelable. The offer-wide dismissal does not touch
        // it because its id has no offer prefix.
        DialogBuilder.showSelectionDialog(NAVIGATION_DIALOG_ID, title, desc, context, buttons)
                .setDismissableByDialogWithSameId(true)
                .setCancelable(false);

    }

    /**
     * Driver counterpart of switchToLiftRequestingMode. If the mode is already initial it does
     * nothing. Otherwise it clears the offer's dialogs, the sync filter, the panel mode, the
     * marker filter and waving.
     */
    private static boolean switchToWaitingForLiftRequestsMode(Offer offer, Context context) {
        if (App.getOfferService().getLiftCycleMode() == OfferService.LIFT_CYCLE_MODE_INITIAL) {
            L.d("skipped switching to LIFT_CYCLE_MODE_INITIAL. It is already on!");
        } else {
            App.getOfferService().setLiftCycleMode(OfferService.LIFT_CYCLE_MODE_INITIAL);

            if (Settings.isShowDebugOffersSpecialEvents() == true) {
                Toast.makeText(App.getAppContext(), "Jeste\u015b w trybie oczekiwania na zam\u00f3wienia", Toast.LENGTH_LONG).show();
            }

            dismissAllDialogsFromCurrentOffer(offer, context);
            App.getUserService().removeUsersSyncFilter();


            if (App.getMyMapFragment() != null
                    && App.getMyMapFragment().getUserInfoPanel() != null) {

                App.getMyMapFragment().getUserInfoPanel().setLiftRequestingMode();

                User otherUser = App.getOfferService().getOtherUserFromMyOffer(offer);
                App.getMyMapFragment().getUserInfoPanel().fillUserInfoPanelDataWithUser(otherUser);
            }

            App.getMarkerManager().showAllUsersMarkers();
            App.getOfferService().setPassengerWavingForPickup(offer, false, true);
        }
        return true;
    }

    /**
     * Driver's alert on reaching the pickup point, with the passenger's photo and name. Confirm
     * starts the lift, and cancel opens the pickup-cancel warning.
     */
    private static boolean alertDriverAboutArrivalAtPickupLocation(Offer offer, Context context) {
        String dialogId = offer.getId() + "_alertDriverAboutArrivalAtPickupLocation";//todo move this to builder
        // Offer dialogs are cleared before this one is shown. The navigation dialog has a fixed id
        // without the offer prefix, so it is dismissed separately by name.
        dismissAllDialogsFromCurrentOffer(offer, context);

        App.getDialogManager().dismissDialog(NAVIGATION_DIALOG_ID);

        User passenger = App.getUserService().getUserWithIdAndRecreateOnlineUserFromLocalStorageIfNecessary(offer.getOffererId());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Waving ends once the driver has arrived.
        App.getOfferService().setPassengerWavingForPickup(offer, false, true);

        //------------------- view -------------------
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.new_lift_dialog_layout, null);
        alertDialogBuilder.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView subTitle = (TextView) layout.findViewById(R.id.sub_title);
        CircularImageView thumbnail = (CircularImageView) layout.findViewById(R.id.cyrcle_thumbnail);
        TextView name = (TextView) layout.findViewById(R.id.name);
        name.setVisibility(View.VISIBLE);
        TextView text5 = (TextView) layout.findViewById(R.id.additional_main_info);
        text5.setVisibility(View.VISIBLE);

        thumbnail.setVisibility(View.VISIBLE);
        App.getUserService().setUserProfilePhoto(passenger.getId(), thumbnail);
        //--------------------------------------------

        alertDialogBuilder.setPositiveButton("Potwierd\u017a", DialogBuilder.getOnClickListener(context, offer, ACTION_START_LIFT));
        // Confirm performs ACTION_START_LIFT. Cancel performs DRIVER_ACTION_CANCEL_PICKUP_ALERT,
        // the warning step.
        alertDialogBuilder.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, offer, DRIVER_ACTION_CANCEL_PICKUP_ALERT));
        ManagedDialog dialog = App.getDialogManager().showDialog(dialogId, alertDialogBuilder, true);

        dialog.setCancelable(false);

        dialog.setTitle("Odbi\u00f3r pasa\u017cera");

        dialog.addTextView("text1", title);
        dialog.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text1", "Doje\u017cd\u017casz w\u0142a\u015bnie do punktu odbioru pasa\u017cera. Zaparkuj pojazd tak by umo\u017cliwi\u0107 bezpieczny i zgodny z przepisami odbi\u00f3r.\n");

        dialog.addTextView("text2", subTitle);
        dialog.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text2", "Potwierd\u017a gdy pasa\u017cer");

        dialog.addTextView("name", name);
        dialog.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("name", passenger.getFullName());
        dialog.setMessageLineSpacing("name", 1.0f, 1.0f);

        dialog.addTextView("text3", text5);
        dialog.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        dialog.setMessage("text3", "wsi\u0105dzie do pojazdu.");

        return true;

    }
}
