/*
 * Stand-in for the Facebook SDK 3.x Settings (Facebook sign-in is an online service not reachable
 * here): the SDK's debug switch, off as in a released SDK.
 */
package com.facebook;

public final class Settings {

    public static boolean isDebugEnabled() {
        return false;
    }
}
