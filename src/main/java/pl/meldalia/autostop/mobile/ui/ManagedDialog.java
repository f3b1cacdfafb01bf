/*
 * Wraps an AlertDialog with a custom title panel, a map of named message TextViews that the
 * styling methods look up, and id-based links to a dialog manager reached through App. The
 * constructor installs show and dismiss listeners and builds the title before the dialog is shown.
 * show() then finds the platform message view and custom frame and registers the message view
 * under TEXT_VIEW_MAIN, so message styling and most button styling only work after show(). Theme
 * bundles nullable styling values that setTheme and applyThemeToTextView apply, skipping nulls.
 * toString emits the @Expose fields as pretty-printed JSON.
 */
package pl.meldalia.autostop.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.HashMap;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.utils.DebugInfo;
import pl.meldalia.autostop.mobile.utils.L;

/*
	Dismiss management:

	If ManagedDialog has been given a dialog id to dismiss, then the dialog with that id is dismissed
	when this managed dialog is shown. This is performed in setOnShowListener method.
*/

public class ManagedDialog {

    /**
     * Key under which initMessage registers the platform message view; every message setter
     * without an id argument forwards to this key.
     */
    public static final String TEXT_VIEW_MAIN = "main";
    public static final String COUNTER = "<COUNTER>";

    public static final int BUTTON_POSITIVE = AlertDialog.BUTTON_POSITIVE;// -1
    public static final int BUTTON_NEGATIVE = AlertDialog.BUTTON_NEGATIVE;// -2
    public static final int BUTTON_NEUTRAL = AlertDialog.BUTTON_NEUTRAL;// -3

    /**
     * Wrapped dialog, assigned only in the constructor; all methods except isCreated and show
     * dereference it without a null check.
     */
    private AlertDialog mDialog = null;

    /**
     * Key the dialog manager knows this dialog by; it is read lazily by the show and dismiss
     * listeners, so a later setId is seen by them.
     */
    @Expose private String mId=null;
    /**
     * The two dismissable flags only pass through their getters and setters here and are included
     * in toString output.
     */
    @Expose private boolean mDismissableByDialogWithOtherId = false;
    @Expose private boolean mDismissableByDialogWithSameId = false;

    /**
     * Id of another dialog that the show listener asks the manager to dismiss once this one
     * appears; null means nothing is dismissed.
     */
    @Expose private String mDialogIdToDismiss = null;
    @Expose private String mDialogIdToBeDismissedBy = null;

    /**
     * Title text view created in initCustomTitle; the title setters use it without a null check,
     * relying on the constructor having built it.
     */
    TextView mTvTitle = null;
    /**
     * Named message views for the per-id styling setters; a repeated id replaces the earlier view,
     * and the main entry exists only after show().
     */
    HashMap<String, TextView> mExtraMessagesMap = new HashMap<String, TextView>();
    /**
     * Platform custom-content frame found in initMessage; it stays null until show() and may
     * remain null if the layout has no such frame.
     */
    FrameLayout mFlCustomView = null;

    /**
     * Order matters: both listeners and the custom title must be set on the dialog before it is
     * shown, which only happens later in show().
     */
    public ManagedDialog(AlertDialog dialog){
        mDialog = dialog;

        setDefaultOnDismissListener();
        setOnShowListener();

        initCustomTitle();

        // The debug key listener is installed only when the setting is on at construction time;
        // toggling the setting later has no effect on this dialog.
        if(Settings.isShowOffersDebugInfoOnBackButton()) {
            setOnKeyListenerForDebugPurposes();
        }
    }

