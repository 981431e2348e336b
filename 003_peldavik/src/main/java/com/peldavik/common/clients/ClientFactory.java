/*
 * Builds typed RPC clients for the MRC high-level, low-level, extended, replication and management
 * services, each wrapping a channel obtained from the shared ChannelFactory. Targets come in three
 * forms: a ServiceUuid resolved through getRpcTarget, a raw RPC target string, or a list of
 * ConfigHelper entries whose targets are gathered into one channel. Methods without a retry
 * argument use INFINITELY retries, and the rest pass the caller's retry behavior unchanged to
 * createChannel. Every call asks the channel factory for a new channel, and this class keeps no
 * clients of its own.
 */
package com.peldavik.common.clients;

import com.google.common.collect.Lists;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCHIGHLEVELServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.MRCREPLICATIONServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Collections;
import java.util.List;

/**
 * Factory to hide the logic for creating the actual type of clients
 * from the callers.
 */
public class ClientFactory {
    /**
     * Shared by every create method and the only state this factory holds.
     */
    private final ChannelFactory channelFactory;

    public ClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * Retries forever, the same as calling createHighLevelClientFor with INFINITELY.
     */
    public MRCHIGHLEVELServiceClient createHighLevelClient(ServiceUuid serviceUuid) {
        return new MRCHIGHLEVELServiceClient(channelFactory
                .createChannel(Collections.singletonList(serviceUuid.getRpcTarget()),
                        RetryOptions$RetryBehavior.INFINITELY));
    }

    public MRCHIGHLEVELServiceClient createHighLevelClientFor(ServiceUuid serviceUuid, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCHIGHLEVELServiceClient(channelFactory
                .createChannel(Collections.singletonList(serviceUuid.getRpcTarget()),
                        retryBehavior));
    }

    /**
     * Takes an already resolved RPC target string, so no ServiceUuid lookup takes place.
     */
    public MRCHIGHLEVELServiceClient createHighLevelClientAt(String rpcTarget, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCHIGHLEVELServiceClient(channelFactory
                .createChannel(Collections.singletonList(rpcTarget),
                        retryBehavior));
    }

    /**
     * Collects one target per ConfigHelper in list order, so a list of three MRCs yields a single
     * channel over three targets. An empty list is passed on as an empty target list.
     */
    public MRCHIGHLEVELServiceClient createHighLevelClientForAll(
            List<ConfigHelper> mrcs, RetryOptions$RetryBehavior retryBehavior) {
        List<String> targets = Lists.newArrayListWithCapacity(mrcs.size());
        for (ConfigHelper mrc : mrcs) {
            targets.add(mrc.getRpcTarget());
        }
        return new MRCHIGHLEVELServiceClient(channelFactory
                .createChannel(targets, retryBehavior));
    }

    /**
     * Low-level counterparts of the high-level methods, differing only in the client type wrapped
     * around the channel.
     */
    public MRCLOWLEVELServiceClient createLowLevelClientAt(String rpcTarget,
            RetryOptions$RetryBehavior retryBehavior) {
        return new MRCLOWLEVELServiceClient(channelFactory
                .createChannel(Collections.singletonList(rpcTarget), retryBehavior));
    }

    public MRCLOWLEVELServiceClient createLowLevelClientFor(ServiceUuid serviceUuid,
            RetryOptions$RetryBehavior retryBehavior) {
        return new MRCLOWLEVELServiceClient(channelFactory
                .createChannel(Collections.singletonList(serviceUuid.getRpcTarget()),
                        retryBehavior));
    }

    /**
     * Builds one multi-target low-level channel, with the targets in ConfigHelper list order.
     */
    public MRCLOWLEVELServiceClient createLowLevelClientForAll(List<ConfigHelper> mrcs,
            RetryOptions$RetryBehavior retryBehavior) {
        List<String> targets = Lists.newArrayListWithCapacity(mrcs.size());
        for (ConfigHelper mrc : mrcs) {
            targets.add(mrc.getRpcTarget());
        }
        return new MRCLOWLEVELServiceClient(channelFactory
                .createChannel(targets, retryBehavior));
    }

    /**
     * In this class the extended service client can only be built from a raw target.
     */
    public MRCEXTENDEDServiceClient createExtendedClientAt(
        String rpcTarget, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCEXTENDEDServiceClient(channelFactory
                .createChannel(Collections.singletonList(rpcTarget), retryBehavior));
    }

    /**
     * Replication clients built from a ServiceUuid always retry infinitely;
     * createReplicationClientAt lets the caller choose the retry behavior.
     */
    public MRCREPLICATIONServiceClient createReplicationClient(ServiceUuid serviceUuid) {
        return new MRCREPLICATIONServiceClient(channelFactory
                .createChannel(Collections.singletonList(serviceUuid.getRpcTarget()),
                        RetryOptions$RetryBehavior.INFINITELY));
    }

    public MRCREPLICATIONServiceClient createReplicationClientAt(
            String rpcTarget, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCREPLICATIONServiceClient(channelFactory
                .createChannel(Collections.singletonList(rpcTarget), retryBehavior));
    }

    public MRCMANAGEMENTServiceClient createManagementClientAt(
            String rpcTarget, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCMANAGEMENTServiceClient(channelFactory
                .createChannel(Collections.singletonList(rpcTarget), retryBehavior));
    }

    public MRCMANAGEMENTServiceClient createManagementClientFor(
            ServiceUuid serviceUuid, RetryOptions$RetryBehavior retryBehavior) {
        return new MRCMANAGEMENTServiceClient(channelFactory
                .createChannel(Collections.singletonList(serviceUuid.getRpcTarget()),
                        retryBehavior));
    }

    /**
     * Gathers targets the same way as createHighLevelClientForAll, but for the management service.
     */
    public MRCMANAGEMENTServiceClient createManagementClientForAll(
            List<ConfigHelper> mrcs, RetryOptions$RetryBehavior retryBehavior) {
        List<String> targets = Lists.newArrayListWithCapacity(mrcs.size());
        for (ConfigHelper mrc : mrcs) {
            targets.add(mrc.getRpcTarget());
        }
        return new MRCMANAGEMENTServiceClient(channelFactory
                .createChannel(targets, retryBehavior));
    }

    /**
     * Package-private, so other classes in this package can build their own channels on the same
     * factory.
     */
    ChannelFactory getChannelFactory() {
        return channelFactory;
    }
}
