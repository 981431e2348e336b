/*
 * Runs placement enforcement over the one volume named in a maintenance task descriptor.
 * setListener must be called once: it reads the settings and device restriction, checks the
 * minimum sequence number and the volume, and then either requests per-failure-domain counts first
 * or calls initialize directly. initialize requests the volume's metadata layout version.
 * startPlacement builds a FileProcessingPool whose items come back through onItem, and each item
 * gets its own FilePlacementEnforcer that reports to one shared callback. processResult and
 * processState turn each file outcome into progress counters, and advancePlacement frees the file
 * and moves the blob cursor. onExhausted publishes accounting for the volume and finishes the
 * task.
 */
package com.peldavik.placement.enforce;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.client.ForwardingClient;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.accounting.AccountingPublisher;
import com.peldavik.metadata.volumes.VolumeRegistry;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.Collections;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Maintenance task that enforces the placement policy on the files of a volume.
 */
public class EnforcePlacementTask implements TaskExecutor2, ProcessingCallback {
    /**
     * Package-visible because VolumeCountCallback reads the task's progress counters through it.
     */
    final BlobBackedTask task;
    private final MetadataRequestFactory metadataService;
    private final CopyRateLimiter copyRateLimiter;
    private final LocalRegistry placementManager;
    private final DeviceRegistry sequencer;
    private final VolumeRegistry volumeRestrictor;
    private final ForwardingClient replicaClient;
    private final RemoteEcRequestDispatcher volumeInfo;
    private final AccountingPublisher fileService;
    /**
     * Built once in the constructor and handed to every FilePlacementEnforcer, so all file
     * outcomes arrive at one handler bound to this task.
     */
    private final ResultHandler callback;
    
    /**
     * Null until setListener runs; the asserts there rely on this to detect a second start.
     */
    private TaskListener taskReporter;
    private MAINTENANCEDATAMODEL$EnforcePlacementSettings settings;
    private ImmutableSet restrictedDevices;
    /**
     * Null until startPlacement; describe and advancePlacement depend on it being set by then.
     */
    private FileProcessingPool placementQueue;
    
    public EnforcePlacementTask(BlobBackedTask task, LocalRegistry placementManager, MetadataRequestFactory metadataService, CopyRateLimiter copyRateLimiter,
        DeviceRegistry sequencer, VolumeRegistry volumeRestrictor, ForwardingClient replicaClient, RemoteEcRequestDispatcher volumeInfo,
        AccountingPublisher fileService) {
        this.task = task;
        this.placementManager = placementManager;
        this.metadataService = metadataService;
        this.copyRateLimiter = copyRateLimiter;
        this.sequencer = sequencer;
        this.volumeRestrictor = volumeRestrictor;
        this.replicaClient = replicaClient;
        this.volumeInfo = volumeInfo;
        this.fileService = fileService;
        this.callback = new FileEnforcementCallback(this);
    }
    
