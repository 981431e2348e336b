/*
 * An immutable snapshot of a registry node: its last-seen time in milliseconds, whether it is
 * available, and its release version.
 */
package com.peldavik.registry.service;

public class RegistryStatus {
    /**
     * UNKNOWN uses lastSeenMs 0, which is allowed only because it is unavailable. With assertions
     * enabled, an available status needs lastSeenMs above zero.
     */
    public static final RegistryStatus UNKNOWN = new RegistryStatus(0, false, "unknown");
    private final long lastSeenMs;
    private final boolean available;
    private final String releaseVersion;

    public RegistryStatus(long lastSeenMs, boolean available, String releaseVersion) {
        if (available) {
            assert lastSeenMs > 0 : "available but last seen ms " + lastSeenMs;
        }
        this.lastSeenMs = lastSeenMs;
        this.available = available;
        this.releaseVersion = releaseVersion;
    }

    public boolean getIsAvailable() {
        return available;
    }

    public long getLastSeenMs() {
        return lastSeenMs;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }
}
