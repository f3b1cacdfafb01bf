/*
 * Shows a screen with a sliding-up panel and, on creation, opens a dialog on top of it. Each
 * private static helper builds an AlertDialog.Builder whose view is a vertical LinearLayout filled
 * in code with text views, circular photos, rating bars and animated indicators, then hands the
 * builder with a string id to App's dialog manager. On the ManagedDialog that comes back, the
 * helper sets the title, registers its text views under string keys and then sets themes, messages
 * and colors by those same keys. Buttons get null listeners, except in dialogTemplate, which takes
 * its listeners from DialogBuilder.
 */
package pl.meldalia.autostop.mobile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;

import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.ManagedDialog;
import pl.meldalia.autostop.mobile.users.Offer;

/**
 * Every helper is static and takes the Context to build views with; onCreate passes the activity
 * itself.
 */
public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ((SlidingUpPanelLayout)findViewById(R.id.sliding_layout)).setAnchorPoint(0.5f);
        // Runs after setContentView, so the dialog opens over the inflated layout; the activity
        // serves as the dialog's Context.
        waitForDriverAcceptance(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Shows a one-message dialog with a single OK button and returns the ManagedDialog so the
     * caller can change it further. The message TextView goes into the layout before showDialog
     * and is then registered under the key "text", which every later call names.
     */
    private static ManagedDialog showInfoDialog(String id, String title, String message, Context context) {

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(params);
        b.setView(myLayout);


        TextView messageContent = new TextView(context);
        myLayout.addView(messageContent);

        // With a null listener the button only dismisses the dialog, as AlertDialog buttons do by
        // default.
        b.setPositiveButton("OK", null);

        // The builder holds no title or message, so both are set on the ManagedDialog returned
        // here.
        ManagedDialog  md = App.getDialogManager().showDialog(id, b, true);

        md.setTitle(title);

        // The key must be registered before applyThemeToTextView, setMessage and getTextView look
        // it up.
        md.addTextView("text", messageContent);
        md.applyThemeToTextView("text", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text", message);

        TextView tv = md.getTextView("text");
        tv.setBackgroundColor(Color.YELLOW);
        // setHeight takes pixels, so the message area is 200 px tall whatever the screen density.
        tv.setHeight(200);
        tv.setGravity(Gravity.CENTER);

        return md;
    }

    /**
     * Shows a rating dialog at the bottom of the screen that cannot be cancelled, and whose
     * confirm button stays disabled until the user picks a star. Returns true in every case.
     */
    private static boolean rateUser(Context context) {

        // The listener below looks the dialog up by this same id string, so the two strings must
        // stay equal.
        String dialogId = "_rateUser";
        String title = "Ocena pasażera";
        String message = "Oceń przejazd z pasażerem:\nJan Kowalski";

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(params);
        b.setView(myLayout);

        CircularImageView carImage = new CircularImageView(context);
        App.getUserService().setUserProfilePhoto(9, carImage);

        // 150 dp is converted to pixels for both sides, so the photo keeps its physical size
        // across screen densities.
        ViewGroup.LayoutParams imageContentParams = new ViewGroup.LayoutParams(App.convertDp2Px(context, 150),
                App.convertDp2Px(context, 150));
        carImage.setLayoutParams(imageContentParams);

        myLayout.addView(carImage);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        // A step of 1 limits the user to whole stars.
        ratingBar.setStepSize(1);

        // Reuses the WRAP_CONTENT params object already given to the layout.
        ratingBar.setLayoutParams(params);
        myLayout.addView(ratingBar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only a change made by the user enables the button; changes made in code are
                // ignored.
                if (fromUser) {
                    String dialogId = "_rateUser";

                    // The listener is created before md exists, so it cannot capture md and
                    // instead fetches the dialog from the manager by id.
                    ManagedDialog managedDialog = App.getDialogManager().getDialogWithId(dialogId);
                    managedDialog.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, true);
                    // The literal is an opaque ARGB color that marks the button as now active.
                    managedDialog.setButtonBackgroundColor(DialogInterface.BUTTON_POSITIVE, 0xffb5e3c8);
                }
            }
        });

        b.setPositiveButton("POTWIERDŹ", null);

        // setGravity returns the ManagedDialog, so the call chains and the dialog is placed at the
        // bottom.
        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b).setGravity(Gravity.BOTTOM);

        // Back and outside taps cannot close it, so the only way out is the confirm button.
        md.setCancelable(false);

        // Starts disabled; the rating listener above enables it.
        md.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, false);
        md.setTitle(title);
        md.setMessage(message);

        return true;
    }

    /**
     * Stacks two text lines, a photo, a third line, a small read-only rating bar, a fourth line
     * and a spinning indicator, with accept, reject and show buttons that all have null listeners.
     * The four lines are registered as tv1 to tv4 with the orange theme. Returns true.
     */
    private static boolean alertDriverAboutNewLiftRequest(Context context) {

        String dialogId = "_alertDriverAboutNewLiftRequest";

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(params);
        b.setView(myLayout);


        TextView messageContent = new TextView(context);
        myLayout.addView(messageContent);

        TextView messageContent2 = new TextView(context);
        myLayout.addView(messageContent2);

        CircularImageView carImage = new CircularImageView(context);
        App.getUserService().setUserProfilePhoto(9, carImage);

        ViewGroup.LayoutParams imageContentParams = new ViewGroup.LayoutParams(App.convertDp2Px(context, 150), App.convertDp2Px(context, 150));
        carImage.setLayoutParams(imageContentParams);

        myLayout.addView(carImage);

        TextView messageContent3 = new TextView(context);
        myLayout.addView(messageContent3);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        // A step of 0.1 lets the bar show fractional ratings such as the 3.5 set below.
        ratingBar.setStepSize(0.1f);

        // Scaling halves only the drawn size, while the layout still reserves the bar's full
        // measured size.
        ratingBar.setScaleX(0.5f);
        ratingBar.setScaleY(0.5f);

        ratingBar.setBackgroundColor(Color.GRAY);

        ViewGroup.LayoutParams ratingBarParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ratingBar.setLayoutParams(ratingBarParams);
        // Disabled, so the bar only displays a rating and ignores touches.
        ratingBar.setEnabled(false);
        ratingBar.setPadding(0,0,0,0);
        // With five stars and a 0.1 step, 3.5 is drawn as three full stars and one half star.
        ratingBar.setRating(3.5f);
        ratingBar.setTop(-50);
        ratingBar.setBottom(-50);
        myLayout.addView(ratingBar);

        TextView messageContent4 = new TextView(context);
        myLayout.addView(messageContent4);

        ImageView waitingIndicator = new ImageView(context);
        waitingIndicator.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        // Rotates 0 to 360 degrees about the image's center (0.5 of its own width and height),
        // linearly, repeating forever at 1500 ms per turn, which gives a steady spin.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1500);

        // The animation is started before the view is attached, and it plays once the view is
        // drawn.
        waitingIndicator.startAnimation(anim);

        myLayout.addView(waitingIndicator);

        b.setPositiveButton("Akceptuj", null);
        b.setNegativeButton("Odrzuć", null);
        b.setNeutralButton("Pokaż", null);

        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b, true);

        md.setTitle("Wezwanie od pasażera");

        // Each TextView gets its own key, and all later calls for that view use it.
        md.addTextView("tv1", messageContent);
        md.applyThemeToTextView("tv1", ManagedDialog.THEME_ORANGE);
        md.setMessage("tv1", "line1 message");
        md.setMessageTextColor("tv1", Color.RED);

        md.addTextView("tv2", messageContent2);
        md.applyThemeToTextView("tv2", ManagedDialog.THEME_ORANGE);
        md.setMessage("tv2", "line2 message");

        md.addTextView("tv3", messageContent3);
        md.applyThemeToTextView("tv3", ManagedDialog.THEME_ORANGE);
        md.setMessage("tv3", "line3 message");
        md.setMessageLineSpacing("tv3", 1f, 1f);
        md.getTextView("tv3").setTop(0);
        md.getTextView("tv3").setBottom(0);
        // setLines(1) keeps tv3 exactly one line tall whatever its text.
        md.getTextView("tv3").setLines(1);
        md.getTextView("tv3").setPadding(0,0,0,0);
        md.getTextView("tv3").setBackgroundColor(Color.BLUE);

        md.addTextView("tv4", messageContent4);
        md.applyThemeToTextView("tv4", ManagedDialog.THEME_ORANGE);
        md.setMessage("tv4", "line4 message");
        md.setMessageTextColor("tv4", Color.BLUE);
        md.setMessageLineSpacing("tv4", 1f, 1f);

        return true;
    }

    /**
     * Shows a caption, a photo, a name line and a spinning indicator with only a Cancel button.
     * Returns true.
     */
    private static boolean waitForPassengerConfirmation(Context context) {

        String dialogId = "_waitForPassengerConfirmation";

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        myLayout.setLayoutParams(params);
        b.setView(myLayout);

        TextView infoTextView = new TextView(context);
        myLayout.addView(infoTextView);

        CircularImageView passengerPhoto = new CircularImageView(context);
        App.getUserService().setUserProfilePhoto(9, passengerPhoto);

        ViewGroup.LayoutParams imageContentParams = new ViewGroup.LayoutParams(App.convertDp2Px(context, 150), App.convertDp2Px(context, 150));
        passengerPhoto.setLayoutParams(imageContentParams);

        myLayout.addView(passengerPhoto);

        TextView passengerName = new TextView(context);
        myLayout.addView(passengerName);

        ImageView waitingIndicator = new ImageView(context);
        waitingIndicator.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1500);

        waitingIndicator.startAnimation(anim);

        // Padding of 50 px above and below separates the spinner from the name line.
        waitingIndicator.setPadding(0, 50, 0, 50);

        myLayout.addView(waitingIndicator);

        b.setNegativeButton("Anuluj", null);

        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b, true);

        // A null cancel listener means cancelling the dialog triggers no extra callback.
        md.setOnCancelListener(null);

        md.setTitle("Potwierdzenie przejazdu");

        md.addTextView("text1", infoTextView);
        md.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text1", "Oczekiwanie na potwierdzenie\nprzejazdu przez pasażera:");
        // The name view gets its own key, so its text is set apart from the caption.
        md.addTextView("name", passengerName);
        md.applyThemeToTextView("name", ManagedDialog.THEME_DEFAULT);
        md.setMessage("name", "Adam Nowak");
        md.setMessageLineSpacing("name", 1f, 1f);

        return true;
    }

    /**
     * Shows the progress of a ride: a fare line computed from fixed distance and rate values, and
     * a row with a start flag, a sliding arrow and a finish flag, with a single finish button.
     * Unlike the other helpers it returns false.
     */
    private static boolean showLiftInProgressDialog(Context context) {

        String dialogId = "_showLiftInProgressDialog";

        float liftDistance = 3.6f;
        int routePointNo = 2;
        float paymentPerKm = 1.3f;

        // With the values above, 3.6 times 1.3 gives about 4.68.
        float price = liftDistance * paymentPerKm;

        // The # patterns drop trailing zeros, so distance 3.6 prints as "3.6" and price 4.68 as
        // "4.68". DecimalFormat uses the default locale, so the decimal separator may be a comma.
        DecimalFormat dfD = new DecimalFormat("#.###");
        DecimalFormat dfP = new DecimalFormat("#.##");

        // The route point count appears in parentheses before the distance, and the text ends with
        // a newline.
        String message = "" +
            "Przejechana trasa :    ("+routePointNo+") "+dfD.format(liftDistance)+" km.\n" +
            "Opłata za przejazd:    "+dfP.format(price)+" zł.\n";

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        myLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams myLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(myLayoutParams);

        b.setView(myLayout);

        TextView infoTextView = new TextView(context);
        myLayout.addView(infoTextView);

        // A horizontal row, full width and centered, holding the start flag, an arrow box and the
        // finish flag, with 50 px of bottom padding.
        LinearLayout pickupPointInfo = new LinearLayout(context);

        ViewGroup.LayoutParams pickupPointInfoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pickupPointInfo.setLayoutParams(pickupPointInfoParams);

        pickupPointInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        pickupPointInfo.setOrientation(LinearLayout.HORIZONTAL);
        pickupPointInfo.setPadding(0, 0, 0, 50);

        myLayout.addView(pickupPointInfo);

        FontAwesomeText icon = new FontAwesomeText(context);
        icon.setIcon("fa-flag-o");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        icon.setId(1);

        pickupPointInfo.addView(icon);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(iconParams);

        LinearLayout routePointInfo = new LinearLayout(context);

        // The fixed 200 px width gives the arrow a track to slide along between the two flags.
        LinearLayout.LayoutParams routePointInfoParams = new LinearLayout.LayoutParams(
                200,
                ViewGroup.LayoutParams.MATCH_PARENT);
        routePointInfo.setLayoutParams(routePointInfoParams);

        routePointInfo.setGravity(Gravity.CENTER);
        routePointInfo.setOrientation(LinearLayout.HORIZONTAL);
        pickupPointInfo.addView(routePointInfo);

        FontAwesomeText arrow = new FontAwesomeText(context);

        arrow.setIcon("fa-arrow-right");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        arrow.setId(2);

        routePointInfo.addView(arrow);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        arrow.setLayoutParams(arrowParams);

        FontAwesomeText icon2 = new FontAwesomeText(context);
        icon2.setIcon("fa-flag-checkered");
        icon2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        icon2.setId(3);

        pickupPointInfo.addView(icon2);

        LinearLayout.LayoutParams iconParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        icon2.setLayoutParams(iconParams2);

        b.setPositiveButton("ZAKOŃCZ PRZEJAZD", null);

        // The arrow's x is read only after the dialog is shown, and the animation below starts
        // from that value.
        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b, true);

        // Moves the start 50 px left. If getX returns 0, the arrow starts at -50.
        arrow.setX(arrow.getX() - 50);

        // animation
        ObjectAnimator animation = ObjectAnimator.ofFloat(arrow, "x",
                arrow.getX() + 250);

        animation.setDuration(800);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.start();

        md.setTitle("Przejazd w toku...");

        md.addTextView("text1", infoTextView);
        md.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text1", message);

        return false;
    }

    /**
     * Shows the dialog that onCreate opens: four lines of fixed text, including an unchanging "60
     * s." line, above a spinning indicator, with only a Cancel button. Returns true.
     */
    private static boolean waitForDriverAcceptance(Context context) {

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        // dialogTemplate builds the same id string, so both dialogs share one id in the manager.
        String dialogId = "_waitForDriverAcceptance";

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        myLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams myLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(myLayoutParams);

        b.setView(myLayout);

        TextView text1 = new TextView(context);
        myLayout.addView(text1);

        TextView text2 = new TextView(context);
        myLayout.addView(text2);

        TextView text3 = new TextView(context);
        myLayout.addView(text3);

        TextView text4 = new TextView(context);
        myLayout.addView(text4);

        ImageView waitingIndicator = new ImageView(context);
        waitingIndicator.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1500);

        waitingIndicator.startAnimation(anim);

        waitingIndicator.setPadding(0, 50, 0, 50);

        myLayout.addView(waitingIndicator);

        b.setNegativeButton("Anuluj", null);

        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b, true);

        // A null cancel listener means cancelling runs no extra callback.
        md.setOnCancelListener(null);

        md.setTitle("Oczekujesz na potwierdzenie przejazdu");

        // Keys text1 to text4 match the order in which the views were added to the layout.
        md.addTextView("text1", text1);
        md.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text1", "Wzywasz kierowcę pod adres:");
        md.addTextView("text2", text2);
        md.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text2", "...adres...");
        md.addTextView("text3", text3);
        md.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text3", "Twoja oferta ważna jest jeszcze przez:");
        md.addTextView("text4", text4);
        md.applyThemeToTextView("text4", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text4", "60 s.");

        return true;
    }

    /**
     * Builds the waiting-for-driver dialog again, with a photo and with button and cancel
     * listeners from DialogBuilder tied to a new Offer. It also sets rules for which dialogs may
     * dismiss it and names another dialog id for it to dismiss. Returns true.
     */
    private static boolean dialogTemplate(Context context) {

        Offer currentOffer = new Offer();

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        // Concatenates to the same id that waitForDriverAcceptance uses.
        String dialogId = "_" + "waitForDriverAcceptance";

        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        myLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams myLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(myLayoutParams);

        b.setView(myLayout);

        TextView text1 = new TextView(context);
        myLayout.addView(text1);

        TextView text2 = new TextView(context);
        myLayout.addView(text2);

        CircularImageView carImage = new CircularImageView(context);
        App.getUserService().setUserProfilePhoto(9, carImage);

        ViewGroup.LayoutParams imageContentParams = new ViewGroup.LayoutParams(App.convertDp2Px(context, 150), App.convertDp2Px(context, 150));
        carImage.setLayoutParams(imageContentParams);

        myLayout.addView(carImage);

        TextView text3 = new TextView(context);
        myLayout.addView(text3);

        TextView text4 = new TextView(context);
        myLayout.addView(text4);

        ImageView waitingIndicator = new ImageView(context);
        waitingIndicator.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.ic_waiting_indicator));

        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1500);

        waitingIndicator.startAnimation(anim);

        waitingIndicator.setPadding(0, 50, 0, 50);

        myLayout.addView(waitingIndicator);

        // Each listener gets the context, the offer and its own integer code, so DialogBuilder can
        // tell the buttons apart.
        b.setPositiveButton("Potwierdź", DialogBuilder.getOnClickListener(context, currentOffer, 600));
        b.setNegativeButton("Anuluj", DialogBuilder.getOnClickListener(context, currentOffer, 440));

        ManagedDialog md = App.getDialogManager().showDialog(dialogId, b, true);

        // Needs md.getId(), so the cancel listener can only be set after showDialog has returned
        // md.
        md.setOnCancelListener(DialogBuilder.getOnCancelListener(context, currentOffer, md.getId(), 360));
        // Allows dismissal by a dialog with a different id but not by a dialog with this same id.
        md.setDismissableByDialogWithOtherId(true);
        md.setDismissableByDialogWithSameId(false);
        // The target id is the offer's id followed by the same string that
        // alertDriverAboutNewLiftRequest uses as its dialog id.
        md.setDialogIdToDismiss(currentOffer.getId()+"_alertDriverAboutNewLiftRequest");

        md.setTitle("Oczekujesz na potwierdzenie przejazdu");

        md.addTextView("text1", text1);
        md.applyThemeToTextView("text1", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text1", "Wzywasz kierowcę pod adres:");
        md.addTextView("text2", text2);
        md.applyThemeToTextView("text2", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text2", "...adres...");
        md.addTextView("text3", text3);
        md.applyThemeToTextView("text3", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text3", "Twoja oferta ważna jest jeszcze przez:");
        md.addTextView("text4", text4);
        md.applyThemeToTextView("text4", ManagedDialog.THEME_DEFAULT);
        md.setMessage("text4", "60 s.");

        return true;
    }
}
