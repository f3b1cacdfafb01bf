package pl.meldalia.autostop.mobile.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Settings;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Way of showing dialogs:<br/>
 * <ul>
 * <li> Only DialogManager (so far) can be a receiver of newly built AlertDialog.Builder</li>
 * <li> Dialogs are shown by method param dialogStyle, which can take values:
 * 	<ul>
 * 		<li> STYLE_INFO
 * 		<li> STYLE_ERROR
 * 		<li> STYLE_PROGRESS
 * 	</ul>
 * <li> Ability to show Info, Progress and Error dialogs
 * 	<ul>
 * 		<li> Info Dialog has dialogId and Positive button text
 * 		<li> Error Dialog has dialogId and Positive button text
 * 		<li> Progress Dialog has dialogId but no buttons
 * 	</ul>
 * <li> Ability to show Selection dialog
 * 	<ul>
 * 		<li> <code>SelectDialogButtons</code> - object containing accessory
 * 		OnClickListeners of possible actions on buttons
 * 	</ul>
 * </ul>
 * 
 *
 */
public class DialogBuilder {
	
	private static final String LOG_TAG = DialogBuilder.class.getSimpleName();
	/**
	 * Style codes for showAlertDialog. Any value outside 1..3 produces no dialog.
	 */
	public static final int STYLE_INFO = 1;
	public static final int STYLE_ERROR = 2;
	public static final int STYLE_PROGRESS = 3;

