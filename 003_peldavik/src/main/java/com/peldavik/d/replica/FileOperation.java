package com.peldavik.d.replica;

import com.peldavik.data.StorageDevice;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Handles a file of the rebalance task that did not pass the placement check. A replica set that
 * does not match the policy is corrected as the file's corrections say (a replica added on the
 * chosen device, the one on the purged device removed); a file or replica the metadata does not
 * know ends with the matching abort code. The callback gets a {@link FileOpResult}.
 */
class FileOperation {

    private final String taskId;
    private final FileEntry file;
    private final UsageTracker usageTracker;
    private final CopyRateLimiter storage;
    private final LocalRegistry statusLog;
    private final PlacementConstraints placementConstraints;
    private final ResultHandler callback;
    private long startMs;
    private PlacementContext placement;

    FileOperation(String taskId, int taskPriority, Integer workPriority, FileEntry file,
            LocalRequestScheduler placementPolicy, UsageTracker usageTracker, CopyRateLimiter storage,
            LocalRegistry statusLog, StorageDevice targetDevice, PlacementConstraints placementConstraints,
            ResultHandler callback) {
        this.taskId = taskId;
        this.file = file;
        this.usageTracker = usageTracker;
        this.storage = storage;
        this.statusLog = statusLog;
        this.placementConstraints = placementConstraints;
        this.callback = callback;
    }

    /** Starts the work on the file; the callback is completed once it is done. */
    void drain() {
        startMs = System.currentTimeMillis();
        MRCMANAGEMENT$Condition condition = file.getPlacementCheck();
        PlacementError abortCode = getAbortCode(condition);
        if (abortCode != null) {
            finish(abortCode, Collections.<Long>emptySet(), 0, null);
            return;
        }
        List<MRCMANAGEMENT$ReplicaCorrection> corrections = file.getCorrections();
        if (condition != MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY
                || file.getFileStorageDescriptor() == null || corrections.isEmpty()) {
            finish(PlacementError.REPLICA_PLACING_FAILED, Collections.<Long>emptySet(), 0,
                    "no correction for " + file + " in condition " + condition);
            return;
        }
        for (MRCMANAGEMENT$ReplicaCorrection correction : corrections) {
            if (correction.getAction() == MRCMANAGEMENT$ReplicaCorrection$Action.ADD
                    && !placementConstraints.allowsTarget(correction.getTargetDeviceId())) {
                finish(PlacementError.REPLICA_PLACING_FAILED, Collections.<Long>emptySet(), 0,
                        "device " + correction.getTargetDeviceId() + " may not take replicas of task " + taskId);
                return;
            }
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Task %s corrects the replicas of %s: %s", taskId, file, corrections);
        placement = new PlacementContext(file, corrections, usageTracker, storage, statusLog, new PlacementDone());
        placement.processNext();
    }

    /**
     * Reports the file's result. Each placed replica is the whole file read from the other
     * replicas and written to its new device.
     */
    private void finish(PlacementError resultCode, Set<Long> placedDevices, long clearedDiskSpace, String details) {
        long copiedBytes = placedDevices.size() * file.getFileSize();
        callback.succeed(new FileOpResult(resultCode, placedDevices, clearedDiskSpace, details,
                copiedBytes, copiedBytes, placedDevices.size(), System.currentTimeMillis() - startMs));
    }

    /** The code a file ends with when the metadata does not know it, its volume or its replica. */
    static PlacementError getAbortCode(MRCMANAGEMENT$Condition condition) {
        switch (condition) {
            case FILE_UNKNOWN_TO_VOLUME:
                return PlacementError.FILE_UNKNOWN_TO_VOLUME;
            case VOLUME_UNKNOWN:
                return PlacementError.FILE_VOLUME_DELETED;
            case FILE_ORPHANED:
                return PlacementError.ORPHANED_FILE;
            case DEVICE_NOT_IN_XLOC:
                return PlacementError.REPLICA_UNKNOWN_TO_FILE;
            case SEGMENT_NOT_IN_LAYOUT:
                return PlacementError.SEGMENT_UNKNOWN_TO_LAYOUT;
            default:
                return null;
        }
    }

    /** Turns the outcome of the corrections into the file's result. */
    private final class PlacementDone extends ResultHandler<RebalanceOutcome, RPC$RPCHeader$ErrorResponse> {
        @Override
        public void onSuccess(RebalanceOutcome outcome) {
            String details = outcome.isTargetUnavailable() ? "target device not available"
                    : outcome.isReplicaSetOutdated() ? "replica set outdated" : outcome.getErrorMessage();
            finish(outcome.getFailureReason(), placement.getPlacedDevices(), outcome.getClearedDiskSpace(), details);
        }

        @Override
        public void onFailure(RPC$RPCHeader$ErrorResponse error) {
            callback.fail(error);
        }
    }

}
