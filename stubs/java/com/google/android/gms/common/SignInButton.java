/*
 * Stand-in for Google Play services' SignInButton (the Play services app is a host program of the
 * device, absent here): a plain Button usable in a layout, labelled "Sign in with Google" unless
 * the layout gives a text. The app only sets a click listener on it.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Sign in with Google");
        }
    }
}
