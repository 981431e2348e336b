/*
 * Builds RPC clients for single copy worker endpoints from one shared ChannelFactory.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.Lists;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

public class CopyWorkerClientFactory {
    private final ChannelFactory channelFactory;


    public CopyWorkerClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    COPYWORKERServiceClient createClient(ServiceUuid address) {
        RetryOptions$RetryBehavior retryBehavior = RetryOptions$RetryBehavior.INTERACTIVE;

        // Each call opens a new channel to just this endpoint's RPC target with interactive retry
        // behaviour; the poller creates one client per endpoint per round.
        return new COPYWORKERServiceClient(channelFactory.createChannel(Lists.newArrayList(address.getRpcTarget()), retryBehavior));
    }
}
