/*
 * Stand-in for the Facebook SDK 3.x GraphUser (Facebook's Graph API is an online service not
 * reachable here): the user the Request stand-in answers with; asMap() holds "email" and
 * "gender".
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getName();

    Map<String, Object> asMap();
}
