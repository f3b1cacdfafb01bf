/*
 * Stand-in for Android-Bootstrap 1.x's AutoResizeTextView (the 1.x library is not served by any
 * registry here): a plain TextView usable in a layout; the text keeps its size.
 */
package com.beardedhen.androidbootstrap.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
