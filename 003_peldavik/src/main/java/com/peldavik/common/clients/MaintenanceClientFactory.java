/*
 * Builds maintenance RPC clients from a shared ChannelFactory; each method fixes the retry
 * behavior, except the API client, where the caller chooses it.
 */
package com.peldavik.common.clients;

import com.google.common.collect.Lists;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MAINTENANCEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

public class MaintenanceClientFactory {

    private final ChannelFactory channelFactory;

    public MaintenanceClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * Targets the fixed ChannelFactory.REGISTRY_RPC_TARGET rather than a caller-chosen address;
     * the caller chooses only the retry behavior.
     */
    public MAINTENANCEAPIServiceClient createApiClient(RetryOptions$RetryBehavior retryOptions) {
        return new MAINTENANCEAPIServiceClient(channelFactory
                .createChannel(ChannelFactory.REGISTRY_RPC_TARGET, retryOptions));
    }

    /**
     * Uses the endpoint's address as the sole target, with INTERACTIVE retries.
     */
    public MAINTENANCEServiceClient createMaintenanceClient(MaintenanceEndpoint endpoint) {
        return new MAINTENANCEServiceClient(channelFactory
                .createChannel(Lists.newArrayList(endpoint.getAddress()),
                RetryOptions$RetryBehavior.INTERACTIVE));
    }

    /**
     * Uses NEVER retries, so a failed call is reported at once.
     */
    public MAINTENANCEServiceClient createMaintenanceClientAt(String rpcTarget) {
        return new MAINTENANCEServiceClient(channelFactory
                .createChannel(Lists.newArrayList(rpcTarget),
                    RetryOptions$RetryBehavior.NEVER));
    }
}
