package com.peldavik.placement.enforce;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.maintenance.LayoutResolver;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** State machine for correcting file replica sets. */
class ReplicaCorrectionTask {
    final MetadataRequestFactory metadataStore;
    final CopyRateLimiter placementService;
    final LocalRegistry executor;

    final ResultHandler callback;
    /** Mutable state of the corrected file. */
    final ReplicaCorrectionContext context;

    final boolean nonBlocking;

    /** Counts replica removals from the file metadata. */
    final Counter2 metadataDeleteCounter;

    /** Counts replica deletions. */
    final Counter2 deleteCounter;

    /** Counts replica additions. */
    final Counter2 addCounter;

    /** Devices that stay in the replica set; passed to the replica placement. */
    final Collection<Long> deviceIds;

    /** Target devices of the pending corrections, per action. */
    private final Iterator<Long> metadataDeleteIterator;
    private final Iterator<Long> addIterator;
    private final Iterator<Long> deleteIterator;

    /**
     * The targeted replication factor: taken from the resolved file layout, else from the
     * descriptor, else the current number of replicas.
     */
    private final int replicationFactor;

    /**
     * Whether replicas are added directly in the file metadata instead of through a new placement.
     * Set if the file has a single replica or a placement was already requested.
     */
    boolean singleReplica;

    private static final Metric actionCountMetric =
            new Metric(
                    "/maintenance/enforce/actions/count",
                    Metrics$MetricDescription$Unit.NO_UNIT,
                    "Overall number of replica set actions taken by enforce tasks");

    /**
     * @throws java.lang.UnsupportedOperationException for an unsupported correction action
     */
    ReplicaCorrectionTask(
            MetadataRequestFactory metadataStore,
            CopyRateLimiter placementService,
            LocalRegistry executor,
            LayoutResolver resolver,
            FILEDATAMODEL$FileStorageDescriptor fd,
            long segmentOffset,
            int stripeNumber,
            Iterable<MRCMANAGEMENT$ReplicaCorrection> actions,
            boolean nonBlocking,
            ResultHandler callback) {
        // Checked only when assertions are enabled; with an empty list processNext() has nothing
        // to run and succeeds at once.
        assert actions.iterator().hasNext() : "Empty correction list is not supported.";
        this.metadataStore = metadataStore;
        this.placementService = placementService;
        this.executor = executor;
        this.nonBlocking = nonBlocking;
        this.callback = callback;
        this.context = new ReplicaCorrectionContext(resolver, fd, segmentOffset, stripeNumber);

        final FILEDATAMODEL$ReplicaSet replicaSet = context.getReplicaSet();
        // Example: a layout factor of 0 and a descriptor factor of 3 give 3; if both are 0 and the
        // set has two devices, the factor is 2.
        int replicationFactor =
                resolver.resolve(fd.getFileLayout()).getReplicationFactor();
        if (replicationFactor <=
                0) {
            replicationFactor =
                    fd.getReplicationFactor() > 0
                            ? fd.getReplicationFactor()
                            : replicaSet.getDeviceIdCount();
        }
        this.replicationFactor = replicationFactor;
        // Exactly one replica: additions need no placement and go straight to the file metadata.
        singleReplica = replicaSet.getDeviceIdCount() == 1;
        // Mutable copy; the device list of the replica set itself is left unchanged.
        deviceIds = new ArrayList<>(replicaSet.getDeviceIdList());
        final Collection<Long> deleteLaterIds = new ArrayList<>();
        final Collection<Long> addIds = new ArrayList<>();
        final Collection<Long> deleteIds = new ArrayList<>();
        for (final MRCMANAGEMENT$ReplicaCorrection act : actions) {
            final long deviceId = act.getTargetDeviceId();
            switch (act.getAction()) {
                case METADATA_DELETE:
                    // METADATA_DELETE and DELETE must name a current device, ADD a device not yet
                    // in the set; with assertions on, a repeated removal of one device fails here.
                    assert deviceIds.contains(deviceId) : deviceId + " !-- " + replicaSet;
                    deviceIds.remove(deviceId);
                    // Deletion is deferred; the iterators are consumed by processNext().
                    deleteLaterIds.add(deviceId);
                    break;
                case DELETE:
                    assert deviceIds.contains(deviceId) : deviceId + " !- " + replicaSet;
                    deviceIds.remove(deviceId);
                    deleteIds.add(deviceId);
                    break;
                case ADD:
                    assert !deviceIds.contains(deviceId) : deviceId + " !+ " + replicaSet;
                    addIds.add(deviceId);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported correction action: " + act);
            }
        }

        // All current devices are to be removed: keep the ones to delete as placement reference.
        if (deviceIds.isEmpty() && (!singleReplica)) {
            deviceIds.addAll(deleteIds);
        }

        // Each action list is consumed once, in list order within its kind.
        this.metadataDeleteIterator = deleteLaterIds.iterator();
        this.addIterator = addIds.iterator();
        this.deleteIterator = deleteIds.iterator();

        this.metadataDeleteCounter = actionCountMetric.labeled("action=metadata_delete_replica");
        this.deleteCounter = actionCountMetric.labeled("action=delete_replica");
        this.addCounter = actionCountMetric.labeled("action=add_replica");
    }

