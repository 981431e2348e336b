package com.peldavik.data;

import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;

/**
 * Provides access to storage services configuration.
 * 
 */
public class DataServiceConfig extends ServiceConfig {
    private final ConfigKey[] configKeys = { ConfigKey.DEBUG_LEVEL, ConfigKey.RPC_PORT,
            ConfigKey.HTTP_PORT, ConfigKey.RPC_ADDRESSES, ConfigKey.HOSTNAME,
            ConfigKey.REGISTRY_SERVICE_LIST, ConfigKey.REMOTE_TIME_SYNC,
            ConfigKey.ADMIN_PASSWORD, ConfigKey.UUID, ConfigKey.TEST_DEVICE_DIR, ConfigKey.PUBLIC_IP};

    public DataServiceConfig(ServiceProperties cfg) {
        super(cfg);
    }

    /**
     * True only if every key listed in configKeys is present in the configuration.
     */
    public boolean checkConfig() {
        return super.checkRequiredKeys(configKeys);
    }

    public int getRemoteTimeSync() {
        // Fails on unboxing if the value is missing, and with a ClassCastException if it is not an
        // Integer.
        return (Integer) getValue(ConfigKey.REMOTE_TIME_SYNC);
    }
}
