package com.peldavik.util;

import com.google.protobuf.ByteString;

public final class TenantIdUtil {

    private TenantIdUtil() {
    }

    /** A tenant id that is missing or empty names no tenant. */
    public static boolean isUnset(ByteString tenantId) {
        return tenantId == null || tenantId.isEmpty();
    }
}
