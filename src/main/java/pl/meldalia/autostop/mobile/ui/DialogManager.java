package pl.meldalia.autostop.mobile.ui;

import android.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Dialog Manager class keeps track of shown dialogs by their identifiers.
 * <p>
 * A number of dialogs can be defined and managed from outside. Thus suppressing repeating the creation of the same dialogs.
 * Showing a dialog whose id is already registered returns the existing dialog instead of creating a new one.
 */
public class DialogManager {
	
	
	private static final String LOG_TAG = DialogManager.class.getSimpleName();
	
	
	public static final String LIFT_CREATE_LIFT_REQUEST_PROGRESS_DLG = "progressDlg";
	
	/**
	 * Keyed by dialog id, so there is at most one dialog per id. This is why showDialog returns
	 * the registered dialog for an id it has already seen.
	 */
	HashMap<String, ManagedDialog> mDialogMap = new  HashMap<String, ManagedDialog>();
	
	private final Date mCreationDate;  
	
	public DialogManager(){
		mCreationDate = new Date(System.currentTimeMillis());
		
		Log.d("mastest", "DialogManager constructor fired at " + mCreationDate);
	}
	
	
	/**
	 * Registers new dialog in dialog management system
	 * 
	 * @param dialogId unique id of the dialog
	 * @param managedDialog ManagedDialog object encapsulating AlertDialog of interest.
	 * 
	 * */
	private void registerNewDialog(String dialogId, ManagedDialog managedDialog){
		// A null id is stored under "NO_ID". A later registration under a null id replaces that
		// entry.
		if(dialogId == null)
			dialogId = "NO_ID";
		
		Log.d("mastest2", "DialogManager::registerNewDialog dialogId=" + dialogId);
		managedDialog.setId(dialogId);
		mDialogMap.put(dialogId, managedDialog);
	}
	
	/**
	 * changes dialog id by which dialog is managed  
	 * 
	 * @param oldDialogId 	old identifier
	 * @param newDialogId 	new identifier
	 * */
	public void reregisterDialog(String oldDialogId, String newDialogId){
		
		//if no dialog in dialog map there is nothing to do
		if(!mDialogMap.containsKey(oldDialogId))
			return;
		
		Log.d("mastest2", "DialogManager::reregisterDialog oldId=" + oldDialogId + ", newId=" + newDialogId);
		// If newDialogId is already registered, its entry is overwritten by the moved dialog.
		ManagedDialog managedDialog = mDialogMap.remove(oldDialogId);
		mDialogMap.put(newDialogId, managedDialog);
	}
	
	/**
	 * Removes the dialog with given id from the manager and dismisses it
	 * 
	 * @param dialogId dialog identifier
	 */
	public void dismissDialog(String dialogId){
		// An unregistered id does nothing.
		ManagedDialog managedDialog = getDialogWithId(dialogId);

		if(managedDialog != null){
			int currentDialogCount = mDialogMap.size();
			Log.d("mastest2", "DialogManager::dismissDialog currentDialogCount=" + currentDialogCount + ", removing dialogId=[" + dialogId + "]");
			
			// The map entry is removed before dismiss() is called, using the id stored in the
			// dialog rather than the argument.
			ManagedDialog removedDialog = mDialogMap.remove(managedDialog.getId());
			if(removedDialog == null)
				Log.d("mastest2", "DialogManager::dismissDialog removed=null");
			else
				Log.d("mastest2", "DialogManager::dismissDialog removed dialogId=" + removedDialog.getId());
				
			
			Log.d("mastest2", "DialogManager::dismissDialog DialogCountAfterRemoval=" + mDialogMap.size());
			
			managedDialog.dismiss();
		}
			
	}
	
	
	/**
	 * Shows dialog build by the dialog builder.
	 * 
	 * The dialog thus built can not have a main message
	 * 
	 * @param dialogId dialog identifier
	 * @param dialogBuilder dialog builder
	 * @return 	ManagedDialog
	 */
	public ManagedDialog showDialog(String dialogId,
			AlertDialog.Builder dialogBuilder) {
		// Passing false means the builder's message is cleared to an empty string.
		return showDialog(dialogId, dialogBuilder, false);
	}
	
	/**
	 * Shows dialog build by the dialog builder.
	 * 
	 * @param dialogId						dialog identifier
	 * @param dialogBuilder					dialog builder
	 * @param dialogHasMessageTextView		flag indicating does this dialog has main text view
	 * @return 	ManagedDialog
	 */
	public ManagedDialog showDialog(String dialogId,
			AlertDialog.Builder dialogBuilder, boolean dialogHasMessageTextView) {
		Log.d("mastest2", "DialogManager::showDialog dialogId=" + dialogId);
		
		//clear the default message unless the dialog keeps its message text view
		if(!dialogHasMessageTextView)
			dialogBuilder.setMessage("");
		
		// The title is always cleared, whatever the builder had set.
		dialogBuilder.setTitle("");
		
		
		AlertDialog theDialog = dialogBuilder.create();
		
		return showDialog(dialogId, theDialog);
	}


