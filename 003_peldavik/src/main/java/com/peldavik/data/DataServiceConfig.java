/*
 * Wraps the service properties for the storage service. checkConfig passes a fixed list of keys to
 * the base-class parameter check, and createSslOptions builds TLS options from the configured CA
 * together with either a PKCS#12 bundle or a separate certificate and key.
 */
package com.peldavik.data;

import com.google.common.base.Strings;
import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.SslOptions;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Provides access to storage services configuration.
 * 
 */
public class DataServiceConfig extends ServiceConfig implements SslOptionsProvider {
    /**
     * This is the full list that checkConfig hands to checkParameters. A setting whose resolver is
     * absent from this list is not part of that check.
     */
    private final PathResolver[] configKeys = { PathResolver.DEBUG_LEVEL, PathResolver.RPC_PORT,
            PathResolver.HTTP_PORT, PathResolver.RPC_ADDRESSES, PathResolver.HOSTNAME,
            PathResolver.REGISTRY_SERVICE_LIST, PathResolver.REMOTE_TIME_SYNC,
            PathResolver.ADMIN_PASSWORD, PathResolver.UUID, PathResolver.TEST_DEVICE_DIR, PathResolver.PUBLIC_IP};

    public DataServiceConfig(ServiceProperties cfg) {
        super(cfg);
    }

    public boolean checkConfig() {
        return super.checkParameters(configKeys);
    }

    /** The service's TLS options (as ServiceConfig reads them); null without SSL. */
    @Override
    @SneakyThrows(IOException.class)
    public SslOptions createSslOptions() {
        if (!isUsingSSL()) {
            return null;
        }
        String ca = getValue(PathResolver.CA);
        String pkcs12 = getValue(PathResolver.PKCS12);
        // A non-empty PKCS#12 value takes precedence. The separate certificate and key are read
        // only when it is null or empty.
        if (!Strings.isNullOrEmpty(pkcs12)) {
            return new SslOptions(ca, pkcs12, SslEndpointType.CLIENT_SERVER);
        }
        return new SslOptions(ca, (String) getValue(PathResolver.CERT), (String) getValue(PathResolver.KEY),
                SslEndpointType.CLIENT_SERVER);
    }

    public int getRemoteTimeSync() {
        // The cast and unboxing throw ClassCastException if the value is not an Integer and
        // NullPointerException if it is null.
        return (Integer) getValue(PathResolver.REMOTE_TIME_SYNC);
    }
}
