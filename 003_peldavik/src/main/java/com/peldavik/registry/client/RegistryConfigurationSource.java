package com.peldavik.registry.client;

import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$GlobalConstantOverride;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constant overrides the registry's system configuration holds for the whole cluster, read
 * through the registry's CONFIGURATION service.
 */
public class RegistryConfigurationSource {
    private final CONFIGURATIONServiceClient client;

    public RegistryConfigurationSource(CONFIGURATIONServiceClient client) {
        this.client = client;
    }

    /** The global constant overrides by constant name, as currently configured. */
    public Map<String, String> getConstantOverrides() {
        Map<String, String> overrides = new LinkedHashMap<>();
        for (GLOBALCONFIGURATION$GlobalConstantOverride override : client.getGlobalConfiguration(
                CONFIGURATION$GetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration().getClusterConfiguration().getGlobalConstantOverrideList()) {
            overrides.put(override.getName(), override.getValue());
        }
        return overrides;
    }
}
