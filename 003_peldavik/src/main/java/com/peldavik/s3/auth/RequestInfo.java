package com.peldavik.s3.auth;

import java.util.Map;

/**
 * Request data used during authentication: the users by access key, configuration text and statistics.
 */
public interface RequestInfo {

    Map getUsers();

    String getConfiguration();

    String getStatistics();
}
