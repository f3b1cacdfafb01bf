/*
 * Stand-in for Android-Bootstrap 1.x's BootstrapButton (the 1.x library is not served by any
 * registry here): a plain Button usable in a layout; its bb_* styling attributes are ignored.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {

    public BootstrapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
