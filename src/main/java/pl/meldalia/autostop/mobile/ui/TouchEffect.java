/*
 * Dims a touched view to half opacity while it is pressed and restores full opacity on release or
 * cancel. It returns false, so the touch is not consumed and normal click handling still runs.
 */
package pl.meldalia.autostop.mobile.ui;

import android.view.MotionEvent;
import android.view.View;

public class TouchEffect implements View.OnTouchListener {
	  
    private static final float PRESSED_BACKGROUND_ALPHA = 0.5f;
    private static final float NORMAL_BACKGROUND_ALPHA = 1.0f;
 
    @Override
    public boolean onTouch(View v, MotionEvent event) {
 
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	v.setAlpha(PRESSED_BACKGROUND_ALPHA);
        	
        	break;
        case MotionEvent.ACTION_CANCEL: 
        case MotionEvent.ACTION_UP:
        	v.setAlpha(NORMAL_BACKGROUND_ALPHA);
        	
        	break;
        }
        return false;
    }
    
}
