/*
 * Stand-in for Android-Bootstrap 1.x's FontAwesomeText (the 1.x library is not served by any
 * registry here): a TextView made in code in the asset font "fontawesome-webfont.ttf" (the default font when
 * the asset is missing). An icon is shown as a plain Unicode glyph for the icons the app uses,
 * otherwise as its name.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontAwesomeText extends TextView {

    public FontAwesomeText(Context context) {
        super(context);
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
        } catch (RuntimeException e) {
            // no font asset: keep the default font
        }
    }

    public void setIcon(String faIcon) {
        if ("fa-flag-o".equals(faIcon)) {
            setText("\u2690");
        } else if ("fa-flag-checkered".equals(faIcon)) {
            setText("\u2691");
        } else if ("fa-arrow-right".equals(faIcon)) {
            setText("\u2192");
        } else {
            setText(faIcon);
        }
    }
}
