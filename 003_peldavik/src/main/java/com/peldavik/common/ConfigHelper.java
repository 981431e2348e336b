package com.peldavik.common;

import com.peldavik.common.config.RegistryTargets;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRREGISTRY$DeviceTags;
import com.peldavik.proto.DIRREGISTRY$DeviceTags$Builder;
import com.peldavik.proto.DIRREGISTRY$SetupServiceRequest;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse$GlobalConstantValue;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.util.Arrays;

/**
 * Static helpers a service uses at start: the configuration it gets from the registry, the
 * cluster UUID that comes with it, and the device tags of its local configuration.
 */
public class ConfigHelper {

    private static volatile String clusterUuid;

    private ConfigHelper() {
    }

    /**
     * A started RPC client that reaches the registry services of the configuration. The caller
     * shuts it down.
     */
    public static RpcClient createRpcClient(ServiceConfig config) {
        RpcClient client = new RpcClientBuilder()
                .setRegistryTargets(RegistryTargets.resolve(config.getHostName(), config.getRegistryServices()),
                        config.getHostName())
                .setSslOptions(config.createSslOptions())
                .build();
        client.start();
        return client;
    }

    /**
     * Sets this service up at the registry (setupService) and returns the service configuration
     * the registry keeps for it. Global constants the registry sends are applied, and the
     * cluster UUID is kept for {@link #getClusterUuid()}. Null if the registry cannot be reached
     * or sends no service configuration; the local configuration then stays in effect.
     */
    public static REMOTECONFIGURATION$RemoteServiceConfiguration fetchRemoteConfiguration(ServiceConfig config,
            DIRTYPES$ServiceOrDeviceType serviceType) {
        RpcClient rpcClient = null;
        try {
            rpcClient = createRpcClient(config);
            DIRREGISTRYServiceClient registry = new DIRREGISTRYServiceClient(rpcClient.getChannelFactory()
                    .createChannel(ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions$RetryBehavior.ONCE_PER_TARGET));
            DIRREGISTRY$SetupServiceResponse response = registry.setupService(DIRREGISTRY$SetupServiceRequest.newBuilder()
                    .setHostname(config.getHostName())
                    .setServiceUuid(config.getUUID().toString())
                    .setServiceType(serviceType)
                    .build());
            clusterUuid = response.getClusterUuid();
            for (DIRREGISTRY$SetupServiceResponse$GlobalConstantValue constant : response.getGlobalConstantList()) {
                GlobalConstants.getInstance().setOverrideValue(constant.getName(), constant.getValue());
            }
            return response.hasServiceConfig() ? response.getServiceConfig() : null;
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, ConfigHelper.class, "Could not fetch the configuration from the registry %s: %s",
                    Arrays.toString(config.getRegistryServices()), e);
            return null;
        } finally {
            if (rpcClient != null) {
                rpcClient.shutdown();
            }
        }
    }

    /** The cluster UUID from the last fetchRemoteConfiguration; null before. */
    public static String getClusterUuid() {
        return clusterUuid;
    }

    /** The device tags of the local configuration (device.tags, comma separated). */
    public static DIRREGISTRY$DeviceTags getDeviceTags(ServiceConfig config) {
        DIRREGISTRY$DeviceTags$Builder tags = DIRREGISTRY$DeviceTags.newBuilder();
        String list = config.getValue(com.peldavik.common.config.PathResolver.DEVICE_TAGS);
        for (String tag : list.split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.addTags(tag.trim());
            }
        }
        return tags.build();
    }
}
