package com.peldavik.monitoring.notification;

import com.peldavik.registry.config.SystemConfigurationService;

/** What notifications are sent with: the system configuration (mail server) and this host's name. */
public class NotificationContext {
    private final SystemConfigurationService configuration;
    private final String hostName;

    public NotificationContext(SystemConfigurationService configuration, String hostName) {
        this.configuration = configuration;
        this.hostName = hostName;
    }

    @Override
    public String toString() {
        return "NotificationContext[" + hostName + ", " + configuration + "]";
    }
}