    /**
     * Processes the next correction in the correction list. If the last correction was processed,
     * finish this task.
     */
    void processNext() {
        // After a concurrent modification no further correction runs; the flag stays set only if
        // corrections remain, and the task still reports success.
        if (context.incomplete) {
            context.incomplete =
                    metadataDeleteIterator.hasNext()
                            || deleteIterator.hasNext()
                            || addIterator.hasNext();
            callback.succeed(context);
            return;
        }

        final FILEDATAMODEL$ReplicaSet replicaSet = context.getReplicaSet();
        // Metadata-only removals always run before any addition or deletion.
        if (metadataDeleteIterator.hasNext()) {
            removeReplica(replicaSet, metadataDeleteIterator.next());
        } else if (replicaSet.getDeviceIdCount() > replicationFactor) {
            // Too many replicas: remove first, add afterwards.
            if (deleteIterator.hasNext()) {
                removeDevice(replicaSet, deleteIterator.next());
            } else if (addIterator.hasNext()) {
                addDevice(replicaSet, addIterator.next());
            } else {
                callback.succeed(context);
            }
        } else if (addIterator.hasNext()) {
            // At or below the target, additions run before deletions so the count never drops
            // under it: factor 3, three devices, one ADD and one DELETE go to 4, then back to 3.
            addDevice(replicaSet, addIterator.next());
        } else if (deleteIterator.hasNext()) {
            removeDevice(replicaSet, deleteIterator.next());
        } else {
            callback.succeed(context);
        }
    }

    /**
     * True only when the context result is OK.
     */
    boolean isSucceeded() {
        return context.result == PlacementError.OK;
    }

    int getStripeId() {
        return context.stripe.getStripeId();
    }

    long getReplicaSetVersion() {
        return context.getReplicaSet().getVersion();
    }

    /** Removes the replica on the device from the file metadata. */
    private void removeReplica(FILEDATAMODEL$ReplicaSet rs, long deviceId) {
        final MetadataRemovalCallback callback;
        callback = new MetadataRemovalCallback(this, deviceId);

        // The constructor removed every METADATA_DELETE target from deviceIds.
        assert !deviceIds.contains(deviceId);
        metadataStore.removeReplica(
                ByteString.copyFromUtf8(context.stripe.getVolumeId()),
                context.stripe.getFileId(),
                context.stripe.getSegmentOffset(),
                context.stripe.getStripeId(),
                rs.getVersion(),
                deviceId,
                callback);
    }

    /** Removes the replica on `deviceId` from the replica set, after a replica placement. */
    private void removeDevice(FILEDATAMODEL$ReplicaSet replicaSet, long deviceId) {
        final DeviceRemovalCallback callback = new DeviceRemovalCallback(this, replicaSet, deviceId);
        // Normally a no-op because the constructor removed it; drops it again when it was put back
        // as placement reference.
        deviceIds.remove(deviceId);
        final DeviceRemovalStep rec =
                new DeviceRemovalStep(this, replicaSet, deviceId, callback);
        placeReplicas(replicaSet, rec);
    }

    /**
     * Adds a replica on the device identified by `deviceId`; directly in the file metadata if
     * {@link #singleReplica} is set, else after a replica placement.
     */
    private void addDevice(final FILEDATAMODEL$ReplicaSet rs, final long deviceId) {
        final ReplicaAdditionCallback callback = new ReplicaAdditionCallback(this, deviceId);

        if (singleReplica) {
            metadataStore.addReplica(
                    ByteString.copyFromUtf8(context.stripe.getVolumeId()),
                    context.stripe.getFileId(),
                    context.stripe.getSegmentOffset(),
                    context.stripe.getStripeId(),
                    rs.getVersion(),
                    deviceId,
                    callback);
        } else {
            final DeviceAdditionStep rec =
                    new DeviceAdditionStep(this, rs, deviceId, callback);
            placeReplicas(rs, rec);
        }
    }

    /** Lets the placement service place the replicas of this slice and runs onComplete afterwards. */
    private void placeReplicas(FILEDATAMODEL$ReplicaSet replicaSet, Runnable onComplete) {
        // From here on, additions go straight to the file metadata instead of requesting another
        // placement.
        singleReplica = true;

        PlacementCallback placeNr =
                new PlacementCallback(this, onComplete);
        placementService.placeReplica(
                context.getStorageDescriptor(), context.stripe, replicaSet, deviceIds, executor, placeNr);
    }

    void handleError(final RPC$RPCHeader$ErrorResponse error, final String where) {
        // An outdated replica set, ENOENT or entity-not-found means the file changed concurrently:
        // it is skipped, marked incomplete and reported as a success, not a failure.
        if ((error.getErrorType() == RPC$ErrorType.REPLICA_SET_OUTDATED) ||
                RPC$POSIXErrno.POSIX_ERROR_ENOENT == error.getPosixErrno() ||
                RPC$ErrorType.ENTITY_NOT_FOUND ==
                        error.getErrorType()) {
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "Placement task detected concurrent modification and skipped file %s during %s: %s/%s/%s",
                    context.getFileReference().getGlobalFileId(),
                    where,
                    error.getErrorType(),
                    error.getPosixErrno(),
                    error.getErrorMessage());
            context.incomplete =
                    true;
            callback.succeed(context);
        } else {
            callback.fail(error);
        }
    }
}
