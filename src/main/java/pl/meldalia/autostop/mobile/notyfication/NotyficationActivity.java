/*
 * Acts as a pass-through screen: on creation it opens MapActivity and immediately finishes, so it
 * does not stay in the back stack.
 */
package pl.meldalia.autostop.mobile.notyfication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.meldalia.autostop.mobile.MapActivity;

public class NotyficationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		startActivity(new Intent(this, MapActivity.class));
		finish();
	}
}
