/*
 * Stand-in for Google's sign-in service (Google+ sign-in through Google Play services; the Play
 * services app is a host program of the device, absent here). connect() signs in at once, on the
 * main looper, the account given by the Java system property "stub.google.account" in the form
 * "id;name;email;birthYear;gender;photoUrl;profileUrl" (gender 0 = male, 1 = female, 2 = other);
 * when the property is unset the account is DEFAULT_ACCOUNT. The getters answer for that account
 * while connected; disconnect() signs it out until the next connect().
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

    public static final String ACCOUNT_PROPERTY = "stub.google.account";
    public static final String DEFAULT_ACCOUNT = "100000000000000000001;Jan Testowy;jan.testowy@example.com;1985;0;"
            + "https://example.com/jan.testowy/photo.jpg;https://example.com/jan.testowy";

    private final GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
    /** id, name, email, birth year, gender, photo URL, profile URL; null while not signed in */
    private String[] mAccount;

    public PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks) {
        mConnectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAccount = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT).split(";", -1);
                mConnectionCallbacks.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public void disconnect() {
        mAccount = null;
    }

    public String getId() {
        return mAccount[0];
    }

    public String getDisplayName() {
        return mAccount[1];
    }

    public String getAccountName() {
        return mAccount[2];
    }

    public String getBirthday() {
        return mAccount[3];
    }

    public int getGender() {
        return Integer.parseInt(mAccount[4]);
    }

    public String getImageUrl() {
        return mAccount[5];
    }

    public String getUrl() {
        return mAccount[6];
    }
}
