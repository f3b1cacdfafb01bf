/*
 * Test screen that, as soon as it is created, shows an info dialog built through App's dialog
 * manager and ManagedDialog.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.meldalia.autostop.mobile.ui.ManagedDialog;

public class Test2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test2);
		Test2Activity.showInfoDialog("id", "title", "message", this);
	}

	/**
	 * The layout and its TextView are built first, and the dialog is shown through the manager.
	 * Only then is the TextView registered under "text" and the title, theme and message applied,
	 * because managedDialog exists only after showDialog returns. The OK button has a null
	 * listener, so it just closes the dialog.
	 */
	private final static ManagedDialog showInfoDialog(String dialogId, String title, String message, Context context){
		ManagedDialog managedDialog;
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(context);

		LinearLayout linlayout = new LinearLayout(context);
		linlayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linlayout.setOrientation(LinearLayout.VERTICAL);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linlayout.setLayoutParams(lp);
		
		builder.setView(linlayout);
		TextView tvMessage = new TextView(context);
			
		linlayout.addView(tvMessage);

		builder.setPositiveButton("OK",null);
		managedDialog = App.getDialogManager().showDialog(dialogId , builder, true);

		managedDialog.setTitle(title);

		managedDialog.addTextView("text", tvMessage);
		managedDialog.applyThemeToTextView("text", ManagedDialog.THEME_DEFAULT);
		managedDialog.setMessage("text",message);
		
		
		TextView textview = managedDialog.getTextView("text");
		// setHeight takes pixels, so the message box is 200 px tall, with the text centred in it.
		textview.setHeight(200);
		textview.setGravity(Gravity.CENTER);
		
		return managedDialog;
	}
	
	
}
