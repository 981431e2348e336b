package com.peldavik.common;

import com.peldavik.constants.LongConstant;

/** Defaults of the file system clients services hold. */
public class ClientDefaults {

    /**
     * The cache size of a service's file system client in bytes; it also sizes the thread count
     * of the service's maintenance client (MaintenanceClient.computeThreadCount).
     */
    private static final LongConstant CACHE_SIZE =
            new LongConstant("client.cacheSize", 1024L * 1024 * 1024);

    private ClientDefaults() {
    }

    /** The cache size in bytes. */
    public static long get() {
        return CACHE_SIZE.get();
    }
}
