/*
 * Builds clients for the registry's RPC services on top of one channel factory. Almost every
 * method follows one path: it asks the channel factory for a channel to the registry RPC target
 * with some retry behavior, then wraps that channel in a newly constructed service client, so no
 * client is cached or shared between calls. The new...Client methods take the retry behavior from
 * the caller. The short-named methods and several get... methods fix it instead, for example
 * INFINITELY for the default directory registry, label and configuration clients and NEVER for the
 * time source. Two keystore methods also accept an explicit endpoint list.
 */
package com.peldavik.registry.client;

import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.FEDERATIONServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.SHAREDSECRETServiceClient;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.TIMESOURCEServiceClient;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.ErrorHandler;

import java.util.List;

import static com.peldavik.rpc.ChannelFactory.REGISTRY_RPC_TARGET;
import static com.peldavik.rpc.RetryOptions$RetryBehavior.NEVER;
import static com.peldavik.rpc.RetryOptions$RetryBehavior.ONCE_PER_TARGET;

/**
 * Allows the creation of Registry service clients.
 */
public class RegistryClientFactory {

    /**
     * This is the only dependency: every client below gets its channel from it, and getClientStats
     * reads its target resolver's socket pool.
     */
    private final ChannelFactory channelFactory;

    /**
     * No other state is kept, so one factory can hand out any number of clients.
     */
    public RegistryClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /** The RPC client the registry clients built here send through, for its status page. */
    /** The client sockets of the RPC client, for the client sockets status page. */
    public com.peldavik.foundation.pbrpc.client.RpcClient[] getClientStats() {
        return channelFactory.getRpcTargetResolver().getSocketPool();
    }

    /**
     * Fixes the retry behavior to INFINITELY; newDirRegistryClient accepts any other behavior.
     */
    public DIRREGISTRYServiceClient dirRegistryClient() {
        return newDirRegistryClient(RetryOptions$RetryBehavior.INFINITELY);
    }

    /**
     * Alias of dirRegistryClient, as is getRegistryClient below, so all three yield clients with
     * the same INFINITELY behavior.
     */
    public DIRREGISTRYServiceClient defaultDirRegistryClient() {
        return dirRegistryClient();
    }

    /**
     * Template for every new...Client method here: a channel to REGISTRY_RPC_TARGET with the
     * caller's retry behavior, wrapped in a client object constructed on each call, so two calls
     * never return the same instance.
     */
    public DIRREGISTRYServiceClient newDirRegistryClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new DIRREGISTRYServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * The health manager, registry resolver, buckets, tenant and replication clients below follow
     * this template unchanged.
     */
    public HEALTHMANAGERServiceClient newHealthManagerClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new HEALTHMANAGERServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public REGISTRYRESOLVERServiceClient newRegistryResolverClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new REGISTRYRESOLVERServiceClient(channelFactory
                .createChannel(REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Uses ONCE_PER_TARGET as the default for volumes; getVolumesClient returns exactly this.
     */
    public DIRVOLUMESServiceClient defaultDirVolumesClient() {
        return newDirVolumesClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }

    public DIRVOLUMESServiceClient newDirVolumesClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new DIRVOLUMESServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public DIRBUCKETSServiceClient newDirBucketsClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new DIRBUCKETSServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public TENANTServiceClient newTenantClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new TENANTServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public DIRREPLICATIONServiceClient newDirReplicationClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new DIRREPLICATIONServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Takes no retry argument and always uses NEVER; a GlobalTimeSource can be built on the client
     * returned here.
     */
    public TIMESOURCEServiceClient timeSourceClient() {
        return new TIMESOURCEServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, NEVER));
    }

