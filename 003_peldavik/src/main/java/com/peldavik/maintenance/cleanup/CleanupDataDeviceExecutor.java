/*
 * Walks the files stored on one local device and removes the replicas their volume no longer
 * accounts for. setListener fetches the device from the registry, builds a PlacementRun over its
 * files and starts a FileProcessingPool, which calls scheduleFile for each entry. Each file goes
 * through the asynchronous lookUp, whose callback keeps the replica, deletes it or counts a
 * failure, then finishes the file in the pool. onExhausted and onError end the task through the
 * listener. close sets the closed flag, so files handed over afterwards are finished without a
 * lookup.
 */
package com.peldavik.maintenance.cleanup;

import com.peldavik.maintenance.progress.ProgressBase;

import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.PlacementRun;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.mrc.CorrectionResult;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.ProcessingCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Cleans up one local data device: every file the device holds is looked up at the metadata
 * service of its volume, and the replicas of files the metadata service no longer knows (ENOENT)
 * or whose volume no longer exists (the registry answers RPC_TARGET_DOES_NOT_EXIST, e.g. after
 * deleteVolume) are deleted from the device. A volume that is only unreachable keeps its data.
 */
public class CleanupDataDeviceExecutor implements TaskExecutor2, ProcessingCallback<FileEntry, Object> {
    /** Any valid free space limit: the lookup only tells whether the file still exists. */
    private static final double LOOKUP_FREE_SPACE_LIMIT = 0.9;
    /** The metadata service's answer for a stripe that does not use the device (FilePlacementEngine). */
    private static final String NOT_IN_STRIPE = "The device to replace is not in use anymore by this stripe";

    private final BlobBackedTask task;
    private final LocalRequestScheduler requestScheduler;
    private final UsageTracker metadata;
    private final DeviceManagerData registry;
    /**
     * Looked up by device id after registry.fetchDevices has run.
     */
    private final Map devices;
    /**
     * Shared with the PlacementRun and every lookup, and printed by describe.
     */
    private final LocalRegistry statusLog = new LocalRegistry();
    /**
     * Only the first device of the restriction list is cleaned; the descriptor must name at least
     * one.
     */
    private final long deviceId;

    private TaskListener listener;
    private StorageDevice device;
    private PlacementRun files;
    private FileProcessingPool<FileEntry, Object> pool;
    /**
     * Volatile because close can run on another thread than the pool callbacks.
     */
    private volatile boolean closed;

    public CleanupDataDeviceExecutor(BlobBackedTask task, LocalRequestScheduler requestScheduler,
            UsageTracker metadata, DeviceManagerData registry, Map devices) {
        this.task = task;
        this.requestScheduler = requestScheduler;
        this.metadata = metadata;
        this.registry = registry;
        this.devices = devices;
        this.deviceId = task.getTaskDescriptor().getRestrictToDevices(0);
    }

    @Override
    public void setListener(TaskListener listener) {
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        try {
            // An unreachable registry finishes the task with the error; an interrupt abandons it
            // and restores the thread's interrupt flag.
            registry.fetchDevices(task.getTaskDescriptor().getRestrictToDevicesList());
        } catch (IOException ex) {
            listener.finish("Registry Service unreachable: " + ex);
            return;
        } catch (InterruptedException ex) {
            listener.abort("Abandoned due to service shutdown.");
            Thread.currentThread().interrupt();
            return;
        }
        device = (StorageDevice) devices.get(deviceId);
        // A non-null result of checkAvailability is treated as the device being unavailable.
        if (device == null || device.checkAvailability(false) != null) {
            listener.abort("Abandoned because the device '" + deviceId + "' is not available.");
            return;
        }
        try {
            // A failure to set up the file listing finishes the task with the error's message
            // instead of starting the pool.
            files = new PlacementRun(task.getTaskDescriptor().getTaskId(), task.getTaskDescriptor().getTaskPriority(),
                    null, requestScheduler, device, metadata, statusLog, "", deviceId,
                    new PlacementConstraints(task.getTaskDescriptor()));
        } catch (ErrorResponseException ex) {
            listener.finish(ex.getErrorResponse().getErrorMessage());
            return;
        }
        pool = new FileProcessingPool<>(files, this, null);
        pool.scheduleFill();
    }

