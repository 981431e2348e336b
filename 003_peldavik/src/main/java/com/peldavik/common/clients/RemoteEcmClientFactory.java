/*
 * Builds clients for the remote erasure coding maintenance service over channels from a shared
 * ChannelFactory, always with INFINITELY retries.
 */
package com.peldavik.common.clients;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Collections;
import java.util.List;

/**
 * Factory used to create clients to the remote erasure coding maintenance service.
 */
public class RemoteEcmClientFactory {
    private final ChannelFactory channelFactory;

    public RemoteEcmClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * Resolves the service UUID to one RPC target and delegates to the list-based helper.
     */
    public REMOTEECMAINTENANCEServiceClient createRemoteEcmClient(ServiceUuid serviceUuid) {
        return createRemoteEcmClientForAll(Collections.singletonList(serviceUuid.getRpcTarget()));
    }

    /**
     * Private helper whose only caller passes one target, so the channel always has a single
     * target.
     */
    private REMOTEECMAINTENANCEServiceClient createRemoteEcmClientForAll(List<String> rpcTargets) {
        return new REMOTEECMAINTENANCEServiceClient(channelFactory
                .createChannel(rpcTargets, RetryOptions$RetryBehavior.INFINITELY));
    }
}
