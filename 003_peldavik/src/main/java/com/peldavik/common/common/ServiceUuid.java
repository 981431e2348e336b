/*
 * Wraps a service UUID and converts between it and its "service:" RPC target; equality and hashing
 * go by the UUID text alone.
 */
package com.peldavik.common.common;

import java.util.Objects;

/**
 * The UUID of a service. Its RPC target is "service:&lt;uuid&gt;".
 */
public class ServiceUuid {

    public static final String TARGET_PREFIX = "service:";

    private final String uuid;

    public ServiceUuid(String uuid) {
        this.uuid = uuid;
    }

    /** The service UUID of a "service:&lt;uuid&gt;" target; null for any other target. */
    public static ServiceUuid parse(String target) {
        // A bare "service:" with nothing after it is rejected, e.g. "service:abc" gives "abc" but
        // "service:" gives null.
        if (target == null || !target.startsWith(TARGET_PREFIX) || target.length() == TARGET_PREFIX.length()) {
            return null;
        }
        return new ServiceUuid(target.substring(TARGET_PREFIX.length()));
    }

    public String getRpcTarget() {
        return TARGET_PREFIX + uuid;
    }
    public String toUuidString() {
        return uuid;
    }

    public String getUuid() {
        return uuid;
    }
    /**
     * True for a null UUID as well as an empty one.
     */
    public boolean isEmpty() {
        return uuid == null || uuid.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceUuid && Objects.equals(uuid, ((ServiceUuid) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    /**
     * Returns the bare UUID, not the "service:" target.
     */
    @Override
    public String toString() {
        return uuid;
    }
}
