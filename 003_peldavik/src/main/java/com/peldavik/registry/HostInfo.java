package com.peldavik.registry;

import com.peldavik.common.common.ServiceUuid;

/**
 * This registry's service UUID and host name, and the settings it was started with.
 */
public class HostInfo {
    private final ServiceUuid uuid;
    private final String hostName;
    private final RegistryConfig config;

    public HostInfo(ServiceUuid uuid, String hostName) {
        this(uuid, hostName, null);
    }

    public HostInfo(ServiceUuid uuid, String hostName, RegistryConfig config) {
        this.uuid = uuid;
        this.hostName = hostName;
        this.config = config;
    }

    public ServiceUuid getUUID() {
        return uuid;
    }

    public String getHostName() {
        return hostName;
    }

    /** The registry's settings; null for a host known only by UUID and name. */
    public RegistryConfig getConfig() {
        return config;
    }
}
