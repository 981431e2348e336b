/*
 * Serves volume-name mapping streams. Each client request subscribes to a CredentialNotifier with
 * its own ClientRequestContext and first receives a full, access-filtered list built by
 * FullMappingsRequest. Database callbacks drive later updates. The end of a volume batch publishes
 * a full refresh, while a single volume change publishes a deferred VolumeUpdateRequest that
 * resolves into a per-subscriber filtered message. setVolumeLookup and setTenantNames must be
 * called before either path runs, since both read those fields. Losing active status closes every
 * stream.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessFilterFactory;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.StreamPublisher;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsResponse;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$VolumeNameMapping;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

public class VolumeMappingService implements DatabaseListener, VolumeListener {
    private final CredentialNotifier requestQueue;
    final LeaseMessageEncoder mappingsRequest;
    final AccessFilterFactory accessChecker;
    VolumeLookup volumeLookup;
    TenantManager tenantNames;

    public VolumeMappingService(AccessFilterFactory accessChecker, ExecutorService executor) {
        this.requestQueue = new CredentialNotifier("volume mappings for client", executor);
        this.accessChecker = accessChecker;
        this.mappingsRequest = new FullMappingsRequest(this, DIRVOLUMES$StreamVolumeMappingsResponse.getDefaultInstance());
    }

    final void addMappingIfAllowed(Predicate predicate, DIRVOLUMES$StreamVolumeMappingsResponse$Builder builder, Volume v) {
        // The tenant name is looked up by the volume's tenant id before the predicate check. A
        // missing name trips the assertion when assertions are on; otherwise the volume is left
        // out for every subscriber.
        ByteString tenantName = this.tenantNames.getTenant(v.getTenantId()).getNameBytes();
        if (tenantName == null) {
            assert false : v;
        } else {
            // Only volumes the subscriber's predicate accepts are added to the builder.
            if (predicate.apply(v)) {
                builder.addVolumeNameMapping(DIRVOLUMES$VolumeNameMapping.newBuilder().setNameBytes(v.getNameBytes()).setUuidBytes(v.getUuidBytes()).setTenantIdBytes(v.getTenantIdBytes()).setTenantNameBytes(tenantName));
            }
        }
    }

    public void setVolumeLookup(VolumeLookup volumeLookup) {
        this.volumeLookup = volumeLookup;
    }

    public void setTenantNames(TenantManager tenantNames) {
        this.tenantNames = tenantNames;
    }

    public void handleRequest(String requestID, RpcCall rpcRequest) {
        this.requestQueue.subscribe(requestID, rpcRequest, this.mappingsRequest, new ClientRequestContext(this, rpcRequest));
    }

    public void cancelRequest(String requestID) {
        this.requestQueue.unsubscribe(requestID);
    }

    @Override
    public void onVolumeBatchEnd() {
        this.requestQueue.publish(new MappingsRefreshRequest(this, this.mappingsRequest));
    }

    @Override
    public void onVolumeUpdated(VolumeType type, String id) {
        // These four volume types publish nothing; every other type queues a deferred per-volume
        // update.
        switch (type) {
            case VOLUME_S3:
            case VOLUME_DATABASE_REPLICATION:
            case VOLUME_MIRRORING:
            case VOLUME_MAINTENANCE_TIMESTAMPS:
                return;
            default:
                assert volumeLookup != null;

                // The volume is read only when the update's resolve runs, and resolve needs both
                // volumeLookup and tenantNames set.
                this.requestQueue.publishDeferred(new VolumeUpdateRequest(this, id));
        }
    }

    @Override
    public void onActiveChanged(boolean active) {
        // Only the switch to inactive acts; becoming active leaves the streams untouched.
        if (!active) {
            this.requestQueue.closeAll();
        }
    }

    public StreamPublisher getRequestQueue() {
        return this.requestQueue;
    }

    /** The queue statistics of this stream's subscribers, for the queue status page. */
    public QueueStatistics getQueueStats() {
        return requestQueue.getQueueStats();
    }
}