	/**
	 * Dialogs need an activity context. With a null context or the application context, the
	 * message is shown as a Toast and false is returned, so callers skip building a dialog.
	 */
	private static boolean isValidContext(Context context, String dialogMsg) {
		
		boolean result = false;
		
		if (context == null) {
			// display a toast instead
			Log.e(LOG_TAG, "isValidContext, context == null; Showing Toast instead.");
			// The extra warning toast appears only when the Facebook SDK debug flag is on.
			if (Settings.isDebugEnabled()) {
				Toast.makeText(App.getAppContext(), "ERROR: no context to show dialog!!!", Toast.LENGTH_LONG).show();
			}
			Toast.makeText(App.getAppContext(), dialogMsg, Toast.LENGTH_LONG).show();
		} else if (context.equals(App.getAppContext())) {
			// display a toast instead
			Log.e(LOG_TAG, "isValidContext, context == AppContext; Showing Toast instead.");
			if (Settings.isDebugEnabled()) {
				Toast.makeText(App.getAppContext(), "ERROR: trying to show dialog on AppContext!!!", Toast.LENGTH_LONG).show();
			}
			Toast.makeText(App.getAppContext(), dialogMsg, Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}

		return result;
		
	}
	
	/**
	 * Shows delayed alert dialog with useful for warnings, notifications, etc without OnClickListeners
	 * on the current activity context
	 * @param dialogStyle valid values are "STYLE_*" - see class description
	 * @param dialogId - id of this dialog
	 * @param title - title of dialog
	 * @param message - message of dialog
	 * @param delayInMs - delay time in ms
	 * @param doBringToFront param <code>true</code> or <code>false</code> to choose: should application be turned to foreground
	 */
	public static void showDelayedAlertDialog(final int dialogStyle, final String dialogId, final String title, final String message,
			int delayInMs, boolean doBringToFront) {

		if (doBringToFront) {
			App.bringAppToFront();
		}
		
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				L.d("showing delayed alert dialog (" + dialogId + ")");
				// The context is read when the delay expires, so the dialog goes to whichever
				// activity is current then. With no current activity, the message falls back to a
				// Toast.
				showAlertDialog(dialogStyle, dialogId, title, message, App.getCurrentActivityContext());
			}
		},	delayInMs);
		
	}

	/**
	 * Shows an alert dialog if the context is valid
	 * @param dialogStyle valid values are "STYLE_*" - see class description
	 * @param context - context on which show the dialog
	 * @param dialogId - id of this dialog
	 * @param title - title of dialog
	 * @param message - message of dialog
	 */
	public static ManagedDialog showAlertDialog(int dialogStyle, String dialogId, String title, String message, Context context) {

		ManagedDialog dialog = null;

		if(isValidContext(context, message)) {
	
			// Unknown styles are logged and return null, just like an invalid context.
			switch (dialogStyle) {
			
			case STYLE_INFO:
				dialog = showInfoDialog(dialogId, title, message, context);
				break;
			case STYLE_ERROR:
				dialog = showErrorDialog(dialogId, title, message, context);
				break;
			case STYLE_PROGRESS:
				dialog = showProgressDialog(dialogId, title, message, context);
				break;
			default:
				Log.e("mastest", LOG_TAG + "::showDialog no dialog style [" + dialogStyle + "] defined!");
				break;
				
			}
			
		}
		
		return dialog;

	}
	
	/**
	 * Shows a generic application error dialog containing the given message
	 * @param context 
	 */
	public static ManagedDialog showAppErrorDialog(Context context, String dialogMsg) {

		ManagedDialog dialog = null;

		if (isValidContext(context, dialogMsg)) {

			// The theme is set on the context before any builder is created from it. Every show
			// method repeats this step.
			context.setTheme(R.style.AppTheme);

			// A fixed id, so all application error dialogs share one DialogManager entry.
			String dialogId = "app_error";
			String dialogTitle = "Błąd aplikacji";
			dialogMsg = "Przepraszamy, wystąpił błąd w aplikacji:" + "\n\n"
					+ dialogMsg + "\n\n"
					+ "Prosimy spróbować ponowić operację a" +
					" w razie powtarzanie się problemu, zgłosić go administratorowi";
			// showAlertDialog validates the context again and receives the wrapped message, not
			// the original one.
			dialog = showAlertDialog(STYLE_ERROR, dialogId, dialogTitle, dialogMsg, context);

		}

		return dialog;

	}

	private static ManagedDialog showErrorDialog(String dialogId, String title, String dialogMsg, Context context) {

		ManagedDialog dialog = null;

		if (isValidContext(context, dialogMsg)) {

			context.setTheme(R.style.AppTheme);
			
			// configure AlertDialog.Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(dialogMsg);
			// A null listener means OK only closes the dialog. The button text is the literal
			// "OK", while info dialogs use the platform ok string.
			builder.setPositiveButton("OK", null);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			
			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, builder);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			// Title and message are applied to both the builder and the returned dialog; change
			// them together.
			dialog.setMessage(dialogMsg);

		}
		
		return dialog;

	}

	/**
	 * Shows a non-cancellable error dialog telling the user to close the open offer first.
	 */
	public static void showAppExitNotAllowedDialog() {
		
		String dialogTitle = "Otwarte zamówienie";
		String dialogMsg = "Masz otwarte zamówienie!!\n" +
				"Jeśli chcesz zamknąć aplikację lub wylogować się, zamknij najpierw zamówienie.";
		
		DialogBuilder.showAlertDialog(
				STYLE_ERROR, "openOfferId", dialogTitle, dialogMsg, App.getCurrentActivityContext());
		
		// Made non-cancellable after being shown, so back and touches outside are ignored and only
		// OK closes it. The lookup relies on the "openOfferId" passed above.
		ManagedDialog dialog = App.getDialogManager().getDialogWithId("openOfferId");
		if (dialog != null) {
			dialog.setCancelable(false).setCanceledOnTouchOutside(false);
		}
		
	}
	
	/**
	 * Needs additional parametr SelectDialogButtons to hold accessory {@link DialogInterface.OnClickListener}s 
	 */
	public static ManagedDialog showSelectionDialog(String dialogId, String title, String message, Context context, SelectDialogButtons selectDialogButtons) {

		ManagedDialog dialog = null;

		if (isValidContext(context, message)) {

			context.setTheme(R.style.AppTheme);

			// configure AlertDialog.Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(selectDialogButtons.getmPositiveButtonText(),
					selectDialogButtons.getmPositiveButtonClickListener());
			builder.setNegativeButton(selectDialogButtons.getmNegativeButtonText(),
					selectDialogButtons.getmNegativeButtonClickListener());

			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, builder);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			dialog.setMessage(message);
			// The returned dialog has its title, message and THEME_DEFAULT re-applied, matching
			// the builder values.
			dialog.setTheme(ManagedDialog.THEME_DEFAULT);

		}

		return dialog;

	}
	
	private static ManagedDialog showInfoDialog(String dialogId, String title, String dialogMsg, Context context) {

		ManagedDialog dialog = null;

		if (isValidContext(context, dialogMsg)) {

			context.setTheme(R.style.AppTheme);

			String negativeBtnText = context.getString(android.R.string.ok);

			// configure AlertDialog.Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(dialogMsg);
			builder.setPositiveButton(negativeBtnText, null);

			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, builder);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			dialog.setMessage(dialogMsg);
			dialog.setTheme(ManagedDialog.THEME_DEFAULT);

		}
		
		return dialog;

	}
	
	/**
	 * Shows dialog box with 'OK' button
	 * 
	 * @param dialogId
	 * @param title
	 * @param dialogMsg
	 * @param context
	 * @param onOkClickListener  'OK' button on Click listener (or null if none)
	 */
	public static ManagedDialog showInfoDialog(String dialogId, String title, String dialogMsg, Context context, final DialogInterface.OnClickListener onOkClickListener) {

		ManagedDialog dialog = null;

		if (isValidContext(context, dialogMsg)) {

			context.setTheme(R.style.AppTheme);

			// configure AlertDialog.Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			// The message is parsed as HTML, so '<' and '&' in plain text are treated as markup.
			// The same parsing is repeated on the dialog below.
			builder.setMessage(Html.fromHtml(dialogMsg));
			builder.setPositiveButton(context.getString(android.R.string.ok), onOkClickListener);
			// Cancelling with back or an outside touch runs the OK listener with BUTTON_POSITIVE,
			// so cancel and OK lead to the same action.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (onOkClickListener != null) {
						onOkClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}

			});


			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, builder);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			dialog.setMessage(Html.fromHtml(dialogMsg));
			dialog.setTheme(ManagedDialog.THEME_DEFAULT);

		}
		
		return dialog;

	}
	
	private static ManagedDialog showProgressDialog(String dialogId, String title, String dialogMsg, Context context) {

		ManagedDialog dialog = null;
		
		if (isValidContext(context, dialogMsg)) {

			context.setTheme(R.style.AppTheme);

			// configure ProgressDialog
			ProgressDialog prgDialog = new ProgressDialog(context);
			prgDialog.setMessage(dialogMsg);
			prgDialog.setTitle(title);
			// Indeterminate, so no progress value is shown, only the spinner.
			prgDialog.setIndeterminate(true);

			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, prgDialog);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			dialog.setMessage(dialogMsg);
			dialog.setTheme(ManagedDialog.THEME_DEFAULT);
			
		}
		
		return dialog;
		
	}
	
	/**
	 * Shows progress dialog box with DialogInterface.OnCancelListener 
	 * to allow closing it with an arbitrary Offer Action
	 * @param dialogId
	 * @param title
	 * @param dialogMsg
	 * @param offer
	 * @param onCancelAction Lift action to invoke when this progress dialog is cancelled
	 * @param onDismissAction Lift Action to invoke after dialog is closed
	 * @param context
	 * @return the shown dialog, or null if the context is not valid
	 */
	public static ManagedDialog showLiftActionProgressDialog(String dialogId, String title, String dialogMsg,
			Offer offer, int onCancelAction, int onDismissAction, Context context) {

		ManagedDialog dialog = null;
		
		if (isValidContext(context, dialogMsg)) {

			context.setTheme(R.style.AppTheme);

			// configure ProgressDialog
			ProgressDialog prgDialog = new ProgressDialog(context);
			prgDialog.setMessage(dialogMsg);
			prgDialog.setTitle(title);
			prgDialog.setIndeterminate(true);

			// the Dialog Manager is the receiver of the newly built Dialog
			dialog = App.getDialogManager().showDialog(dialogId, prgDialog);
			// clearing old values is necessary when the value or theme has not been set yet
			dialog.setTitle(title);
			dialog.setMessage(dialogMsg);
			dialog.setTheme(ManagedDialog.THEME_DEFAULT);
			// Both listeners dismiss the dialog by its id first, then run their own lift action
			// with the same offer and context.
			dialog.setOnCancelListener(getOnCancelListener(context, offer, dialogId, onCancelAction));
			dialog.setOnDismissListener(getOnDismissListener(context, offer, dialogId, onDismissAction));
			
		}
		
		return dialog;
		
	}

	/**
	 * Activating application functionalities related with Offer status change, showing Dialog 
	 * (only if it wasn't shown before).
	 * <br/>
	 * Returns the already existing dialog with that id, or null when a new one was shown.
	 */
	public static ManagedDialog showLiftActionAlertDialog(DialogBuilderParams params) {

		ManagedDialog dialog = null;

		if (isValidContext(params.getContext(), params.getStaticMessage())) {

			params.getContext().setTheme(R.style.AppTheme);

			// An existing dialog with this id is returned untouched. No new buttons, listeners or
			// text are applied to it.
			dialog = App.getDialogManager().getDialogWithId(params.getDialogId());

			if (dialog == null) {

				// Non-empty placeholders give the builder a title and message, which are replaced
				// on the shown dialog below.
				AlertDialog.Builder builder = new AlertDialog.Builder(params.getContext());
				// placeholder message and title
				builder.setTitle(" ");
				builder.setMessage(" ");
				builder.setPositiveButton(params.getPositiveButtonLabel(),
						params.getOnPositiveButtonClickListener());
				builder.setNegativeButton(params.getNegativeButtonLabel(),
						params.getOnNegativeButtonClickListener());
				builder.setNeutralButton(params.getNeutralButtonLabel(),
						params.getOnNeutralButtonClickListener());

				// the Dialog Manager is the receiver of the newly built Dialog
				ManagedDialog newDialog = App.getDialogManager().showDialog(params.getDialogId(), builder);
				// The dismiss listener and the real title and message are applied only after the
				// dialog has been shown.
				newDialog.setOnDismissListener(params.getOnDismissListener());
				newDialog.setTitle(params.getTitle());
				newDialog.setMessage(params.getStaticMessage());
				
			}

		}
		

		// Returns null both when a new dialog was shown and when the context was invalid, so
		// callers cannot tell these apart.
		return dialog;

	}

	/**
	 * The button pressed is ignored; any click performs the same lift action.
	 */
	public static DialogInterface.OnClickListener getOnClickListener(final Context context, final Offer offer, final int action) {

		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dlgInterface, int which) {

				LiftAction.perform(action, offer, context);

			}

		};

	}
	public static DialogInterface.OnDismissListener getOnDismissListener(
			final Context context, final Offer offer, final String thisDialogId, final int action) {

		return new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dlgInterface) {

				// dismiss current dialog
				App.getDialogManager().dismissDialog(thisDialogId);
				// perform action upon current dialog with the given offer
				LiftAction.perform(action, offer, context);

			}

		};

	}

	public static DialogInterface.OnCancelListener getOnCancelListener(
			final Context context, final Offer offer, final String thisDialogId, final int action) {

		return new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// dismiss current dialog
				App.getDialogManager().dismissDialog(thisDialogId);
				// perform action upon current dialog with the given offer
				LiftAction.perform(action, offer, context);

			}

		};

	}
	
}
