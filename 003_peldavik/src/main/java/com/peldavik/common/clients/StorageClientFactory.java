/*
 * Builds storage service, replication and management clients, and through its superclass remote
 * erasure coding maintenance clients, all on channels from one ChannelFactory. Targets come from
 * ConfigHelper devices, from service UUIDs, or from a bare device id turned into a ConfigHelper of
 * type DATA_DEVICE. Most methods retry INFINITELY unless the caller passes a retry behavior. The
 * FIFO replication client and the direct client use their own channel kinds.
 */
package com.peldavik.common.clients;

import com.google.common.collect.Lists;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Factory to hide the logic for creating the actual type of clients
 * from the callers. Storage services also serve the remote erasure coding maintenance service,
 * so this factory makes those clients too.
 */
public class StorageClientFactory extends RemoteEcmClientFactory {

    /**
     * Kept here as well because the superclass field is private; both refer to the same factory.
     */
    private final ChannelFactory channelFactory;

    public StorageClientFactory(ChannelFactory channelFactory) {
        super(channelFactory);
        this.channelFactory = channelFactory;
    }

    /**
     * Exposes the channel factory's target resolver for callers that resolve RPC targets
     * themselves.
     */
    public RpcClient getRpcTargetResolver() {
        return channelFactory.getRpcTargetResolver();
    }

    /**
     * All devices share one channel, with the targets in the collection's iteration order.
     */
    public STORAGESERVICEServiceClient createStorageServiceClientForAll(
            Collection<ConfigHelper> allDevices) {
        ArrayList<String> targets= Lists.newArrayList();
        allDevices.forEach(d -> targets.add(d.getRpcTarget()));
        return new STORAGESERVICEServiceClient(channelFactory
                .createChannel(targets, RetryOptions$RetryBehavior.INFINITELY));
    }

    public STORAGESERVICEServiceClient createStorageServiceClient(ConfigHelper device) {
        return new STORAGESERVICEServiceClient(channelFactory
                .createChannel(Lists.newArrayList(device.getRpcTarget()),
                        RetryOptions$RetryBehavior.INFINITELY));
    }

    public STORAGESERVICEServiceClient createStorageServiceClientFor(ServiceUuid serviceUuid,
            RetryOptions$RetryBehavior retryOptions) {
        return new STORAGESERVICEServiceClient(channelFactory
                .createChannel(Lists.newArrayList(serviceUuid.getRpcTarget()), retryOptions));
    }

    public STORAGESERVICEREPLICATIONServiceClient createReplicationClient(ConfigHelper device) {
        return new STORAGESERVICEREPLICATIONServiceClient(channelFactory
                .createChannel(Lists.newArrayList(device.getRpcTarget()),
                        RetryOptions$RetryBehavior.INFINITELY));
    }

    /**
     * Uses a FIFO channel to the device's target instead of a retrying channel; no retry behavior
     * is passed.
     */
    public STORAGESERVICEREPLICATIONServiceClient createFifoReplicationClient(ConfigHelper device) {
        return new STORAGESERVICEREPLICATIONServiceClient(channelFactory
                .createFifoChannel(device.getRpcTarget()));
    }

    /**
     * Management clients built from a device alone retry infinitely.
     */
    public STORAGESERVICEMANAGEMENTServiceClient createManagementClient(ConfigHelper device) {
        return createManagementClientFor(device, RetryOptions$RetryBehavior.INFINITELY);
    }

    /**
     * Wraps the id in a ConfigHelper of type DATA_DEVICE, so the target is derived the same way as
     * for a full device entry.
     */
    public STORAGESERVICEMANAGEMENTServiceClient createManagementClientForId(long id,
                RetryOptions$RetryBehavior retryBehavior) {
        return createManagementClientFor(new ConfigHelper(id,
                DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), retryBehavior);
    }

    public STORAGESERVICEMANAGEMENTServiceClient createManagementClientFor(ConfigHelper device,
                RetryOptions$RetryBehavior retryBehavior) {
        return new STORAGESERVICEMANAGEMENTServiceClient(channelFactory
                .createChannel(Arrays.asList(device.getRpcTarget()), retryBehavior));
    }

    /**
     * Connects directly to a socket address through the factory's test channel, without an RPC
     * target string.
     */
    public STORAGESERVICEServiceClient createDirectStorageServiceClient(InetSocketAddress address) {
        return new STORAGESERVICEServiceClient(channelFactory.createDirectChannelForTest(address));
    }
}
