package com.peldavik.common.access;

import com.google.protobuf.ByteString;

/**
 * Provides the UUID and the tenant ID of an entity.
 */
public interface TenantIdentity {
    /**
     * Both identifiers are exposed as ByteString rather than String.
     */
    ByteString getUuidBytes();
    ByteString getTenantIdBytes();
}
