/*
 * Runs catch-up for one volume, limited to the descriptor's restricted devices, and reports back
 * to a TaskListener. start waits for the device registry's minimum sequence number and verifies
 * the volume, then counts files unless metrics already exist. initialize loads the volume config,
 * and startScan opens a range from the stored checkpoint and lets a RangeIterator feed file
 * batches to processSegments. Each batch's SegmentCatchUpGroup reports back to this object, which
 * updates progress and advances the checkpoint. Every error path ends in onRangeError, which
 * abandons on a possible failover and completes with the message otherwise.
 */
package com.peldavik.maintenance.catchup;

import com.google.common.collect.Sets;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.database.errors.FailoverErrors;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.RolloutTask;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.range.RangeCallback;
import com.peldavik.maintenance.range.RangeHandle;
import com.peldavik.maintenance.range.RangeIterator;
import com.peldavik.maintenance.range.TraceLog;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.scrub.ScrubProgress;
import com.peldavik.maintenance.stats.ResetReason;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.metadata.volumes.VolumeRegistry;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Comparator;
import java.util.HashSet;
import java.util.NoSuchElementException;

public class CatchUpTask extends Callback<SegmentResult, RPC$RPCHeader$ErrorResponse>
        implements RangeCallback<FileEntry>, RolloutTask {
    final MaintenanceTask task;
    private final MetadataStore metadata;
    private final CopyRateLimiter replicaLocator;
    private final TraceLog traceLog;
    private final DeviceRegistry registry;
    private final VolumeRegistry volumeManager;
    private final RemoteEcRequestDispatcher replicaManager;
    /**
     * Read from the descriptor in start; file counting and startScan rely on it being set there
     * first.
     */
    private MAINTENANCEDATAMODEL$CatchUpSettings catchUpSettings;
    private TaskListener taskCallback;
    private RangeIterator rangeIterator;

    public CatchUpTask(MaintenanceTask task,
                       MetadataStore metadata, CopyRateLimiter replicaLocator,
                       DeviceRegistry registry, VolumeRegistry volumeManager,
                       RemoteEcRequestDispatcher replicaManager) {
        this.task = task;
        this.metadata = metadata;
        this.replicaLocator = replicaLocator;
        this.registry = registry;
        this.volumeManager = volumeManager;
        this.replicaManager = replicaManager;
        traceLog = new TraceLog();
    }

    @Override
    public void start(final TaskListener callback) {
        assert this.taskCallback == null : "Task already started.";
        this.catchUpSettings = task.getTaskDescriptor().getCatchUpSettings();
        this.taskCallback = callback;

        try {
            // Both checks run before any counting; an ErrorResponseException from either ends the
            // task through onFailure, which goes to onRangeError.
            registry.awaitSequenceNumber(
                    task.getTaskDescriptor().getMinimumUpdateLogSequenceNumber());
            volumeManager.verifyVolume(
                    task.getTaskDescriptor().getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException ex) {
            onFailure(ex.getErrorResponse());
            return;
        }
        // If the progress already holds metrics the count is skipped; otherwise
        // CatchUpCountCallback fills them and chooses between finishing and initialize.
        if (((ScrubProgress) task.getProgress()).getMetrics().hasCollectedMetrics()) {
            initialize();
        } else {
            // Counts only files marked as needing catch-up when the setting asks for that,
            // otherwise counts by physical placement on the restricted devices.
            metadata.countFiles(task.getTaskDescriptor()
                            .getRestrictToVolumesBytes(0),
                    catchUpSettings.getOnlyMarkedAsCatchUpRequired() ?
                            ReplicaPlacement.CATCH_UP_DEMAND : ReplicaPlacement.PHYSICAL,
                            new HashSet<>(task.getTaskDescriptor()
                            .getRestrictToDevicesList()),
                    new CatchUpCountCallback(this));
        }
    }

    final void initialize() {
        metadata.loadVolumeConfig(
                    task.getTaskDescriptor().getRestrictToVolumes(0),
                    new CatchUpStartCallback(this));
    }

    void startScan(Comparator sort) {
        // The range starts at the checkpoint position, so a task with a stored checkpoint
        // continues from there; the handle is also kept in the progress.
        RangeHandle rangeHandle = metadata.openCatchUpRange(
                task.getTaskDescriptor().getRestrictToVolumesBytes(0),
                Sets.newHashSet(
                        task.getTaskDescriptor().getRestrictToDevicesList()),
                task.getCheckpoint().getPosition(),
                catchUpSettings.getDowntimeBeginTimestampMs(),
                catchUpSettings.getOnlyMarkedAsCatchUpRequired());
        ((ScrubProgress) task.getProgress()).setRangeHandle(rangeHandle);

        // This object is passed as the iterator's RangeCallback, so batches arrive at
        // processSegments.
        rangeIterator = new RangeIterator(rangeHandle, this,
                sort);
        rangeIterator.start();
    }

    @Override
    public void processSegments(FileEntry segmentBatch) {
        try {
            // One group per file batch fans out over its segments with this task as the parent
            // callback; an error while building it ends the whole task, not just this file.
            new SegmentCatchUpGroup(segmentBatch,
                    task.getTaskDescriptor().getRestrictToDevicesList(),
                    metadata, replicaLocator, traceLog,
                    replicaManager, this).start();
        } catch (ErrorResponseException ex) {
            onFailure(ex.getErrorResponse());
        }
    }

    @Override
    public void onRangeFinished() {
        taskCallback.complete(null);
    }

    @Override
    public void onRangeError(RPC$RPCHeader$ErrorResponse error) {
        // A possible failover abandons the task so it can be restarted elsewhere; any other error
        // completes it with the message and type as its result.
        if (FailoverErrors.isPossibleFailover(error)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Catch up task '%s' abandoned because of a possible database failover: %s / %s",
                    task.getTaskDescriptor().getTaskId(), error.getErrorMessage(),
                    error.getErrorType());
            taskCallback.abandon("Abandoned to be restarted elsewhere, because " +
                    error.getErrorMessage() + " / " + error.getErrorType());
        } else {
            Logging.logError(Logging.LEVEL_WARN, this,
                    new Exception(String.valueOf(error)),
                    "Catch up task '%s' failed because of the unrecoverable error: %s / %s",
                    task.getTaskDescriptor().getTaskId(), error.getErrorMessage(), error.getErrorType());
            taskCallback.complete(
                    error.getErrorMessage() + " / " + error.getErrorType());
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse response) {
        onRangeError(response);
    }

    @Override
    public void onSuccess(SegmentResult result) {
        ((ScrubProgress) task.getProgress()).incrementFilesProcessed();
        ((ScrubProgress) task.getProgress()).addBytesProcessed(
                result.getBatch().getFileSize());
        // Counts the batch as one processed file with its file size in bytes, records a failure
        // reason, then moves the checkpoint.
        reportSegmentError(result);
        recordResult(result.getBatch());
    }

    private void reportSegmentError(SegmentResult result) {
        // A result without an error type is recorded as an inconsistent replica set reset; the
        // listed types map to their own reasons and any other type throws.
        if (result.getErrorType() == null) {
            ((ScrubProgress) task.getProgress()).recordFailure(ResetReason.INCONSISTENT_REPLICA_SET_RESET);
            return;
        }
        switch (result.getErrorType()) {
            case REPLICA_RESET_FAILED:
                ((ScrubProgress) task.getProgress()).recordFailure(ResetReason.REPLICA_CONSISTENCY_RESET_FAILURE);
                break;
            case EC_CATCHUP_FAILED:
                ((ScrubProgress) task.getProgress()).recordFailure(ResetReason.EC_REPAIR_FAILURE);
                break;
            case EC_STRIPE_REBUILD_FAILED:
                ((ScrubProgress) task.getProgress()).recordFailure(ResetReason.EC_REPAIR_FAILURE);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported error type: " + result.getErrorType());
        }
    }

    @Override
    public String describe(boolean verbose) {
        // Before startScan only the trace log is shown.
        return (rangeIterator == null ? "" : rangeIterator.describe(verbose))
                + traceLog;
    }

    private void recordResult(FileEntry batch) {
        // After the file is marked done, the checkpoint becomes whatever getLowestPending returns;
        // if that throws NoSuchElementException the stored checkpoint is left unchanged.
        rangeIterator.markDone(batch.getFileId());
        try {
            Long lastCheckpoint = (Long) rangeIterator.getLowestPending();
            task.getCheckpoint().setPosition(lastCheckpoint);
        } catch (NoSuchElementException ex) {
            // nothing to do
        }
    }

    @Override
    public void close() {
        traceLog.close();
    }
}