    @Override
    public void scheduleFile(final FileEntry file) {
        // After close, each file is still finished so the pool can drain without further lookups.
        if (closed) {
            pool.finish(file.getId());
            return;
        }
        // The lookup starts at the stripe recorded in the entry.
        lookUp(file, file.getStripe().getStripeId());
    }

    /**
     * Asks the volume whether the segment's stripe still uses this device. The device does not
     * know which stripe of an erasure-coded segment it holds: where the stripe does not use the
     * device, the next one is asked, until the segment has no more stripes (ENOENT).
     */
    private void lookUp(final FileEntry file, final long stripeId) {
        // The free space limit and the empty exclusion list are passed only to satisfy the call.
        metadata.findSuitableDevice(file.getVolumeId(), file.getGlobalFileId(), file.getStripe().getSegmentOffset(),
                stripeId, file.getFileSize(), deviceId,
                LOOKUP_FREE_SPACE_LIMIT, Collections.<Long>emptyList(), statusLog,
                new ResultHandler<CorrectionResult, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(CorrectionResult result) {
                        // The file is known to its volume: the replica stays.
                        progress().incrementFilesProcessed();
                        pool.finish(file.getId());
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        // When the stripe does not use the device, the next stripe id is asked,
                        // e.g. 4 then 5, and the file is not finished yet; the chain ends at a
                        // different answer.
                        if (error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT
                                && error.getErrorMessage().contains(NOT_IN_STRIPE)) {
                            lookUp(file, stripeId + 1);
                            return;
                        }
                        // Only a missing file or a missing volume leads to deletion; any other
                        // error keeps the replica and counts as failed. Both paths then count the
                        // file as processed and finish it.
                        if (error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT
                                || error.getErrorType() == RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST) {
                            deleteReplica(file);
                        } else {
                            Logging.logMessage(Logging.LEVEL_WARN, this, "Task %s could not check file %s: %s / %s",
                                    task.getTaskDescriptor().getTaskId(), file.getGlobalFileId(),
                                    error.getErrorMessage(), error.getErrorType());
                            progress().incrementFilesFailed();
                        }
                        progress().incrementFilesProcessed();
                        pool.finish(file.getId());
                    }
                });
    }

    private void deleteReplica(FileEntry file) {
        try {
            device.delete((String) file.getId(), 0);
            // Bytes and successes are counted only after the delete returned without error.
            progress().addBytesProcessed(file.getFileSize());
            progress().incrementFilesSucceeded();
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Task %s could not delete orphaned file %s: %s",
                    task.getTaskDescriptor().getTaskId(), file.getGlobalFileId(), ex);
            progress().incrementFilesFailed();
        }
    }

    private ProgressBase progress() {
        return (ProgressBase) task.getProgress();
    }

    @Override
    public void onExhausted() {
        // A closed task does not report success.
        if (!closed) {
            listener.finish(null);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        listener.finish(error.getErrorMessage() + " / " + error.getErrorType());
    }

    @Override
    public String describe(boolean showProgress) {
        // Read once into a local because the pool is null until setListener has started it.
        FileProcessingPool current = pool;
        return "Cleanup of data device " + deviceId + "<br>\n" + statusLog
                + (current == null ? "" : "<br>\n" + current.describeState(showProgress));
    }

    @Override
    public void close() {
        // The flag is set first so pending callbacks and scheduleFile see it; the listing is
        // closed only if it was created.
        closed = true;
        statusLog.close();
        if (files != null) {
            files.close();
        }
    }
}