	/**
	 * @param dialogId 	<code>String</code> unique dialog identifier
	 * @param theDialog <code>AlertDialog</code> dialog to be managed
	 * @return ManagedDialog
	 */
	public ManagedDialog showDialog(String dialogId,
			AlertDialog theDialog) {
		
		Log.d("mastest2", "ManagedDialog::showDialog, step(1) trying to create dialogId=" + dialogId);
		
		 
		
		// For an id that is already registered, theDialog is neither shown nor registered. The
		// earlier dialog is returned instead.
		ManagedDialog possibleDialog = getDialogWithId(dialogId); 
		
		if(possibleDialog == null){
			possibleDialog = new ManagedDialog(theDialog);
			
			Log.d("mastest2", "ManagedDialog::showDialog, step(2A) new dialog - registering dialogId=" + dialogId);
			// Registration comes before the dismissal rules below. The loop therefore also visits
			// the new dialog under its own id.
			this.registerNewDialog(dialogId, possibleDialog);
			dialogId = possibleDialog.getId();
			// Touching outside the dialog does not cancel it. It closes only through its buttons
			// or a dismiss call.
			possibleDialog.setCanceledOnTouchOutside(false);
			possibleDialog.show();
			possibleDialog.setTheme(ManagedDialog.THEME_DEFAULT);
			
			//if new dialog is set to dismiss another one
			String dismissDialogId = possibleDialog.getDialogIdToDismiss();
			if(dismissDialogId != null){
				Log.d("mastest2", "ManagedDialog::showDialog, step(3) dismiss dialogId=" + dismissDialogId + " that was set to be dismissed by this one");
				ManagedDialog dialogToDismiss = getDialogWithId(dismissDialogId);
				dialogToDismiss.dismiss();
			}
			
			
			//the current dialog was just created now we have to dismiss all the dialogs that ask be dismissed by this particular dialog
			for (ManagedDialog existingDialog : mDialogMap.values()) {
				
				//if this dialog is of type dimiss another dialog with same id
				
				
				if(dialogId.equals(existingDialog.getId())){
					if(existingDialog.isDismissableByDialogWithSameId()){
						Log.d("mastest2", "ManagedDialog::showDialog, step(4) dismiss existingDialog with same id dialogId=" + existingDialog);
						existingDialog.dismiss();
					}
				}
				else {
					//if this dialog is of the type that is to be dismissed by other dialogs regardless of other  id
					
					if(existingDialog.isDismissableByDialogWithOtherId()){
						Log.d("mastest2", "ManagedDialog::showDialog, step(5) dismiss existingDialog with different id dialogId=" + existingDialog);
						existingDialog.dismiss();
					}
				}
				
				//if this dialog is of type to be dismissed by specific dialog id
				if(dialogId.equals(existingDialog.getDialogIdToBeDismissedBy())){
					Log.d("mastest2", "ManagedDialog::showDialog, step(6) dismiss dialogId=" + existingDialog + "as dismiss dialogs defined at creation time to be dismissed by this dialogId");
					existingDialog.dismiss();
				}				
			}
			
			return possibleDialog;
		}
		else
			Log.d("mastest2", "ManagedDialog::showDialog, step(2B) returning old dialogId=" + dialogId);
		
		
		return possibleDialog = getDialogWithId(dialogId);	
		
	}
	
	
	/**
	 * Get dialog with id
	 * 
	 * @param 	dialogId	dialog identifier
	 * @return 	<code>ManagedDialog</code>  dialog
	 */
	public ManagedDialog getDialogWithId(String dialogId) {
		
		// Returns null for an id that is not registered.
		return mDialogMap.get(dialogId);
	}
	