    @Override
    public void setListener(TaskListener reporter) {
        // With assertions enabled, a second call fails here instead of overwriting the listener,
        // settings and device set of a running task.
        assert taskReporter == null : "Task already started.";
        assert settings == null : "Task already started.";
        assert restrictedDevices == null : "Task already started.";
        
        taskReporter = reporter;
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = task.getTaskDescriptor();
        settings = descriptor.getEnforcePlacementSettings();
        // Copied into an immutable set so every later request sees the same device restriction.
        restrictedDevices = ImmutableSet.copyOf(descriptor.getRestrictToDevicesList());
        try {
            // Either call can throw ErrorResponseException. The error goes to onError, which
            // aborts or finishes the task, and the return keeps the count and layout requests from
            // starting.
            sequencer.setSequenceNumber(descriptor.getMinimumUpdateLogSequenceNumber());
            volumeRestrictor.verifyVolume(descriptor.getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException exc) {
            onError(exc.getErrorResponse());
            return;
        }
        // If the progress already holds collected metrics, the count request is skipped. Otherwise
        // the counts are fetched first. With a target failure-domain type set, the request uses
        // FAILURE_DOMAIN_TARGET_DEMAND and passes that type; otherwise it uses PHYSICAL with a
        // null type.
        if (!((PlacementProgress) task.getProgress()).getCounters().hasCollectedMetrics()) {
            metadataService.getSizeAndFileCountByFailureDomain(descriptor.getRestrictToVolumesBytes(0), settings.hasTargetFailureDomainType() ? ReplicaPlacement.FAILURE_DOMAIN_TARGET_DEMAND : ReplicaPlacement.PHYSICAL,
                restrictedDevices,
                settings.hasTargetFailureDomainType() ? settings.getTargetFailureDomainType() : null, new VolumeCountCallback(this));
        }
        else {
            initialize();
        }
    }

    /**
     * Reached from setListener, or from VolumeCountCallback once counts are stored for a non-empty
     * volume.
     */
    final void initialize() {
        metadataService
                .getMetadataLayoutVersion(task.getTaskDescriptor().getRestrictToVolumes(0), new MetadataLayoutCallback(this));
    }
    
    /**
     * The submitter covers the restricted volume and devices, uses the blob's total segment count
     * and the tiering-only flag, and is stored on the progress before the pool uses it. The
     * comparator sets the order in which the pool hands out files, and scheduleFill starts
     * delivering them to onItem.
     */
    void startPlacement(Comparator<PlacementFile> comparator) {
        TaskSubmitter submitter = metadataService.newFailureDomainReplicaSetRequest(task.getTaskDescriptor().getRestrictToVolumesBytes(0),
                restrictedDevices, task.getBlob().getTotalSegments(), settings.getTieringOnly(),
                settings.hasTargetFailureDomainType() ? settings.getTargetFailureDomainType()
                        : null);
        ((PlacementProgress) task.getProgress()).setSubmitter(submitter);
        placementQueue = new FileProcessingPool(submitter, this, comparator);
        placementQueue.scheduleFill();
    }

    /**
     * Each file gets a fresh enforcer, so per-file state never leaks between files. The
     * skip-delete flag for drain-mode devices comes from the task settings.
     */
    public void enforceFile(PlacementFile nextFile) {
        FilePlacementEnforcer fileEnforcer = new FilePlacementEnforcer(nextFile, metadataService, copyRateLimiter, replicaClient,
            placementManager, volumeInfo, settings.getSkipDeleteForDrainModeDevices(), (ProgressBase) task.getProgress(), callback);
        fileEnforcer.enforce();
    }

    @Override
    public void onExhausted() {
        // Publishes accounting for the single restricted volume before finishing. A null finish
        // message means the task completed without error.
        fileService.publish(Collections.singleton(task.getTaskDescriptor().getRestrictToVolumesBytes(0)));
        taskReporter.finish(null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // A possible database failover aborts the task so it can be restarted elsewhere. Any other
        // error finishes the task with the text "message / type".
        if (ReadTransaction.isFailoverError(errorResponse)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "Enforce placement task '%s' abandoned because of a possible database failover: %s / %s",
                task.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(), errorResponse.getErrorType());
            taskReporter.abort("Abandoned to be restarted elsewhere, because " + errorResponse.getErrorMessage() + " / " +
                errorResponse.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Enforce file placement task '%s' failed because of the unrecoverable error: %s / %s",
                task.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(), errorResponse.getErrorType());
            taskReporter.finish(errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
        }
    }

    /**
     * A deleted file is checked with verifyPlacement first, and DeletedFileCallback holds the
     * result until that reply arrives. Every other result is recorded at once.
     */
    void processResult(final PlacementState result) {
        if (result.getDeleted()) {
            metadataService.verifyPlacement(result.getFile().getVolumeUuid(), result.getFile().getFileId(), restrictedDevices, new DeletedFileCallback(this, result));
        } else {
            processState(result);
        }
    }

    @Override
    public String describe(boolean verbose) {
        // Before startPlacement there is no pool, so only the placement manager's text is
        // returned.
        return (placementQueue == null ? "" : placementQueue.describeState(verbose)) + placementManager;
    }

    /**
     * Records the result in the internal model.
     */
    void processState(final PlacementState result) {
        // A gone file only frees its slot and touches no counters. A retry is counted and freed.
        // Anything else counts one processed file plus its size; for example, a 4096-byte file in
        // state OK adds 1 file and 4096 bytes, records the status and advances. A replica mismatch
        // without an error message goes to reportReplicaFailure instead, and this method does not
        // advance that file.
        if (result.getFileGone()) {
            advancePlacement(result.getFile());
        } else if (result.getRetry()) {
            ((PlacementProgress) task.getProgress()).countRetry();
            advancePlacement(result.getFile());
        } else {
            ((PlacementProgress) task.getProgress()).incrementFilesProcessed();
            ((PlacementProgress) task.getProgress()).addBytesProcessed(result.getFile().getFileSize());
            // Strings.isNullOrEmpty treats both null and "" as no error message.
            if (Strings.isNullOrEmpty(result.getErrorMessage()) && result.getReplicaMismatch()) {
                ((PlacementProgress) task.getProgress()).reportReplicaFailure(result.getFile(), createFileCallback(result.getFile()));
            } else {
                ((PlacementProgress) task.getProgress()).setStatus(result.getState());
                advancePlacement(result.getFile());
            }
        }
    }

    private ResultHandler createFileCallback(PlacementFile file) {
        // Binds the file to the callback so the replica-failure report can refer to that file when
        // it completes.
        return new FilePlacementCallback(this, file);
    }

    /**
     * Removes the file from the pool, then stores the pool's first remaining key as the blob
     * cursor. For example, if file 7 finishes while 12 and 20 are still pending and 12 comes
     * first, the cursor becomes 12. When first throws NoSuchElementException, the cursor keeps its
     * previous value.
     */
    void advancePlacement(PlacementFile file) {
        placementQueue.finish(file.getFileId());
        try {
            task.getBlob().setCursor((Long) placementQueue.first());
        } catch (NoSuchElementException exc) {
            // ignore
        }
    }

    @Override
    public void close() {
        // Releases the placement manager and the replica client that were handed in through the
        // constructor.
        placementManager.close();
        replicaClient.release();
    }

    @Override
    public void onItem(KeyedItem item) {
        // Pool items are expected to be PlacementFile; any other KeyedItem fails with
        // ClassCastException here.
        enforceFile((PlacementFile) item);
    }
}
