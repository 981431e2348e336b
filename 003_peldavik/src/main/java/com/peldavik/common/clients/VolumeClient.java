package com.peldavik.common.clients;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/** Reaches the metadata service that holds a volume, by the volume's RPC target. */
public class VolumeClient {

    private final ClientFactory clientFactory;

    public VolumeClient(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /** A management client for the volume; each request is tried once per target. */
    public MRCMANAGEMENTServiceClient managementClient(String volumeUuid) {
        return clientFactory.createManagementClientAt(MaintenanceEndpoint.forVolume(volumeUuid),
                RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }
}
