/*
 * Registry-side federation RPC service that keeps this cluster and peer clusters in an
 * EndpointStore and stays in contact with the peers. start schedules a ClusterPollTask that calls
 * pollRemoteClusters. That method rewrites the local cluster entry and sends an asynchronous
 * getClusters request to each peer, through a client cached per cluster UUID. The RPC handlers
 * add, list and remove stored clusters and return a cluster's registries; most are gated by the
 * federation license flag, the FEDERATION_MANAGE permission, or service-only access. Joining sends
 * the local configuration to a remote registry and stores the cluster list it returns. start must
 * be called before shutdown, because shutdown cancels the future that start stores.
 */
package com.peldavik.registry.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.FEDERATION$AddClusterRequest;
import com.peldavik.proto.FEDERATION$AddClusterResponse;
import com.peldavik.proto.FEDERATION$GetClustersRequest;
import com.peldavik.proto.FEDERATION$GetClustersResponse;
import com.peldavik.proto.FEDERATION$GetRegistryRequest;
import com.peldavik.proto.FEDERATION$GetRegistryResponse;
import com.peldavik.proto.FEDERATION$JoinFederationRequest;
import com.peldavik.proto.FEDERATION$JoinFederationResponse;
import com.peldavik.proto.FEDERATION$LeaveFederationRequest;
import com.peldavik.proto.FEDERATION$RemoteClusterConfiguration;
import com.peldavik.proto.FEDERATION$RemoveClusterRequest;
import com.peldavik.proto.FEDERATION$RemoveClusterResponse;
import com.peldavik.proto.FEDERATIONServiceClient;
import com.peldavik.proto.FEDERATIONServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.dao.ClusterConfig;
import com.peldavik.registry.database.dao.EndpointStore;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChannel;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles the cluster federation.
 * 
 * Runs a periodic task that polls configured remote clusters.
 */
public class FederationService extends FEDERATIONServiceSkeleton {

    /**
     * Interval between polls, 5 minutes as constructed here; start reads it in milliseconds.
     */
    private static final TimeConstant clusterPollInterval =
            new TimeConstant("registry.federation.clusterPollInterval", 5, TimeUnit.MINUTES);

    private final PeriodicScheduler scheduler;
    private final ChannelFactory channelFactory;
    private final EndpointStore clusterStore;
    private final ClusterConfig localClusterInfo;
    private final SystemConfigurationService systemConfigProvider;
    /**
     * This registry's own addresses, copied into a list so buildLocalConfiguration can add them to
     * every local configuration it builds.
     */
    private final List<String> registryAddresses;
    private final RpcAccessControl accessControl;
    @SuppressWarnings("rawtypes")
	private final Map clientsByUuid;
    /**
     * Set by start and cancelled by shutdown; null until start has run.
     */
    private ScheduledFuture pollTask;

    @SuppressWarnings("rawtypes")
	public FederationService(PeriodicScheduler scheduler,
                             ChannelFactory channelFactory,
                             EndpointStore clusterStore,
                             ClusterConfig localClusterInfo,
                             SystemConfigurationService systemConfigProvider,
                             String[] registryAddresses,
                             RpcAccessControl accessControl)
    {
        this.scheduler = scheduler;
        this.clusterStore = clusterStore;
        this.localClusterInfo = localClusterInfo;
        this.systemConfigProvider = systemConfigProvider;
        this.registryAddresses = Lists.newArrayList(registryAddresses);
        this.clientsByUuid = Maps.newHashMap();
        this.channelFactory = channelFactory;
        this.accessControl = accessControl;
    }

    public void start() {
        // The first poll fires 30000 ms (30 s) after start, then repeats once per
        // clusterPollInterval (300000 ms for the 5-minute value).
        pollTask = scheduler.schedulePeriodically(new ClusterPollTask(this), 30000L, clusterPollInterval.getInMs());
    }

    public void shutdown() {
        // Throws NullPointerException if start was never called; cancel(true) also interrupts a
        // poll that is currently running.
        pollTask.cancel(true);
    }

