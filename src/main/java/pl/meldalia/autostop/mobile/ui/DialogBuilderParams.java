/*
 * Collects the title, message, button labels and listeners for one dialog tied to an offer, with
 * setters that return this so calls can be chained. Each button setter turns an int lift action
 * into a click listener that passes that action, the stored offer and the context to
 * LiftAction.perform. The dismiss setter first removes the dialog from the app's DialogManager by
 * this object's id, then performs its action. Every field stays null until its setter runs, and
 * the getters hand these values to whatever builds the dialog.
 */
package pl.meldalia.autostop.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.lift.LiftAction;
import pl.meldalia.autostop.mobile.users.Offer;

public class DialogBuilderParams {
	
	Offer mOffer = null;
	
	Context mContext = null;
	
	String mDialogId = null;
	
	String mTitle = null;
	
	String mStaticMessage = null;
	
	DialogInterface.OnDismissListener mOnDismissListener = null;
	
	DialogInterface.OnClickListener mOnPositiveButtonClickListener = null;
	
	DialogInterface.OnClickListener mOnNegativeButtonClickListener = null;
	
	DialogInterface.OnClickListener mOnNeutralButtonClickListener = null;
	
	String mPositiveButtonLabel = null;
	
	String mNegativeButtonLabel = null;
	
	String mNeutralButtonLabel = null;
	
	/**
	 * The offer and context given here are the ones every listener later passes to
	 * LiftAction.perform, because no setter replaces them.
	 */
	public DialogBuilderParams(String dialogId, Offer offer, Context context){
		this.mDialogId = dialogId;
		this.mOffer = offer;
		this.mContext = context;
	}
	
	/**
	 * Calling this again replaces both the label and the listener; the listener ignores which
	 * dialog and button fired it.
	 */
	public DialogBuilderParams setPositiveButtonAction(String label, final int liftAction){
		
		mPositiveButtonLabel = label;
		
		mOnPositiveButtonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LiftAction.perform(liftAction, mOffer, mContext);
			}
		};
		
		return this;
	}
	
	public DialogBuilderParams setNegativeButtonAction(String label, final int liftAction){
		
		mNegativeButtonLabel = label;
		
		mOnNegativeButtonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LiftAction.perform(liftAction, mOffer, mContext);
			}
		};
		
		return this;
	}
	
	public DialogBuilderParams setNeutralButtonAction(String label, final int liftAction){
		
		mNeutralButtonLabel = label;
		
		mOnNeutralButtonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LiftAction.perform(liftAction, mOffer, mContext);
			}
		};
		
		return this;
	}
	
	
	public DialogBuilderParams setDismissAction(final int liftAction){
		
		// If mDialogId is null, dismissDialog finds nothing, because DialogManager registers a
		// null id under "NO_ID", so only the lift action runs.
		mOnDismissListener = new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dlgInterface) {
				Log.d("mastest2" ,"DialogBuilderParams::setDismissAction dialogId=" + mDialogId + ", dialogToDismissId=" + mDialogId);
				// Removing the entry before the action runs means a new dialog shown from the
				// action with the same id is created fresh instead of returning this one.
				App.getDialogManager().dismissDialog(mDialogId);	
				LiftAction.perform(liftAction, mOffer, mContext);
			}
		};
		
		return this;
	}
	
	public DialogBuilderParams setStaticMessage(String staticMessage){
		mStaticMessage = staticMessage;
		return this;
	}
	
	public String getStaticMessage(){
		return mStaticMessage;
	}
	
	public DialogBuilderParams setTitle(String title){
		mTitle = title;
		return this;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	/**
	 * Returns null unless setDismissAction was called.
	 */
	public DialogInterface.OnDismissListener getOnDismissListener(){
		return mOnDismissListener;
	}
	
	public DialogInterface.OnClickListener getOnPositiveButtonClickListener(){
		return mOnPositiveButtonClickListener;
	}
	
	public DialogInterface.OnClickListener getOnNegativeButtonClickListener(){
		return mOnNegativeButtonClickListener;
	}
	
	public DialogInterface.OnClickListener getOnNeutralButtonClickListener(){
		return mOnNeutralButtonClickListener;
	}
	
	public String getDialogId(){
		return mDialogId;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public String getPositiveButtonLabel(){
		return mPositiveButtonLabel;
	}
	
	public String getNegativeButtonLabel(){
		return mNegativeButtonLabel;
	}
	
	public String getNeutralButtonLabel(){
		return mNeutralButtonLabel;
	}
	
	public Offer getOffer(){
		return mOffer;
	}
}
