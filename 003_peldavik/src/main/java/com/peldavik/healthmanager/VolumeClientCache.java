/*
 * Hands out a management service client per volume UUID, sending each request about a volume to
 * that volume's own service. getClient creates a client on first use through ClientFactory,
 * addressed as "volume:" plus the UUID with one retry per target. It keeps clients in an LruMap
 * sized from registry.volumeClients.lruCache.size, whose constant is built with 1000.
 * listSnapshots, deleteSnapshot and deleteVolume each fetch a client this way and send one request
 * naming the same volume.
 */
package com.peldavik.healthmanager;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruMap;
import com.peldavik.proto.MRCMANAGEMENT$DeleteSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$DeleteVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.List;
import java.util.Map;

public class VolumeClientCache {
    private static final IntegerConstant LRU_CACHE_SIZE = new IntegerConstant("registry.volumeClients.lruCache.size", 1000);

    private final ClientFactory clientFactory;
    
    // Management clients, keyed by volume UUID.
    @SuppressWarnings("rawtypes")
    private final Map clientCache;
    
    public VolumeClientCache(ClientFactory clientFactory) {
        super();
        this.clientFactory = clientFactory;
        this.clientCache = new LruMap(LRU_CACHE_SIZE.get());
    }

    public List listSnapshots(String volumeUuid) {
        return getClient(volumeUuid).listSnapshots(MRCMANAGEMENT$ListSnapshotsRequest.newBuilder().setVolumeUuid(volumeUuid).build()).getSnapshotList();
    }

    /** @throws PBRPCException the error the volume's metadata service answered with */
    public void deleteSnapshot(String volumeUuid, String name) throws PBRPCException {
        getClient(volumeUuid).deleteSnapshot(MRCMANAGEMENT$DeleteSnapshotRequest.newBuilder().setVolumeUuid(volumeUuid).setName(name).build());
    }

    /** @throws PBRPCException the error the volume's metadata service answered with */
    public void deleteVolume(String volumeUuid) throws PBRPCException {
        getClient(volumeUuid).deleteVolume(MRCMANAGEMENT$DeleteVolumeRequest.newBuilder().setVolumeId(volumeUuid).build());
    }

    /**
     * The lookup and insert run under the instance lock, so two concurrent first calls for one
     * UUID cannot both create a client. The RPCs themselves run outside the lock.
     */
    @SuppressWarnings("unchecked")
    private synchronized MRCMANAGEMENTServiceClient getClient(String volumeUuid) {
        MRCMANAGEMENTServiceClient managementClientAt = (MRCMANAGEMENTServiceClient) clientCache.get(volumeUuid);
        if (managementClientAt == null) {
            // The client is stored under the bare UUID, without the "volume:" prefix used as its
            // target address.
            managementClientAt = clientFactory.createManagementClientAt("volume:" + volumeUuid, RetryOptions$RetryBehavior.ONCE_PER_TARGET);
            clientCache.put(volumeUuid, managementClientAt);
        }
        return managementClientAt;
    }
}
