package com.peldavik.replication.config;

import java.util.Properties;

/** The service-wide configuration the registry's replicated database is set up from. */
public class GlobalConfigurationService {
    private final Properties properties;

    public GlobalConfigurationService(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
