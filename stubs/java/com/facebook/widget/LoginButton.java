/*
 * Stand-in for the Facebook SDK 3.x LoginButton (Facebook sign-in is an online service not
 * reachable here): a Button usable in a layout, labelled "Facebook" unless the layout gives a
 * text. A click opens the active Session through the Session stand-in, which signs in the account
 * of the property "stub.facebook.account" and reports OPENED to the status callback set here; the
 * user-info callback then gets that account's GraphUser. The read permissions are only kept.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private List<String> mReadPermissions;
    private Session.StatusCallback mSessionStatusCallback;
    private UserInfoChangedCallback mUserInfoChangedCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TextUtils.isEmpty(getText())) {
            setText("Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
                Session session = Session.openActiveSession(activity, true, mSessionStatusCallback);
                if (mUserInfoChangedCallback != null) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            mUserInfoChangedCallback.onUserInfoFetched(user);
                        }
                    });
                }
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        mSessionStatusCallback = callback;
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        mUserInfoChangedCallback = callback;
    }
}