	/**
	 * Obtain dialogs list whose id contains substring, if list is empty returns null.
	 * 
	 * @param subStringOfDialogId	<code>text to look in id</code>	substring of dialog identifier
	 * @return 	<code>List<ManagedDialog></code>	list of dialogs 
	 */
	public List<ManagedDialog> getListOfDialogsContainingSubString(String subStringOfDialogId){
		
		List<ManagedDialog> dialogList = new ArrayList<ManagedDialog>(); 
		 
		Iterator<Map.Entry<String, ManagedDialog>> it = mDialogMap.entrySet().iterator();
        
		while (it.hasNext()) {
	        
			Map.Entry<String, ManagedDialog> pairs = it.next();
			// Equivalent to pairs.getValue(). The lookup goes through the map again by key.
			ManagedDialog dialog = mDialogMap.get(pairs.getKey());
			
			if(dialog.getId().contains(subStringOfDialogId))
				dialogList.add(dialog);
		 
		}	
		
		// Callers get null rather than an empty list when nothing matches. Matching is
		// case-sensitive String.contains, so an empty substring matches every id.
		if(dialogList.size()<=0)
			dialogList = null;
		
		return dialogList;
	}
	
	
	/**
	 * Dismisses all dialogs whose id contain substring, if list is empty returns null.
	 * 
	 * @param subStringOfDialogId	<code>String</code> the substring we look for in id
	 * @return<code>List<String></code>	list of dimissed dialogs identifiers 
	 */
	public List<String> dismissAllDialogsContainingSubString(String subStringOfDialogId){
		
		List<ManagedDialog> dialogList = getListOfDialogsContainingSubString(subStringOfDialogId);
		 
		// Ids are collected before each dismiss(), so a dialog's id is recorded even if dismissing
		// it changes the map.
		List<String> dismissedDialogIdsList = new ArrayList<String>(); 
		
		if(dialogList != null)
			for(ManagedDialog dialog : dialogList){
				dismissedDialogIdsList.add(dialog.getId());
				dialog.dismiss();	 
		}	
		
		if(dismissedDialogIdsList.size()<=0)
			dismissedDialogIdsList = null;
		
		return dismissedDialogIdsList;
	}
	
	
	/**
	 * Dismisses all managed dialogs.
	 * 
	 * @return null, the dismissed dialogs are not collected
	 */
	public List<ManagedDialog> dismissAllDialogs(){
		 
		// Nothing is added to this list, so the method returns null.
		List<ManagedDialog> dialogList = new ArrayList<ManagedDialog>(); 
		
		Iterator<Map.Entry<String, ManagedDialog>> it = mDialogMap.entrySet().iterator();
        
		while (it.hasNext()) {
	        
			Map.Entry<String, ManagedDialog> pairs = it.next();
			ManagedDialog dialog = mDialogMap.get(pairs.getKey());
			// This loop removes no entries itself. It only calls dismiss() on each registered
			// dialog.
			dialog.dismiss();
		}
		
		
		if(dialogList.size()<=0)
			dialogList = null;
		return dialogList;
	}
	
	
	public void logDialogManagerInfo(){
		
		String logMsg = "";
		
		String t1 = "DialogManager constructed at " + mCreationDate;
		
		Log.d("mastest2", t1);
		
		logMsg += t1 + "\n";
		
		String t2 = "DialogManager >> state at " + new Date(System.currentTimeMillis()) + ">>";
		
		Log.d("mastest2", t2);
		
		logMsg += t2 + "\n";
		
    	// The id column is left-aligned to 10 characters and the others are right-aligned to 15.
    	// Longer values widen their cell rather than being cut. For example, "[ab]" prints as
    	// "[ab]" followed by 6 spaces.
    	String header1 = String.format("|%-10s|%15s|%15s|%15s|%15s|", "ID", "dismisses id", "dismissed by id", "dismissable by", "dismissable by");
    	
    	
    	Log.d("mastest2", "DialogManager \t" + header1);
    	
    	
    	String header2 = String.format("|%-10s|%15s|%15s|%15s|%15s|", "", "", "", "OtherId", "SameId");
    	
    	Log.d("mastest2", "DialogManager \t" + header2);
    	
    	
		Iterator<Map.Entry<String, ManagedDialog>> it = mDialogMap.entrySet().iterator();
        
		while (it.hasNext()) {
	        
			Map.Entry<String, ManagedDialog> pairs = it.next();
			ManagedDialog dialog = mDialogMap.get(pairs.getKey());
			
			String dialogIdToDismiss = dialog.getDialogIdToDismiss();
			
			String dialogIdToBeDismissedBy = dialog.getDialogIdToBeDismissedBy();
			
			// The key is wrapped in brackets so that an empty id still shows as "[]". Null ids to
			// dismiss or to be dismissed by print as "null".
			String log = String.format("|%-10s|%15s|%15s|%15s|%15s|","[" + pairs.getKey() + "]", dialogIdToDismiss,
					dialogIdToBeDismissedBy, dialog.isDismissableByDialogWithOtherId(),
					dialog.isDismissableByDialogWithSameId());
			
			Log.d("mastest2", "DialogManager \t" + log);
	         
	    }
		
		Log.d("mastest2", "DialogManager <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
	}
	
	
	@Override
	public String toString(){
		
		String dialogsInfo = "==== DialogManager ====\n\n";
		Iterator<Map.Entry<String, ManagedDialog>> it = mDialogMap.entrySet().iterator();
		
		// With no registered dialogs, the result is the header followed by "NONE".
		if(!it.hasNext())
			dialogsInfo += "NONE";
        
		while (it.hasNext()) {
	        
			Map.Entry<String, ManagedDialog> pairs = it.next();
			ManagedDialog dialog = mDialogMap.get(pairs.getKey());
			
			dialogsInfo += dialog.toString() + "\n";
	    }
		
		return dialogsInfo;
	}


}
