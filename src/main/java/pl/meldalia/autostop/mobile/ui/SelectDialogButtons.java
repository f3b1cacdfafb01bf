/*
 * Holds the label and click listener for a dialog's positive and negative buttons as a plain
 * mutable holder. All four values start null until their setters are called.
 */
package pl.meldalia.autostop.mobile.ui;

import android.content.DialogInterface.OnClickListener;

public class SelectDialogButtons {
	private String mPositiveButtonText;
	private String mNegativeButtonText;

	/**
	 * These are dialog-level listeners, which receive the dialog and the pressed button rather
	 * than a view.
	 */
	private OnClickListener mPositiveButtonClickListener;
	private OnClickListener mNegativeButtonClickListener;

	public String getmPositiveButtonText() {
		return mPositiveButtonText;
	}

	public void setmPositiveButtonText(String mPositiveButtonText) {
		this.mPositiveButtonText = mPositiveButtonText;
	}

	public String getmNegativeButtonText() {
		return mNegativeButtonText;
	}

	public void setmNegativeButtonText(String mNegativeButtonText) {
		this.mNegativeButtonText = mNegativeButtonText;
	}

	public OnClickListener getmPositiveButtonClickListener() {
		return mPositiveButtonClickListener;
	}

	public void setmPositiveButtonClickListener(
			OnClickListener mPositiveButtonClickListener) {
		this.mPositiveButtonClickListener = mPositiveButtonClickListener;
	}

	public OnClickListener getmNegativeButtonClickListener() {
		return mNegativeButtonClickListener;
	}

	public void setmNegativeButtonClickListener(
			OnClickListener mNegativeButtonClickListener) {
		this.mNegativeButtonClickListener = mNegativeButtonClickListener;
	}
}
