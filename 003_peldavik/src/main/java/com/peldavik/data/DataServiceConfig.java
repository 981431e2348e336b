package com.peldavik.data;

import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;

/**
 * Provides access to storage services configuration.
 * 
 */
public class DataServiceConfig extends ServiceConfig {
    private final PathResolver[] configKeys = { PathResolver.DEBUG_LEVEL, PathResolver.RPC_PORT,
            PathResolver.HTTP_PORT, PathResolver.RPC_ADDRESSES, PathResolver.HOSTNAME,
            PathResolver.REGISTRY_SERVICE_LIST, PathResolver.REMOTE_TIME_SYNC,
            PathResolver.ADMIN_PASSWORD, PathResolver.UUID, PathResolver.TEST_DEVICE_DIR, PathResolver.PUBLIC_IP};

    public DataServiceConfig(ServiceProperties cfg) {
        super(cfg);
    }

    /**
     * True only if every key listed in configKeys is present in the configuration.
     */
    public boolean checkConfig() {
        return super.checkParameters(configKeys);
    }

    public int getRemoteTimeSync() {
        // Fails on unboxing if the value is missing, and with a ClassCastException if it is not an
        // Integer.
        return (Integer) getValue(PathResolver.REMOTE_TIME_SYNC);
    }
}
