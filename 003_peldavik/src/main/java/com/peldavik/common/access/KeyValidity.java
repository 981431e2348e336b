package com.peldavik.common.access;

import com.peldavik.foundation.TimeSync;

/** Expiry of access keys. */
public class KeyValidity {

    private KeyValidity() {
    }

    /** A key is valid without an expiry time (0) or until that time (ms since the epoch). */
    public static boolean isValid(long validUntilTimestampMs) {
        return validUntilTimestampMs <= 0 || TimeSync.getMillis() < validUntilTimestampMs;
    }
}
