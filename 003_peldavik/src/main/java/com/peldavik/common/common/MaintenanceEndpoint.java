package com.peldavik.common.common;

import java.util.Objects;

/**
 * A volume as an RPC target: "volume:&lt;volume uuid&gt;". Requests sent there reach the metadata
 * device that holds the volume.
 */
public class MaintenanceEndpoint {

    public static final String TARGET_PREFIX = "volume:";

    private final String volumeUuid;

    public MaintenanceEndpoint(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    /** The target of a volume. */
    public static String forVolume(String volumeUuid) {
        return TARGET_PREFIX + volumeUuid;
    }

    /**
     * The target of the volume a key belongs to. A key starts with the volume UUID and may go on
     * after a ':' or '/' (global file ids "&lt;volume&gt;:&lt;file&gt;", paths "/&lt;volume&gt;/dir"),
     * e.g. "v1:42" and "/v1/a/b" both give "volume:v1".
     */
    public static String toEndpoint(String key) {
        String rest = key.startsWith("/") ? key.substring(1) : key;
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == ':' || c == '/') {
                end = i;
                break;
            }
        }
        return forVolume(rest.substring(0, end));
    }

    /** The volume of a "volume:&lt;uuid&gt;" target; null for any other target. */
    public static MaintenanceEndpoint parse(String target) {
        if (target == null || !target.startsWith(TARGET_PREFIX) || target.length() == TARGET_PREFIX.length()) {
            return null;
        }
        return new MaintenanceEndpoint(target.substring(TARGET_PREFIX.length()));
    }

    public String getAddress() {
        return forVolume(volumeUuid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaintenanceEndpoint && Objects.equals(volumeUuid, ((MaintenanceEndpoint) o).volumeUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(volumeUuid);
    }

    /** The volume UUID. */
    @Override
    public String toString() {
        return volumeUuid;
    }
}
