package com.peldavik.d.replica;

import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RebuildObjectSpec;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.FILEDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The replica corrections of one file stripe, carried out one after the other by a
 * {@link FileOperation}: all additions first, so the stripe never has fewer replicas than before,
 * then the removals. The steps fill in the outcome; the completion gets it once no correction is
 * left or a step ended the placement.
 */
class PlacementContext {

    final RebalanceOutcome outcome = new RebalanceOutcome();
    final ResultHandler completion;
    /** The metadata requests of the task: replica additions and replica set updates. */
    final UsageTracker placementService;
    /** The storage requests of the task: syncing and deleting replica data. */
    final CopyRateLimiter storage;
    final FileEntry fileEntry;
    final RebuildObjectSpec file;
    /** The registry the requests of the task are tracked in. */
    final LocalRegistry clientOptions;

    private final Iterator<Long> additions;
    private final Iterator<Long> removals;
    private final List<Long> initialDevices;
    private FILEDATAMODEL$FileStorageDescriptor descriptor;

    PlacementContext(FileEntry fileEntry, Collection<MRCMANAGEMENT$ReplicaCorrection> corrections,
            UsageTracker placementService, CopyRateLimiter storage, LocalRegistry clientOptions,
            ResultHandler completion) {
        this.fileEntry = fileEntry;
        this.file = fileEntry.getStripe();
        this.placementService = placementService;
        this.storage = storage;
        this.clientOptions = clientOptions;
        this.completion = completion;
        this.descriptor = fileEntry.getFileStorageDescriptor();
        this.initialDevices = new ArrayList<>(getReplicaSet().getDeviceIdList());
        List<Long> add = new ArrayList<>();
        List<Long> delete = new ArrayList<>();
        for (MRCMANAGEMENT$ReplicaCorrection correction : corrections) {
            // METADATA_DELETE only drops a replica the metadata lists but no device holds: not a
            // rebalance step.
            switch (correction.getAction()) {
                case ADD:
                    add.add(correction.getTargetDeviceId());
                    break;
                case DELETE:
                    delete.add(correction.getTargetDeviceId());
                    break;
                default:
                    break;
            }
        }
        this.additions = add.iterator();
        this.removals = delete.iterator();
    }

    /** Runs the next correction, or completes the placement when none is left. */
    void processNext() {
        if (additions.hasNext()) {
            new ReplicaAddition(this, additions.next()).run();
        } else if (removals.hasNext()) {
            removeReplica(removals.next());
        } else {
            completion.succeed(outcome);
        }
    }

