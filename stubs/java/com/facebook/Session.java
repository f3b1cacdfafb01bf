/*
 * Stand-in for the Facebook SDK 3.x Session (Facebook sign-in is an online service not reachable
 * here). openActiveSession, which the LoginButton stand-in calls, opens a session at once for the
 * account given by the Java system property "stub.facebook.account" in the form
 * "id;name;email;gender" (gender "male" or "female"); when the property is unset the account is
 * DEFAULT_ACCOUNT. Opening reports SessionState.OPENED to the callback passed in and to the
 * callbacks of live UiLifecycleHelpers (each callback once).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public static final String ACCOUNT_PROPERTY = "stub.facebook.account";
    public static final String DEFAULT_ACCOUNT = "100000000000001;Jan Testowy;jan.testowy@example.com;male";

    /**
     * Status callback of a Session.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;
    /** callbacks of the UiLifecycleHelpers between onCreate and onDestroy */
    static final List<StatusCallback> sHelperCallbacks = new ArrayList<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    /** id, name, email, gender of the signed-in account; null until opened */
    String[] mAccount;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.mAccount = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT).split(";", -1);
        session.mState = SessionState.OPENED;
        Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
        if (callback != null) {
            callbacks.add(callback);
        }
        callbacks.addAll(sHelperCallbacks);
        for (StatusCallback statusCallback : callbacks) {
            statusCallback.call(session, SessionState.OPENED, null);
        }
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        mAccount = null;
        mState = SessionState.CLOSED;
    }
}
