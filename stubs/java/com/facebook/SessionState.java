/*
 * Stand-in for the Facebook SDK 3.x SessionState (Facebook sign-in is an online service not
 * reachable here): the states the Session stand-in goes through.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
