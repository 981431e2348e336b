/*
 * Fetches the global system configuration over RPC and extracts its S3 proxy section.
 */
package com.peldavik.common.clients;

import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig;

public class S3ProxyConfigReader {
    /**
     * Client used for every configuration request.
     */
    private final CONFIGURATIONServiceClient configurationClient;

    public S3ProxyConfigReader(
            CONFIGURATIONServiceClient configurationClient) {
        this.configurationClient = configurationClient;
    }

    /**
     * Returns null when the system configuration has no S3 proxy section. Each call makes a new
     * RPC, and nothing is cached.
     */
    public GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig getS3ProxyConfig() {
        GLOBALCONFIGURATION$SystemConfiguration systemConfiguration = getSystemConfiguration();
        return systemConfiguration.hasS3Proxy() ? systemConfiguration.getS3Proxy() : null;
    }

    /**
     * Requests only the SYSTEM_CONFIGURATION type and returns the system configuration from the
     * reply.
     */
    private GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
        return configurationClient.getGlobalConfiguration(CONFIGURATION$GetGlobalConfigurationRequest
                .newBuilder()
                .setConfiguration(CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration();
    }
}
