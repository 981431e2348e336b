package com.peldavik.s3.auth;

import java.util.Map;

/**
 * Request data used during authentication: headers, configuration text and the payload hash.
 */
public interface RequestInfo {

    Map getHeaders();

    String getConfiguration();

    String getPayloadHash();
}
