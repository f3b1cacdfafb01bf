/*
 * Stand-in for the Facebook SDK 3.x LoginButton (Facebook sign-in is an online service not
 * reachable here): a Button usable in a layout, labelled "Facebook" unless the layout gives a
 * text. A click opens the active Session through the Session stand-in, which signs in the account
 * of the property "stub.facebook.account" and reports OPENED to the status callback set here. The
 * read permissions and the user-info callback (the app's does nothing) are ignored.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private Session.StatusCallback mSessionStatusCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
                Session.openActiveSession(activity, true, mSessionStatusCallback);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        mSessionStatusCallback = callback;
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
    }
}