    /**
     * Runs on the scheduler thread. A RuntimeException while saving the local entry or loading the
     * cluster list aborts the whole round with an info log, and the next scheduled round tries
     * again. Failures for a single peer are logged, and the loop moves on to the next cluster.
     */
    final void pollRemoteClusters() {
        Collection<FEDERATION$RemoteClusterConfiguration> remoteClusters;
        String localClusterUuid;
        try {
            // Refreshes the local entry with a new timestamp before reading; the loaded list can
            // therefore contain it, and the UUID check below skips it.
            saveLocalCluster();
            remoteClusters = clusterStore.getClusters();
            localClusterUuid = localClusterInfo.getClusterUuid();
        } catch (RuntimeException failedToLoad) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not load clusters for polling: %s",
                    failedToLoad.getMessage());
            return;
        }

        for (FEDERATION$RemoteClusterConfiguration remoteCluster : remoteClusters) {
            // Skips this cluster's own entry, whose registry addresses are this registry's own.
            if (remoteCluster.getUuid().equals(localClusterUuid)) {
                continue;
            }
            FEDERATIONServiceClient client = (FEDERATIONServiceClient) clientsByUuid.get(remoteCluster.getUuid());
            // First time this peer is seen: build a channel over its registries, each prefixed
            // with "direct:", and cache the client. The client stays cached even if the call below
            // throws, so later polls reuse the same channel.
            if (client == null) {
                List<String> remoteRegistryAddresses = Lists.newArrayList();
                for (String address : remoteCluster.getRegistryList()) {
                    remoteRegistryAddresses.add("direct:" + address);
                }
                RpcChannel channel = channelFactory.createChannel(remoteRegistryAddresses, RetryOptions$RetryBehavior.INTERACTIVE);
                client = new FEDERATIONServiceClient(channel);
                clientsByUuid.put(remoteCluster.getUuid(), client);
            }
            // Asynchronous call: the response goes to a RemoteClusterPoller bound to this service
            // and the peer's configuration, not back to this loop; the RpcControl is built around
            // the response type's default instance.
            RpcControl rpcControl = new RpcControl(FEDERATION$GetClustersResponse.getDefaultInstance());
            rpcControl.setListener(new RemoteClusterPoller(this, remoteCluster));
            try {
                client.getClusters(FEDERATION$GetClustersRequest.getDefaultInstance(), rpcControl);
            } catch (RuntimeException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Could not poll remote cluster %s: %s",
                        remoteCluster.getUuid(), e.getMessage());
            }
        }
    }

    /**
     * Stores the freshly built local configuration with the local flag set to true.
     */
    void saveLocalCluster() {
        FEDERATION$RemoteClusterConfiguration localCluster = buildLocalConfiguration();
        clusterStore.putCluster(localCluster, true);
    }

    /**
     * Writes each cluster from a remote list, flagging only the one whose UUID matches
     * localClusterUuid as local; synchronized so that concurrent calls of this method do not
     * interleave their writes.
     */
    synchronized void markLocalCluster(List<FEDERATION$RemoteClusterConfiguration> clusterList,
            String localClusterUuid) {
        for (FEDERATION$RemoteClusterConfiguration cluster : clusterList) {
            boolean isLocal = cluster.getUuid().equals(localClusterUuid);
            clusterStore.putCluster(cluster, isLocal);
        }
    }

    @Override
	public void addCluster(FEDERATION$AddClusterRequest request, RpcCall call)
            throws ErrorResponseException {
        // The license check comes before the permission check, so with federation unlicensed every
        // caller gets ACCESS_DENIED regardless of permissions.
        if (!FeatureConstants.FEATURE_FEDERATION.isEnabled()) {
            throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED,
            "Federation is not enabled for the configured license");
        }
        accessControl.resolveAccessScope(call).require(Permission.FEDERATION_MANAGE);
        // Added clusters are always stored as non-local; the reply re-reads the full stored list
        // after the put, and joinFederation on the other side stores that list.
        clusterStore.putCluster(request.getCluster(), false);
        call.sendResponse(FEDERATION$AddClusterResponse.newBuilder()
                .addAllCluster(clusterStore.getClusters())
                .build(), null);
    }

    @Override
	public void getClusters(FEDERATION$GetClustersRequest request, RpcCall call) {
        // Management callers must hold FEDERATION_MANAGE; every other caller must pass the
        // service-only check.
        if (accessControl.hasManagementAccess(call)) {
            accessControl.resolveAccessScope(call).require(Permission.FEDERATION_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        call.sendResponse(FEDERATION$GetClustersResponse.newBuilder()
                .setThisClusterUuid(localClusterInfo.getClusterUuid())
                .addAllCluster(clusterStore.getClusters())
                .build(), null);
    }

    @Override
	public void getRegistry(FEDERATION$GetRegistryRequest request, RpcCall call) {
        // Service-only; returns the stored registry addresses for the requested cluster UUID.
        ServiceAccessControl.allowOnlyServices(call);
        call.sendResponse(FEDERATION$GetRegistryResponse.newBuilder()
                .addAllRegistry(clusterStore.getRegistries(request.getClusterUuid()))
                .build(), null);
    }

    @Override
	public void joinFederation(FEDERATION$JoinFederationRequest request,
            RpcCall call) throws ErrorResponseException {
        if (!FeatureConstants.FEATURE_FEDERATION.isEnabled()) {
            throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED,
                 "Federation is not enabled for the configured license");
        }
        accessControl.resolveAccessScope(call).require(Permission.FEDERATION_MANAGE);
        // The channel goes to the registry addresses from the request as given, without the
        // "direct:" prefix that polling adds.
        RpcChannel channel = channelFactory.createChannel(request.getRegistryList(), RetryOptions$RetryBehavior.INTERACTIVE);
        FEDERATIONServiceClient client = new FEDERATIONServiceClient(channel);
        FEDERATION$RemoteClusterConfiguration localCluster = buildLocalConfiguration();
        // Blocking call: the remote registry receives this cluster's configuration and answers
        // with its cluster list; an exception here propagates to the caller before anything is
        // stored locally.
        FEDERATION$AddClusterResponse response =
                client.addCluster(FEDERATION$AddClusterRequest.newBuilder()
                    .setCluster(localCluster)
                    .build());
        // Stores every cluster the remote side returns, marking this cluster's entry as local.
        markLocalCluster(response.getClusterList(), localClusterInfo.getClusterUuid());
        call.sendResponse(FEDERATION$JoinFederationResponse.getDefaultInstance(), null);
    }

    /**
     * Builds this cluster's entry from the local UUID, the configured cluster name and this
     * registry's addresses, stamped with the current wall-clock time, so each call yields a new
     * timestamp.
     */
    private FEDERATION$RemoteClusterConfiguration buildLocalConfiguration()
    {
        return FEDERATION$RemoteClusterConfiguration.newBuilder()
                .setUuid(localClusterInfo.getClusterUuid())
                .setName(systemConfigProvider.getSystemConfiguration()
                        .getClusterConfiguration().getClusterName())
                .addAllRegistry(registryAddresses)
                .setLastModifiedTimestampMillis(System.currentTimeMillis())
                .build();
    }

    @Override
	public void removeCluster(FEDERATION$RemoveClusterRequest request,
            RpcCall call) {
        // Requires FEDERATION_MANAGE only; the license flag is not checked here, and no remote
        // cluster is contacted.
        accessControl.resolveAccessScope(call).require(Permission.FEDERATION_MANAGE);
        clusterStore.removeCluster(request.getUuid());
        call.sendResponse(FEDERATION$RemoveClusterResponse.getDefaultInstance(), null);
    }

    @Override
	public void leaveFederation(FEDERATION$LeaveFederationRequest request,
            RpcCall call) throws IOException {
        accessControl.resolveAccessScope(call).require(Permission.FEDERATION_MANAGE);

        throw new IOException("Not implemented yet");
    }

}