    /** Takes the descriptor a finished step returned and goes on with the next correction. */
    void applyDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        this.descriptor = descriptor;
        outcome.descriptor = descriptor;
        processNext();
    }

    /**
     * Drops the replica on the device from the stripe: once at least one of the staying replicas
     * is in sync, the replica set is updated without it, then its data is deleted.
     */
    private void removeReplica(long deviceId) {
        FILEDATAMODEL$ReplicaSet replicaSet = getReplicaSet();
        List<Long> staying = new ArrayList<>(replicaSet.getDeviceIdList());
        if (!staying.remove(deviceId)) {
            // Not (or no longer) a replica of the stripe: nothing to remove.
            processNext();
            return;
        }
        if (staying.isEmpty()) {
            outcome.failureReason = PlacementError.REPLICA_PLACING_FAILED;
            outcome.errorMessage = "no replica of " + fileEntry + " would remain without device " + deviceId;
            completion.succeed(outcome);
            return;
        }
        storage.copy(narrowTo(descriptor), staying, clientOptions, true, new PlacementResultCallback(this,
                new PlacementRunnable(this, replicaSet, deviceId, new ReplicaRemoval(deviceId, staying))));
    }

    /** Ends the placement after a failed request; the reason goes into the outcome. */
    void abort(RPC$RPCHeader$ErrorResponse error) {
        if (error.getErrorType() == RPC$ErrorType.REPLICA_SET_OUTDATED) {
            outcome.replicaSetOutdated = true;
        } else {
            outcome.failureReason = PlacementError.REPLICA_PLACING_FAILED;
            outcome.errorMessage = RpcChecks.describe(error);
        }
        completion.succeed(outcome);
    }

    /** The replica set of the stripe in the current descriptor, empty if the layout lacks it. */
    FILEDATAMODEL$ReplicaSet getReplicaSet() {
        return getReplicaSet(descriptor);
    }

    private FILEDATAMODEL$ReplicaSet getReplicaSet(FILEDATAMODEL$FileStorageDescriptor fd) {
        FILEDATAMODEL$Segment segment = getSegment(fd);
        if (segment == null || segment.getStripeCount() <= file.getStripeId()) {
            return FILEDATAMODEL$ReplicaSet.getDefaultInstance();
        }
        return segment.getStripe((int) file.getStripeId());
    }

    /** Devices that hold a replica of the stripe now and did not at the start. */
    Set<Long> getPlacedDevices() {
        Set<Long> placed = new LinkedHashSet<>(getReplicaSet().getDeviceIdList());
        placed.removeAll(initialDevices);
        return placed;
    }

    /**
     * The descriptor with only the segment of this placement, its stripes whole: what a storage
     * request on replicas of the stripe is sent with.
     */
    FILEDATAMODEL$FileStorageDescriptor narrowTo(FILEDATAMODEL$FileStorageDescriptor fd) {
        FILEDATAMODEL$Segment segment = getSegment(fd);
        FILEDATAMODEL$FileLayout$Builder layout = fd.getFileLayout().toBuilder().clearSegment();
        if (segment != null) {
            layout.addSegment(segment);
        }
        return fd.toBuilder().setFileLayout(layout).build();
    }

    /**
     * The whole current descriptor with the devices of this placement's stripe replaced, at the
     * next replica set version (the metadata service raises it with each change).
     */
    private FILEDATAMODEL$FileStorageDescriptor withStripe(Collection<Long> deviceIds) {
        FILEDATAMODEL$FileLayout$Builder layout = descriptor.getFileLayout().toBuilder();
        for (int i = 0; i < layout.getSegmentCount(); i++) {
            if (layout.getSegment(i).getStartOffset() == file.getSegmentOffset()) {
                layout.setSegment(i, layout.getSegment(i).toBuilder().setStripe((int) file.getStripeId(),
                        getReplicaSet().toBuilder().clearDeviceId().addAllDeviceId(deviceIds)
                                .setVersion(getReplicaSet().getVersion() + 1)));
            }
        }
        return descriptor.toBuilder().setFileLayout(layout).build();
    }

    private FILEDATAMODEL$Segment getSegment(FILEDATAMODEL$FileStorageDescriptor fd) {
        for (FILEDATAMODEL$Segment segment : fd.getFileLayout().getSegmentList()) {
            if (segment.getStartOffset() == file.getSegmentOffset()) {
                return segment;
            }
        }
        return null;
    }

    /**
     * The replica set no longer holds the device: its data there is deleted, best effort, and the
     * file's size counts as cleared once that succeeded.
     */
    private final class ReplicaRemoval extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
        private final long deviceId;
        private final List<Long> staying;

        ReplicaRemoval(long deviceId, List<Long> staying) {
            this.deviceId = deviceId;
            this.staying = staying;
        }

        @Override
        public void onSuccess(Object response) {
            FILEDATAMODEL$FileStorageDescriptor removed = narrowTo(descriptor);
            descriptor = withStripe(staying);
            outcome.descriptor = descriptor;
            storage.deleteFileData(removed, Collections.singletonList(deviceId), clientOptions, false,
                    new ResultHandler<Object, Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            if (((BatchResult) result).getSuccessCount() > 0) {
                                outcome.clearedDiskSpace += fileEntry.getFileSize();
                            }
                            processNext();
                        }
                    });
        }

        @Override
        public void onFailure(RPC$RPCHeader$ErrorResponse error) {
            abort(error);
        }
    }

}
