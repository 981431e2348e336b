package com.peldavik.common;

import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/** Defaults of the file system clients services hold. */
public class ClientDefaults {

    /** How long a client request may take before it fails. */
    private static final TimeConstant REQUEST_TIMEOUT =
            new TimeConstant("client.requestTimeout", 600, TimeUnit.SECONDS);

    private ClientDefaults() {
    }

    /** The request timeout in ms. */
    public static long get() {
        return REQUEST_TIMEOUT.getInMs();
    }
}