    private void setOnKeyListenerForDebugPurposes(){
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning false below leaves the key unconsumed, so the back key still cancels
                // or dismisses the dialog as usual after the debug info is shown.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    DebugInfo.showOfferServiceDebugInfo(App.getCurrentActivityContext());

                }
                return false;
            }
        });
    }

    /**
     * Runs after mDialog.show(), because the AlertDialog installs its content views during show
     * and findViewById finds nothing before that.
     */
    private void initMessage(){
        // Resolves the platform message id by name at run time; a result of 0 makes findViewById
        // return null and sends control to the fallback branch.
        int resId = mDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
        mTvMessage = (TextView) mDialog.findViewById(resId);

        if(mTvMessage!=null){
            // Gives the message area at least 70 dp, converted to pixels for this device.
            mTvMessage.setMinimumHeight(App.convertDp2Px(App.getAppContext(), 70));
        }
        else {
            // Fallback view so mTvMessage and the main map entry are never null after show(); this
            // code does not place it in any layout.
            mTvMessage = new TextView(mDialog.getContext());
        }
        // Re-registered on every show(), replacing any earlier main entry.
        addTextView(TEXT_VIEW_MAIN, mTvMessage);
        Log.d("mastest", "mTvMessage.getLineHeight()=" + mTvMessage.getLineHeight());

        resId = mDialog.getContext().getResources().getIdentifier("android:id/custom", null, null);
        // If the frame is not found this stays null, which matters for setMessageBackgroundColor
        // on the main id.
        mFlCustomView = (FrameLayout) mDialog.findViewById(resId);
    }

    /**
     * Null views are ignored; an existing id is overwritten, and the instance is returned for
     * chaining.
     */
    public ManagedDialog addTextView(String id, TextView tv){
        if(tv!=null) mExtraMessagesMap.put(id, tv);
        return this;
    }

    public TextView getTextView(String id){
        return mExtraMessagesMap.get(id);
    }

    /**
     * Platform message view, or the detached fallback; null until the first show().
     */
    TextView mTvMessage = null;

    public TextView getDefaultTextView(){
        return mTvMessage;
    }

    /**
     * Builds a vertical panel holding a 2 px divider line and the title TextView and makes it the
     * dialog's custom title, replacing the platform title.
     */
    private void initCustomTitle()
    {
        Context context = mDialog.getContext();
        LinearLayout topPanel = new LinearLayout(context);
        topPanel.setOrientation(LinearLayout.VERTICAL);

        View titleDividerTop = new View(mDialog.getContext());
        ViewGroup.LayoutParams titleTopDividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        titleDividerTop.setLayoutParams(titleTopDividerParams);
        titleDividerTop.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_light));
        // The divider is added but hidden with GONE, so it takes no space; setTitleDividerColor
        // targets the platform titleDivider view, not this one.
        titleDividerTop.setVisibility(View.GONE);
        topPanel.addView(titleDividerTop);

        mTvTitle = new TextView(context);
        mTvTitle.setGravity(Gravity.LEFT);

        ViewGroup.LayoutParams titleTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTvTitle.setLayoutParams(titleTextParams);

        // Same 16 dp padding on all four sides of the title.
        mTvTitle.setPadding(App.convertDp2Px(context, 16), App.convertDp2Px(context, 16), App.convertDp2Px(context, 16), App.convertDp2Px(context, 16));

        mTvTitle.setTextColor(App.getAppContext().getResources().getColor(android.R.color.holo_blue_light));
        topPanel.addView(mTvTitle);

        mDialog.setCustomTitle(topPanel);
    }

    /**
     * Applies only the message fields of the theme to one named view; the theme must be non-null,
     * and line spacing is set only when both add and mult are present.
     */
    public void applyThemeToTextView(String textViewId, Theme theme){
        TextView tv = mExtraMessagesMap.get(textViewId);
        if(tv!=null){
            if(theme.messageBackgroundColor != null) setMessageBackgroundColor(textViewId, theme.messageBackgroundColor);
            if(theme.messageTextColor != null) setMessageTextColor(textViewId, theme.messageTextColor);
            if(theme.messageTextSize != null) setMessageTextSize(textViewId, theme.messageTextSize);
            if(theme.messageGravity != null) setMessageGravity(textViewId, theme.messageGravity);
            if(theme.messageLineSpacingAdd != null && theme.messageLineSpacingMult != null) setMessageLineSpacing(textViewId, theme.messageLineSpacingAdd, theme.messageLineSpacingMult);

            // Always resets padding to 10 dp left and right and 0 top and bottom, overriding any
            // padding the view had.
            tv.setPadding(App.convertDp2Px(App.getAppContext(), 10), 0, App.convertDp2Px(App.getAppContext(), 10), 0);
        }
        else {
            Log.d("mastest", "TextView with id(" + textViewId + ")=null");
        }
    }

    /**
     * Applies every non-null theme field; the title and window parts work at any time, while
     * message and button parts find nothing before show(), since the main view and the buttons do
     * not exist yet.
     */
    public void setTheme(Theme theme){
        if(theme.titleBackgroundColor != null) setTitleBackgroundColor(theme.titleBackgroundColor);
        if(theme.titleTextColor != null) setTitleTextColor(theme.titleTextColor);
        if(theme.titleTextSize != null) setTitleTextSize(theme.titleTextSize);
        if(theme.titleDividerColor != null) setTitleDividerColor(theme.titleDividerColor);
        if(theme.titleGravity != null) setTitleGravity(theme.titleGravity);

        if(theme.messageBackgroundColor != null) setMessageBackgroundColor(theme.messageBackgroundColor);
        if(theme.messageTextColor != null) setMessageTextColor(theme.messageTextColor);
        if(theme.messageTextSize != null) setMessageTextSize(theme.messageTextSize);
        if(theme.messageGravity != null) setMessageGravity(theme.messageGravity);
        if(theme.messageLineSpacingAdd != null && theme.messageLineSpacingMult != null) setMessageLineSpacing(theme.messageLineSpacingAdd, theme.messageLineSpacingMult);

        // One size is applied to all three buttons; each setter skips a button that getButton
        // returns as null.
        if(theme.buttonTextSize != null){
            setButtonTextSize(BUTTON_POSITIVE, theme.buttonTextSize);
            setButtonTextSize(BUTTON_NEGATIVE, theme.buttonTextSize);
            setButtonTextSize(BUTTON_NEUTRAL, theme.buttonTextSize);
        }

        if(theme.positiveButtonBackgroundColor != null) setButtonBackgroundColor(BUTTON_POSITIVE, theme.positiveButtonBackgroundColor);
        if(theme.negativeButtonBackgroundColor != null) setButtonBackgroundColor(BUTTON_NEGATIVE, theme.negativeButtonBackgroundColor);
        if(theme.neutralButtonBackgroundColor != null) setButtonBackgroundColor(BUTTON_NEUTRAL, theme.neutralButtonBackgroundColor);

        if(theme.positiveButtonTextColor != null) setButtonTextColor(BUTTON_POSITIVE, theme.positiveButtonTextColor);
        if(theme.negativeButtonTextColor != null) setButtonTextColor(BUTTON_NEGATIVE, theme.negativeButtonTextColor);
        if(theme.neutralButtonTextColor != null) setButtonTextColor(BUTTON_NEUTRAL, theme.neutralButtonTextColor);

        if(theme.dialogGravity!=null) setGravity(theme.dialogGravity);
        if(theme.dialogAlpha!=null) setAlpha(theme.dialogAlpha);
    }

    public String getId() {
        return mId;
    }

    /**
     * On the first call mId is null, so only the field is set and the manager is not called; later
     * calls move the manager's registration from the old id to the new one first.
     */
    public ManagedDialog setId(String id) {
        if(mId!=null)
            App.getDialogManager().reregisterDialog(mId, id);
        mId = id;
        return this;
    }

    public boolean isDismissableByDialogWithOtherId() {
        return mDismissableByDialogWithOtherId;
    }

    public ManagedDialog setDismissableByDialogWithOtherId(boolean dismissableByDialogWithOtherId) {
        mDismissableByDialogWithOtherId = dismissableByDialogWithOtherId;
        return this;
    }

    public boolean isDismissableByDialogWithSameId() {
        return mDismissableByDialogWithSameId;
    }


    public ManagedDialog setDismissableByDialogWithSameId(boolean dismissableByDialogWithSameId) {
        mDismissableByDialogWithSameId = dismissableByDialogWithSameId;
        return this;
    }

    /**
     * Works before and after show, since mTvTitle is built in the constructor.
     */
    public ManagedDialog setTitle(CharSequence title){
        if(mTvTitle!=null){
            mTvTitle.setText(title);
        }
        return this;
    }

    public boolean isShowing(){
        return mDialog.isShowing();
    }

    private void onBackPressed(){
        mDialog.onBackPressed();
    }

    public ManagedDialog setCancelable (boolean flag){
        mDialog.setCancelable(flag);
        return this;
    }

    public ManagedDialog setCanceledOnTouchOutside (boolean cancel){
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Reports whether the constructor received a non-null dialog.
     */
    public boolean isCreated(){
        return mDialog != null;
    }
    /**
     * Dismissing fires the dialog's dismiss listener, which by default asks the manager to dismiss
     * this dialog's id as well, unless setOnDismissListener replaced it.
     */
    public void dismiss(){
        Log.d("mastest2", "ManagedDialog::OnDismiss, dialogId=" + mId);
        if(Settings.isShowDebugInfo())
            Toast.makeText(App.getAppContext(), "DM: dismissing dialogId=" + getId(), Toast.LENGTH_LONG).show();

        mDialog.dismiss();
        L.d("dialog with id = " + mId + " has been dismissed");

    }

    /**
     * Shows only when App reports a current activity context, otherwise logs and leaves the dialog
     * hidden; the context is used just for this check.
     */
    public void show() {
        if(mDialog==null){
            Log.e("mastest4", "ManagedDialog::show, mDialog == null");
            return;
        }
        Context context = App.getCurrentActivityContext();
        if(context != null){
            mDialog.show();
            // Must follow show(), see initMessage; each later show() runs it again.
            initMessage();
            L.d("dialog with id = " + mId + " has been created");
        } else {
            L.e( "can't show dialog!!!");
        }

    }

    /**
     * Cancelling fires the cancel listener and then dismisses the dialog, so the dismiss listener
     * runs too.
     */
    public void cancel() {
        mDialog.cancel();

    }

    public String getDialogIdToDismiss() {
        return mDialogIdToDismiss;
    }

    /**
     * Must be set before show(), because the show listener reads it at the moment the dialog
     * appears.
     */
    public ManagedDialog setDialogIdToDismiss(String dialogIdToDismiss) {
        mDialogIdToDismiss = dialogIdToDismiss;
        return this;
    }

    /**
     * Covers every way the dialog closes (buttons, back key, cancel, dismiss()): the manager is
     * told to dismiss this dialog's id, read at dismissal time via getId().
     */
    private void setDefaultOnDismissListener(){
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d("mastest2", "ManagedDialog::setDefaultOnDismissListener dialogId=" + mId + ", dialogToDismissId=" + getId());
                App.getDialogManager().dismissDialog(getId());
            }
        });
    }

    /**
     * A dialog holds a single dismiss listener, so this replaces the default one and the manager
     * is no longer notified unless the new listener does it.
     */
    public ManagedDialog setOnDismissListener (DialogInterface.OnDismissListener onDismissListener){
        mDialog.setOnDismissListener(onDismissListener);
        return this;
    }

    public ManagedDialog setOnCancelListener (DialogInterface.OnCancelListener onCancelListener){
        mDialog.setOnCancelListener(onCancelListener);
        return this;
    }

    /**
     * which takes one of the BUTTON_ constants; an existing button in that slot gets the new text
     * and listener.
     */
    public ManagedDialog setAdditionalButton(int which,
            String text,
            DialogInterface.OnClickListener listener){

        mDialog.setButton(which, text, listener);
        return this;
    }


    /**
     * Example: dialog B with setDialogIdToDismiss("A") makes the manager dismiss dialog A as soon
     * as B is on screen; with a null id nothing happens.
     */
    private void setOnShowListener(){
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                String dialogToDismissId = getDialogIdToDismiss();
                if(dialogToDismissId != null){
                    Log.d("mastest2", "ManagedDialog::setOnShowListener dialogId=" + mId + ", dialogToDismissId=" + dialogToDismissId);
                    App.getDialogManager().dismissDialog(dialogToDismissId);
                }
            }
        });
    }

    public String getDialogIdToBeDismissedBy() {
        return mDialogIdToBeDismissedBy;
    }

    public ManagedDialog setDialogIdToBeDismissedBy(String dialogId) {
        mDialogIdToBeDismissedBy = dialogId;
        return this;
    }

    /**
     * Before show() mTvMessage is null, so the text is dropped and only a log line is written.
     */
    public ManagedDialog setMessage(CharSequence message){
        if(mTvMessage!=null){
            mTvMessage.setText(message);
        }
        else{
            Log.d("mastest", "mTvMessage==null");
        }
        return this;
    }

    /**
     * Forces CENTER_HORIZONTAL gravity on every call, overriding an earlier setMessageGravity for
     * that view.
     */
    public ManagedDialog setMessage(String messageId, CharSequence message){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(message);
        }
        else{
            Log.d("mastest", "tv with id(" + messageId + ")=null");
        }
        return this;
    }

    public AlertDialog getDialog(){return mDialog;}

    /**
     * Changes the window attributes, placing the whole dialog on screen, for example
     * Gravity.CENTER or Gravity.BOTTOM.
     */
    public ManagedDialog setGravity(int gravity){
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();

        params.gravity = gravity;
        mDialog.getWindow().setAttributes(params);
        return this;
    }

    /**
     * Window alpha for the whole dialog, from 0.0 for fully transparent to 1.0 for opaque.
     */
    public ManagedDialog setAlpha(float alpha){
        WindowManager.LayoutParams dlgParams = mDialog.getWindow().getAttributes();
        dlgParams.alpha = alpha;
        mDialog.getWindow().setAttributes(dlgParams);
        return this;
    }

    public ManagedDialog setTitleDividerColor(int color){
        // Looks up the platform divider by name; if the current layout has none, the lookup yields
        // null and the color is not applied.
        int resId = mDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = mDialog.findViewById(resId);
        if(divider != null) {
            divider.setBackgroundColor(color);
        }
        return this;
    }

    public ManagedDialog setButtonBackgroundColor(int which, int color){
        // getButton returns null until the dialog is created, for example by show(), so this and
        // the other button setters do nothing when called earlier.
        Button button = mDialog.getButton(which);
        if(button != null) {
            button.setBackgroundColor(color);
        }
        return this;
    }

    public ManagedDialog setButtonTextColor(int which, int color){
        Button button = mDialog.getButton(which);
        if(button != null) {
            button.setTextColor(color);
        }
        return this;
    }

    /**
     * Size is in scaled pixels, so it follows the user's font scale.
     */
    public ManagedDialog setButtonTextSize(int which, float sizeInSp){
        Button button = mDialog.getButton(which);
        if(button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSp);
        }
        return this;
    }

    public ManagedDialog setTitleBackgroundColor(int color){
        mTvTitle.setBackgroundColor(color);
        return this;
    }

    public ManagedDialog setTitleTextColor(int color){
        mTvTitle.setTextColor(color);
        return this;
    }

    /**
     * Scaled pixels, like the button size.
     */
    public ManagedDialog setTitleTextSize(float sizeInSp){
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSp);
        return this;
    }

    public ManagedDialog setTitleGravity(int gravity){
        mTvTitle.setGravity(gravity);
        return this;
    }

    public ManagedDialog setMessageBackgroundColor(int color){
        setMessageBackgroundColor(TEXT_VIEW_MAIN, color);
        return this;
    }

    /**
     * For the main id the custom frame gets the same color, so mFlCustomView must be non-null by
     * then; other ids only recolor their own view.
     */
    public ManagedDialog setMessageBackgroundColor(String messageId, int color){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            if(messageId.compareTo(TEXT_VIEW_MAIN)==0)
                mFlCustomView.setBackgroundColor(color);
            tv.setBackgroundColor(color);
        }
        return this;
    }

    public ManagedDialog setMessageTextColor(int color){
        setMessageTextColor(TEXT_VIEW_MAIN, color);
        return this;
    }

    public ManagedDialog setMessageTextColor(String messageId, int color){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            tv.setTextColor(color);
        }
        return this;
    }

    public ManagedDialog setMessageLineSpacing(float add, float mult){
        setMessageLineSpacing(TEXT_VIEW_MAIN, add, mult);
        return this;
    }

    public ManagedDialog setMessageLineSpacing(String messageId, float add, float mult){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            tv.setLineSpacing(add, mult);
        }
        return this;
    }

    public ManagedDialog setMessageTextSize(float sizeInSp){
        setMessageTextSize(TEXT_VIEW_MAIN, sizeInSp);
        return this;
    }

    /**
     * TextView.setTextSize(float) also takes scaled pixels, matching the title and button setters.
     */
    public ManagedDialog setMessageTextSize(String messageId, float sizeInSp){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            tv.setTextSize(sizeInSp);
        }
        return this;
    }

    public ManagedDialog setMessageGravity(int gravity){
        setMessageGravity(TEXT_VIEW_MAIN, gravity);
        return this;
    }

    public ManagedDialog setMessageGravity(String messageId, int gravity){
        TextView tv = mExtraMessagesMap.get(messageId);
        if(tv!=null){
            tv.setGravity(gravity);
        }
        return this;
    }

    /**
     * The button is fetched now, so this must run after show(); a null button means no listener is
     * attached. The View listener replaces the AlertDialog's own click handling, which would close
     * the dialog, so it closes only when dismissDialog is true.
     */
    public ManagedDialog setButtonOnClickListener(final int which, final int action, final Context context, final Offer offer, final boolean dismissDialog){
        final Button button = mDialog.getButton(which);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is read at click time, so a renamed button logs its current
                // label.
                L.d( "dialog id: " + mId + " : => button <" + button.getText() + "> has been clicked and action (" + LiftAction.getActionName(action) + ") is going to be performed");
                LiftAction.perform(action, offer, context);
                if(dismissDialog)
                    dismiss();
            }
        };
        if(button != null)
            button.setOnClickListener(listener);
        return this;
    }

    /**
     * Same rule as the other button setters: before the buttons exist this does nothing.
     */
    public ManagedDialog setButtonEnabled(int which,  boolean enabled){
        Button button = mDialog.getButton(which);
        if(button != null)
            button.setEnabled(enabled);
        return this;
    }

    public FrameLayout getCustomView() {
        return mFlCustomView;
    }

    /**
     * Only replaces the stored reference without adding the frame to the dialog; the next show()
     * overwrites it with the platform frame found by initMessage.
     */
    public void setCustomView(FrameLayout customView) {
        this.mFlCustomView = customView;
    }

    /**
     * Built while the class loads, so App.getAppContext() must already return a context when
     * ManagedDialog is first used; arguments follow the Theme constructor order.
     */
    public static final Theme THEME_VIOLET = new Theme(
            "Violet",
            App.getAppContext().getResources().getColor(R.color.violet), // title_bk
            App.getAppContext().getResources().getColor(R.color.white), //title_tc
            App.getAppContext().getResources().getColor(R.color.transparent),
            18,
            Gravity.CENTER_HORIZONTAL,
            App.getAppContext().getResources().getColor(R.color.white), // msg_bk
            App.getAppContext().getResources().getColor(R.color.black), // msg_tc
            16,
            Gravity.CENTER_HORIZONTAL,
            1f, 1.2f,
            16,
            App.getAppContext().getResources().getColor(R.color.white), // buttonPositiveBackgroundColor;
            App.getAppContext().getResources().getColor(R.color.black), // buttonPositiveTextColor
            App.getAppContext().getResources().getColor(R.color.white), // buttonNegativeBackgroundColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNegativeTextColor
            App.getAppContext().getResources().getColor(R.color.white), // buttonNeutralBackgroundColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNeutralTextColor
            Gravity.CENTER,
            1.f
    );

    public static final Theme THEME_ORANGE = new Theme(
            "Orange",
            App.getAppContext().getResources().getColor(R.color.orange_halloween), // title_bk
            App.getAppContext().getResources().getColor(R.color.white), //title_tc
            App.getAppContext().getResources().getColor(R.color.transparent),
            18,
            Gravity.CENTER_HORIZONTAL,
            App.getAppContext().getResources().getColor(R.color.white), // msg_bk
            App.getAppContext().getResources().getColor(R.color.black), // msg_tc
            16,
            Gravity.CENTER_HORIZONTAL,
            1f, 1.2f,
            16,
            App.getAppContext().getResources().getColor(R.color.bbutton_success_disabled), // buttonPositiveBackgroundColor;
            App.getAppContext().getResources().getColor(R.color.black), // buttonPositiveTextColor
            App.getAppContext().getResources().getColor(R.color.bbutton_danger_disabled), // buttonNegativeBackgroundColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNegativeTextColor
            App.getAppContext().getResources().getColor(R.color.bbutton_info_disabled), // buttonNeutralBackgroundColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNeutralTextColor
            Gravity.CENTER,
            1.f
    );

    public static final Theme THEME_ORANGE_BLACK = new Theme(
            "OrangeBlack",
            App.getAppContext().getResources().getColor(R.color.black), // title_bk
            App.getAppContext().getResources().getColor(R.color.orange_halloween), //title_tc
            App.getAppContext().getResources().getColor(R.color.orange_halloween),
            18,
            Gravity.CENTER_HORIZONTAL,
            App.getAppContext().getResources().getColor(R.color.black), // msg_bk
            App.getAppContext().getResources().getColor(R.color.orange_halloween), // msg_tc
            16,
            Gravity.CENTER_HORIZONTAL,
            1f, 1.2f,
            16,
            App.getAppContext().getResources().getColor(R.color.black), // buttonPositiveBackgroundColor;
            App.getAppContext().getResources().getColor(R.color.orange_halloween), // buttonPositiveTextColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNegativeBackgroundColor
            App.getAppContext().getResources().getColor(R.color.orange_halloween), // buttonNegativeTextColor
            App.getAppContext().getResources().getColor(R.color.black), // buttonNeutralBackgroundColor
            App.getAppContext().getResources().getColor(R.color.orange_halloween), // buttonNeutralTextColor
            Gravity.CENTER,
            1.f
    );

    /**
     * An alias to the same object, so changing a public field of THEME_DEFAULT also changes
     * THEME_ORANGE.
     */
    public static final Theme THEME_DEFAULT = THEME_ORANGE;

    /**
     * Mutable holder of styling values in which null means "leave that property unchanged" when
     * setTheme or applyThemeToTextView applies it.
     */
    public static class Theme {

        public Integer titleBackgroundColor     =   null;
        public Integer titleTextColor           =   null;
        public Integer titleDividerColor        =   null;

        /**
         * Integer sizes are widened to float when passed to the size setters, which take scaled
         * pixels.
         */
        public Integer titleTextSize            =   null;
        public Integer titleGravity             =   null;

        public Integer messageBackgroundColor   =   null;
        public Integer messageTextColor         =   null;
        public Integer messageTextSize          =   null;
        public Integer messageGravity           =   null;
        public Float messageLineSpacingAdd      =   null;
        public Float messageLineSpacingMult     =   null;

        public Integer buttonTextSize               = null;
        public Integer positiveButtonBackgroundColor= null;
        public Integer positiveButtonTextColor      = null;
        public Integer negativeButtonBackgroundColor= null;
        public Integer negativeButtonTextColor      = null;
        public Integer neutralButtonBackgroundColor = null;
        public Integer neutralButtonTextColor       = null;

        public Integer dialogGravity                = null;
        public Float dialogAlpha                    = null;

        /**
         * themeName is accepted as the first argument but not kept in any field.
         */
        public Theme(String themeName,
                     Integer titleBackgroundColor,
                     Integer titleTextColor,
                     Integer titleDividerColor,
                     Integer titleTextSize,
                     Integer titleGravity,
                     Integer messageBackgroundColor,
                     Integer messageTextColor,
                     Integer messageTextSize,
                     Integer messageGravity,
                     Float messageLineSpacingAdd,
                     Float messageLineSpacingMult,
                     Integer buttonTextSize,
                     Integer positiveButtonBackgroundColor,
                     Integer positiveButtonTextColor,
                     Integer negativeButtonBackgroundColor,
                     Integer negativeButtonTextColor,
                     Integer neutralButtonBackgroundColor,
                     Integer neutralButtonTextColor,
                     Integer dialogGravity,
                     Float dialogAlpha){

            this.titleBackgroundColor = titleBackgroundColor;
            this.titleTextColor = titleTextColor;
            this.titleDividerColor = titleDividerColor;
            this.titleTextSize = titleTextSize;
            this.titleGravity = titleGravity;

            this.messageBackgroundColor = messageBackgroundColor;
            this.messageTextColor = messageTextColor;
            this.messageTextSize = messageTextSize;
            this.messageGravity = messageGravity;
            this.messageLineSpacingAdd = messageLineSpacingAdd;
            this.messageLineSpacingMult = messageLineSpacingMult;

            this.buttonTextSize = buttonTextSize;
            this.positiveButtonBackgroundColor = positiveButtonBackgroundColor;
            this.positiveButtonTextColor = positiveButtonTextColor;
            this.negativeButtonBackgroundColor = negativeButtonBackgroundColor;
            this.negativeButtonTextColor = negativeButtonTextColor;
            this.neutralButtonBackgroundColor = neutralButtonBackgroundColor;
            this.neutralButtonTextColor = neutralButtonTextColor;

            this.dialogGravity = dialogGravity;
            this.dialogAlpha = dialogAlpha;
        }
    }


    @Override
    public String toString(){
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setPrettyPrinting()
                .create();

        return gson.toJson(this);
    }
}
