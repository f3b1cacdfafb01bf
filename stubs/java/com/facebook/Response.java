/*
 * Stand-in for the Facebook SDK 3.x Response (Facebook's Graph API is an online service not
 * reachable here): handed to request callbacks; the app reads nothing from it.
 */
package com.facebook;

public class Response {

    Response() {
    }
}
