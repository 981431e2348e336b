/*
 * Hands out the four kinds of metadata RPC clients (low-level, high-level, extended and
 * management) for a volume by passing a target address to a shared ClientFactory. Callers give
 * either a bare volume uuid (getClient) or a MaintenanceEndpoint, whose getAddress yields the same
 * "volume:<uuid>" string, so both forms reach the same target.
 */
package com.peldavik.common.clients;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.MRCHIGHLEVELServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/**
 * Metadata clients addressed by volume: requests go to "volume:&lt;uuid&gt;", which the RPC layer
 * resolves to the metadata device holding the volume.
 */
public class MetadataClientFactory {
    /**
     * Shared factory that creates the clients; this class only works out the target address and
     * passes the retry behavior through unchanged.
     */
    private final ClientFactory clientFactory;

    public MetadataClientFactory(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /** Low-level client for the volume with the given uuid. */
    public MRCLOWLEVELServiceClient getClient(String volumeUuid, RetryOptions$RetryBehavior retryBehavior) {
        // Builds the target from the bare uuid, e.g. "v1" becomes "volume:v1", before asking for a
        // low-level client.
        return clientFactory.createLowLevelClientAt(MaintenanceEndpoint.forVolume(volumeUuid), retryBehavior);
    }

    public MRCHIGHLEVELServiceClient createHighLevelClient(MaintenanceEndpoint volume,
            RetryOptions$RetryBehavior retryBehavior) {
        // getAddress recomputes "volume:<uuid>" from the endpoint's uuid, so the high-level,
        // low-level, extended and management clients all address the volume the same way.
        return clientFactory.createHighLevelClientAt(volume.getAddress(), retryBehavior);
    }

    public MRCLOWLEVELServiceClient createLowLevelClient(MaintenanceEndpoint volume,
            RetryOptions$RetryBehavior retryBehavior) {
        return clientFactory.createLowLevelClientAt(volume.getAddress(), retryBehavior);
    }

    public MRCEXTENDEDServiceClient createExtendedClient(MaintenanceEndpoint volume,
            RetryOptions$RetryBehavior retryBehavior) {
        return clientFactory.createExtendedClientAt(volume.getAddress(), retryBehavior);
    }

    public MRCMANAGEMENTServiceClient createManagementClient(MaintenanceEndpoint volume,
            RetryOptions$RetryBehavior retryBehavior) {
        return clientFactory.createManagementClientAt(volume.getAddress(), retryBehavior);
    }
}
