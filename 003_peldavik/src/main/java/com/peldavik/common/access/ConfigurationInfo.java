/*
 * Holds one access key and its user as public final fields; isValid passes the expiry to
 * KeyValidity, so a value of zero or below means the key never expires.
 */
package com.peldavik.common.access;

import com.peldavik.proto.USERDATAMODEL$UserRole;

import java.util.List;

/** An access key of a user: its secret and what a login with it gets. */
public class ConfigurationInfo {

    public final String userId;
    /**
     * The raw secret, stored as the array passed in, not a copy.
     */
    public final byte[] secret;
    public final List<String> tenantIds;
    public final List<String> groups;
    public final USERDATAMODEL$UserRole role;
    public final long validUntilTimestampMs;

    public ConfigurationInfo(String userId, byte[] secret, List<String> tenantIds, List<String> groups,
            USERDATAMODEL$UserRole role, long validUntilTimestampMs) {
        this.userId = userId;
        this.secret = secret;
        this.tenantIds = tenantIds;
        this.groups = groups;
        this.role = role;
        this.validUntilTimestampMs = validUntilTimestampMs;
    }

    public boolean isValid() {
        return KeyValidity.isValid(validUntilTimestampMs);
    }
}