    /**
     * The metrics data source, automation and configuration clients follow the same template.
     */
    public MetricsDataSourceServiceClient newMetricsDataSourceClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new MetricsDataSourceServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public AUTOMATIONServiceClient newAutomationClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new AUTOMATIONServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public CONFIGURATIONServiceClient newConfigurationClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new CONFIGURATIONServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Fixed at ONCE_PER_TARGET and also reached through getSecretClient.
     */
    public SHAREDSECRETServiceClient sharedSecretClient() {
        return new SHAREDSECRETServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, ONCE_PER_TARGET));
    }

    public USERMGMTServiceClient newUserMgmtClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new USERMGMTServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public QUOTAServiceClient newQuotaClient(final RetryOptions$RetryBehavior retryBehavior) {
        return new QUOTAServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public ACCOUNTINGServiceClient newAccountingClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new ACCOUNTINGServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public POLICIESServiceClient newPoliciesClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new POLICIESServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    // The getters below are the names the services built on this factory call; each hands out
    // the client of the matching registry service.

    public DIRREGISTRYServiceClient getRegistryClient() {
        return dirRegistryClient();
    }

    /** The device registry client for placement lookups. */
    public DIRREGISTRYServiceClient getDeviceRegistryClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newDirRegistryClient(retryBehavior);
    }

    /** The device registry client a device inspector reports devices with. */
    public DIRREGISTRYServiceClient getDeviceClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newDirRegistryClient(retryBehavior);
    }

    /**
     * Gives the same ONCE_PER_TARGET client as defaultDirVolumesClient; getVolumeClient below lets
     * the caller choose instead.
     */
    public DIRVOLUMESServiceClient getVolumesClient() {
        return defaultDirVolumesClient();
    }

    public DIRVOLUMESServiceClient getVolumeClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newDirVolumesClient(retryBehavior);
    }

    /**
     * Goes through certificateClient, so it always gets ONCE_PER_TARGET.
     */
    public CERTIFICATEServiceClient getCertificateClient() {
        return certificateClient();
    }

    /**
     * This and the following get... methods that take a retry behavior pass it unchanged to the
     * matching new... or keystore method.
     */
    public TENANTServiceClient getTenantClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newTenantClient(retryBehavior);
    }

    /**
     * Chains to keystoreClient and then to newKeystoreClient, with the registry target in the
     * endpoint-list slot.
     */
    public KEYSTOREServiceClient getKeyStoreClient(final RetryOptions$RetryBehavior retryBehavior) {
        return keystoreClient(retryBehavior);
    }

    public USERMGMTServiceClient getUserConfigurationClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newUserMgmtClient(retryBehavior);
    }

    public QUOTAServiceClient getQuotaClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newQuotaClient(retryBehavior);
    }

    public SHAREDSECRETServiceClient getSecretClient() {
        return sharedSecretClient();
    }

    /**
     * Unlike newConfigurationClient, this method fixes the behavior at INFINITELY.
     */
    public CONFIGURATIONServiceClient getConfigurationClient() {
        return newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY);
    }

    /** The client of the policy rule event stream (streamPolicyRules). */
    public POLICIESServiceClient getEventClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newPoliciesClient(retryBehavior);
    }

    /** The client of the label event stream (streamLabelEvents). */
    public LABELServiceClient getNotificationClient(final RetryOptions$RetryBehavior retryBehavior) {
        return newLabelClient(retryBehavior);
    }

    /**
     * Shared default behind getCertificateClient; newCertificateClient accepts any other behavior.
     */
    public CERTIFICATEServiceClient certificateClient() {
        return newCertificateClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }

    public CERTIFICATEServiceClient newCertificateClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new CERTIFICATEServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Fixed at INFINITELY, whereas getNotificationClient calls newLabelClient with the caller's
     * behavior.
     */
    public LABELServiceClient labelClient() {
        return newLabelClient(RetryOptions$RetryBehavior.INFINITELY);
    }

    public LABELServiceClient newLabelClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new LABELServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Builds a notifications-service client, which is a different type from the label client that
     * getNotificationClient returns.
     */
    public NOTIFICATIONSServiceClient newNotificationsClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new NOTIFICATIONSServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    public NETWORKTESTMGMTServiceClient newNetworkTestMgmtClient(
            final RetryOptions$RetryBehavior retryBehavior) {
        return new NETWORKTESTMGMTServiceClient(channelFactory.createChannel(
                REGISTRY_RPC_TARGET, retryBehavior));
    }

    /**
     * Passes REGISTRY_RPC_TARGET as the endpoint list of newKeystoreClient, so this client reaches
     * the same target as the other clients here.
     */
    public KEYSTOREServiceClient keystoreClient(RetryOptions$RetryBehavior retryBehavior) {
        return newKeystoreClient(REGISTRY_RPC_TARGET, retryBehavior);
    }

    /**
     * The raw List of endpoints goes straight to createChannel; its element type and emptiness are
     * not checked here.
     */
    public KEYSTOREServiceClient newKeystoreClient(
            final List endpoints, final RetryOptions$RetryBehavior retryBehavior) {
        return new KEYSTOREServiceClient(channelFactory.createChannel(
                endpoints, retryBehavior));
    }

    /**
     * Builds the channel with createBroadcastChannelWithCustomErrorHandler instead of
     * createChannel, so no retry behavior is chosen here and the caller's error handler is passed
     * through as given.
     */
    public KEYSTOREServiceClient newKeystoreClientWithErrorHandler(
            final List endpoints, final ErrorHandler errorHandler) {
        return new KEYSTOREServiceClient(channelFactory
                .createBroadcastChannelWithCustomErrorHandler(endpoints,
                        errorHandler));
    }

    /**
     * Takes only a retry behavior and, like most clients here, targets the registry RPC target.
     */
    public FEDERATIONServiceClient newFederationClient(final RetryOptions$RetryBehavior retryBehavior) {
        return new FEDERATIONServiceClient(
                channelFactory.createChannel(REGISTRY_RPC_TARGET, retryBehavior));
    }
}
