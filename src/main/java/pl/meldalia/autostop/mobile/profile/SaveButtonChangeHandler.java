/*
 * Keeps a profile Save button enabled only while there is something to save, and shows the outcome
 * dialogs. It listens to text fields and radio groups. After each edit or selection it asks the
 * OnFetchDataRequestListener for a User built from the current form and compares it with the app's
 * current user. A pending person or vehicle bitmap in UserProfileActivity also enables the button.
 * The three dialog methods take their Context from the button and show nothing unless it is an
 * Activity that is not finishing.
 */
package pl.meldalia.autostop.mobile.profile;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.RadioGroup;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.User;

public class SaveButtonChangeHandler implements TextWatcher, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Supplies the current form state as a User on demand; a null result counts as no field
	 * change.
	 */
	public interface OnFetchDataRequestListener
	{
		public User onFetchDataRequest();
	}

	private static final String PROFILE_DIALOG_ID_SUCCESS = "idDlgProfileUpdateSuccess";
	private static final String PROFILE_DIALOG_ID_ERROR = "idDlgProfileUpdateError";
	private static final String PROFILE_DIALOG_ID_NOTHING = "idDlgProfileNothingToSave";
	public static final float FULL_VISIBLE_ALPHA = 1.0f;
	public static final float SEMI_TRANSPARENT_ALPHA = 0.5f;
	private final Button mButton;
	
	private OnFetchDataRequestListener mListener;
	
	/**
	 * The button may be null; button updates and dialogs then do nothing. The button starts
	 * disabled until an edit shows a difference.
	 */
	public SaveButtonChangeHandler(OnFetchDataRequestListener listener, Button observedButton) 
	{
		mButton = observedButton;
		mListener = listener;
		initButtonState();
	}

	private void initButtonState()
	{
		setButtonDisabled();
	}

	public void setButtonDisabled()
	{
		if(mButton != null)
		{
			// Half alpha makes the disabled state visible, since a disabled button alone may look
			// unchanged.
			mButton.setAlpha(SEMI_TRANSPARENT_ALPHA);
			mButton.setEnabled(false);
		}
	}
	
	public void setButtonEnabled()
	{
		if(mButton != null)
		{
			mButton.setAlpha(FULL_VISIBLE_ALPHA);
			mButton.setEnabled(true);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		//not used, we need only after change
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		//not used, we need only after change
	}

	/**
	 * Reacting after the change means the listener reads the already-updated text.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		checkForChanges();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		checkForChanges();
	}

	private void checkForChanges()
	{
		// Without a listener nothing is re-evaluated and the button keeps its current state.
		if(mListener != null)
		{
			User diffUser = mListener.onFetchDataRequest();
        	// Pending bitmaps are checked first, so a new photo enables Save even when the
        	// listener returns null or no field differs.
        	if(UserProfileActivity.getVehicleBitmap() != null || UserProfileActivity.getPersonBitmap() != null)
        		setButtonEnabled();
        	else if(diffUser != null && !diffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser()).isEmpty())
        	{
        		setButtonEnabled();
        	}
        	else
        	{
        		setButtonDisabled();
        	}
		}
	}

	/**
	 * Shows dialog with success message 
	 * It checks if mButton != null
	 */
	public void showSuccessSaveDialog()
	{
		if(mButton != null)
		{
			Context tmpContext = mButton.getContext();
			if(tmpContext instanceof Activity)
			{
				Activity activity = (Activity) tmpContext;
				// A finishing activity gets no dialog, so none is attached to a window that is
				// closing.
				if(!activity.isFinishing())
				{
					DialogBuilder.showAlertDialog(1, 
							PROFILE_DIALOG_ID_SUCCESS,
							tmpContext.getString(R.string.profile_save_update_success_title), 
							tmpContext.getString(R.string.profile_save_update_success_msg), 
							tmpContext);
				}
			}
		}
	}
	/**
	 * Shows dialog with error message
	 * It checks if mButton != null
	 */
	public void showErrorSaveDialog()
	{
		if(mButton != null)
		{
			Context tmpContext = mButton.getContext();
			
			if(tmpContext instanceof Activity)
			{
				Activity activity = (Activity) tmpContext;
				if(!activity.isFinishing())
				{
					DialogBuilder.showAlertDialog(1, 
							PROFILE_DIALOG_ID_ERROR,
							tmpContext.getString(R.string.profile_save_update_error_title), 
							tmpContext.getString(R.string.profile_save_update_error_msg),
							tmpContext);
				}
			}
		}
	}
	/**
	 * Shows dialog that user data has not changed since last update
	 */
	public void showNothingChangedInUserDataDialog()
	{
		// The same guards as the other two dialog methods, written as early returns.
		if(mButton == null)
			return;
		Context tmpContext = mButton.getContext();
		if(!(tmpContext instanceof Activity) || ((Activity) tmpContext).isFinishing())
			return;
		
		DialogBuilder.showAlertDialog(1, 
				PROFILE_DIALOG_ID_NOTHING,
				tmpContext.getString(R.string.profile_save_nothing_to_update_title), 
				tmpContext.getString(R.string.profile_save_nothing_to_update_msg), 
				tmpContext);
	}
}
