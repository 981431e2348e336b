/*
 * Deletes the data of files that exist only in a snapshot of the single volume named by the task
 * descriptor, inside one isolated volume transaction that is committed at the end. setListener
 * starts either a size and file-count estimation or, when metrics were already collected,
 * createTransaction; deleteSnapshotFiles then feeds snapshot entries through a FileProcessingPool
 * whose onItem calls start storage deletions. onFileDeleted records progress and advances the
 * resume position in the task blob, and onExhausted commits, reopening and rescanning after an
 * aborted commit. The transaction, snapshot and pendingOperations fields are shared with
 * SnapshotCloseTask, which close runs on the executor.
 */
package com.peldavik.snapshotdeletion;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Task which deletes the files that only exist in a snapshot of one volume, using a volume
 * transaction, and commits the transaction once all entries were processed.
 */
public class SnapshotDeletionTask
        implements
        TaskExecutor2,
        ProcessingCallback {

    final BlobBackedTask task;

    /** Number of aborted volume transaction creations. */
    private int abortedCreations;
    /** Number of aborted volume transaction commits. */
    private int abortedCommits;

    /** Registry of the file data deletions. */
    final LocalRegistry pendingOperations;

    /** Deletes the file data on the storage devices. */
    private final CopyRateLimiter storageClient;

    /** Tracks the number of outstanding file-data deletions. */
    private final Set<FileEntry> filesInFlight;

    /** Non-null only while executing a transaction. */
    MetadataSession transaction;

    /** The volume the task is restricted to. */
    private final ByteString volumeId;

    private final MetadataRequestFactory metadataService;

    private TaskListener taskHandle;

    private final TaskExecutor executorService;

    private final VolumeManager transactionFactory;

    /**
     * Only read by describe.
     */
    private DeletionPhase phase;

    private FileProcessingPool fileDeleter;
    /**
     * Package-visible because SnapshotCloseTask closes it.
     */
    SnapshotEntryDeleter snapshot;

    public SnapshotDeletionTask(
            BlobBackedTask task,
            MetadataRequestFactory metadataServiceFactory,
            VolumeManager transactionFactory,
            CopyRateLimiter storageServiceClient,
            TaskExecutor executorService) {
        assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1
                : "Must restrict to exactly one volume.";
        this.task = task;
        this.metadataService = metadataServiceFactory;
        this.transactionFactory =
                transactionFactory;
        this.storageClient = storageServiceClient;
        this.executorService = executorService;
        // Restriction index 0 is the only one, as the assertion above requires.
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
        pendingOperations = new LocalRegistry();
        // A concurrent set, so additions, removals and the iteration in describe can overlap.
        filesInFlight = Sets.newConcurrentHashSet();
        phase = DeletionPhase.INITIALIZED;
    }

    @Override
    public void setListener(TaskListener listener) {
        // The listener is set once; failTask and onExhausted need it to end the task.
        assert taskHandle == null : "Task already started.";
        this.taskHandle = listener;

        // We might have resumed, so only calculate the estimations if we don't have them.
        EraseSnapshotProgress progress = (EraseSnapshotProgress)task.getProgress();
        // Collected metrics mean a resumed run, so the estimation is skipped and deletion starts
        // at the blob's resume position.
        if (!progress.hasCollectedMetrics()) {
            determineSizeAndFileCount();
        } else {
            createTransaction();
        }
    }

    private void determineSizeAndFileCount() {
        phase = DeletionPhase.DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION;
        // The result is handled by SizeEstimationCallback, which receives this task.
        metadataService.getSizeAndFileCount(
                volumeId, ReplicaPlacement.PHYSICAL,
                Collections.emptySet(), new SizeEstimationCallback(this));

    }

    final void createTransaction() {
        phase = DeletionPhase.CREATING_TRANSACTION;
        // Any earlier transaction must be closed and cleared first; onExhausted does so before
        // calling here again.
        assert (transaction == null) : transaction;
        // A null from openVolume counts as an aborted creation and is retried at once with no
        // pause; only an ErrorResponseException leaves the loop early, by failing the task.
        while (transaction == null) {
            try {
                transaction =
                        transactionFactory.openVolume(volumeId, IsolationMode.ISOLATED);
                if (transaction == null) {
                    abortedCreations++;
                }
            } catch (
                    Exception e) {
                // openVolume fails with an undeclared ErrorResponseException.
                if (!(e instanceof ErrorResponseException)) {
                    // Other exceptions propagate unchanged to the caller.
                    throw e;
                }
                failTask("creating database transaction", ((ErrorResponseException) e).getErrorResponse());
                return;
            }
        }
        // Reached only with an open transaction.
        deleteSnapshotFiles();
    }

    private void deleteSnapshotFiles() {
        phase = DeletionPhase.DELETING_SNAPSHOT_WITH_FILES;
        // Read & process all entries of the volume at snapshot version.
        try {
            // Starting at the stored resume position lets a resumed or retried run skip entries
            // already finished.
            snapshot = metadataService.newSnapshotEntryDeleter(volumeId, task.getBlob().getResumePosition());
            snapshot.open(transaction);
            // This task is the pool's ProcessingCallback: entries arrive in onItem, the end in
            // onExhausted, iteration errors in onError.
            fileDeleter = new FileProcessingPool(snapshot, this, null);
            // Deletions begin as the pool hands out entries, not within this call.
            fileDeleter.scheduleFill();
        } catch (Exception e) {
            if (!(e instanceof ErrorResponseException)) {
                throw e;
            }
            // The task ends here; no deletions were scheduled.
            failTask("while setting up snapshot file deletion", ((ErrorResponseException) e).getErrorResponse());
        }
    }

    public void scheduleFileDeletion(FileEntry fileEntry) {
        // Added before the call so describe lists the file while its deletion is outstanding;
        // onFileDeleted removes it.
        filesInFlight.add(fileEntry);
        // Registering in pendingOperations lets SnapshotCloseTask release outstanding deletions.
        storageClient.deleteFileData(
                fileEntry.getFileStorageDescriptor(), pendingOperations, false,
                new SnapshotFileDeletionCallback(this, fileEntry));
    }

    void onFileDeleted(FileEntry fileEntry,
            BatchResult r) {
        filesInFlight.remove(fileEntry);

        // Zero failures records the file size as deleted; any failure records the failing devices
        // instead; either way the entry is finished, so it is not retried in this run.
        if (r.getFailureCount() <= 0) {
            EraseSnapshotProgress progress = (EraseSnapshotProgress)task.getProgress();
            progress.recordFileDeleted(fileEntry.getSizeBytes());
        } else {
            ((EraseSnapshotProgress)task.getProgress()).recordReplicaErrors(
                    fileEntry.getFileId(), r);
        }

        // Mark the entry as processed.
        fileDeleter.finish(fileEntry.getKey());

        // Remember the first pending entry in the task blob.
        try {
            // When no entry is pending, first() throws NoSuchElementException and the stored
            // position stays as it was.
            task.getBlob().updateResumePosition(((EntryKey) fileDeleter.first()).getKeyBytes());
        } catch (
                NoSuchElementException e) {
            // No pending entry left.
        }
    }

    /** Called when all entries were processed. */
    @Override
    public void onExhausted() {
        // No commit is attempted; the task finishes without a message, unlike failTask, which
        // always passes one.
        if (transaction == null) {
            // We are done with the task execution because we resumed and have no more file to
            // delete.
            phase = DeletionPhase.FINISHED;
            taskHandle.finish(null);
        } else {
            phase = DeletionPhase.FINISHING_TRANSACTION;
            // The loop exits normally only after a successful commit; an abort leaves through
            // createTransaction, which reopens and rescans from the stored resume position, so the
            // commit is tried again on the next onExhausted.
            while (true) {
                try {
                    transaction.commit();
                    transaction = null; // Prevent TXN.close()
                    break;
                } catch (
                        TransactionAbortException tae) {
                    // Closed and cleared so the assertion in createTransaction holds and
                    // SnapshotCloseTask does not close it again.
                    transaction.close();
                    transaction = null; // Prevent TXN.close()
                    abortedCommits++;
                    try {
                        // A 10 ms pause before reopening; an interrupt becomes an
                        // INTERNAL_SERVER_ERROR that fails the task.
                        pauseBriefly();
                    } catch (
                            ErrorResponseException e) {
                        failTask(
                                "snapshot deletion & commit",
                                e.getErrorResponse());
                        return;
                    }
                    createTransaction();
                    return;
                } catch (
                        Exception e) {
                    // commit fails with an undeclared ErrorResponseException.
                    if (!(e instanceof ErrorResponseException)) {
                        // Other exceptions propagate unchanged to the caller.
                        throw e;
                    }
                    failTask("snapshot deletion & commit", ((ErrorResponseException) e).getErrorResponse());
                    return;
                }
            }
            phase = DeletionPhase.FINISHED;
            taskHandle.finish(null);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // Errors reported by the pool while iterating entries end the task.
        failTask("while iterating files", error);
    }

    /**
     * Sets the phase to FINISHED and ends the task in one of two ways: errors accepted by
     * RpcChecks.shouldAbandon abort it with an error log, any other error finishes it with a
     * warning and a message built from the error text and type.
     */
    void failTask(String where, RPC$RPCHeader$ErrorResponse error) {
        phase = DeletionPhase.FINISHED;
        if (RpcChecks.shouldAbandon(error)) {
            Logging.logMessage(
                    Logging.LEVEL_ERROR,
                    this,
                    getLogPrefix() + "abandoned %s because of the unrecoverable error: %s / %s",
                    where,
                    error.getErrorMessage(),
                    error.getErrorType());
            taskHandle.abort(
                    "Abandoned "
                            + where
                            + " because of the unrecoverable error "
                            + error.getErrorMessage()
                            + " / "
                            + error.getErrorType());
        } else {
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    getLogPrefix() + "failed %s because of the unrecoverable error: %s", where,
                    error
            );
            taskHandle.finish(
                    "Failed " + where + ": " + error.getErrorMessage() + " / " + error.getErrorType());
        }
    }

    private String getLogPrefix() {
        // The volume id bytes are decoded as UTF-8 for the log prefix.
        return "Deleting snapshots of volume " + volumeId.toStringUtf8() + " ";
    }

    private void pauseBriefly() throws ErrorResponseException {
        try {
            // The pause is 10 milliseconds.
            Thread.sleep(10L);
        } catch (
                InterruptedException e) {
            throw new ErrorResponseException(RPC$ErrorType
                    .INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @Override
    public void close() {
        // Release runs on the executor, not on the caller's thread.
        executorService.execute(new SnapshotCloseTask(this));
    }

    @Override
    public String describe(boolean verbose) {
        // Lines are separated by "<br>\n"; the verbose form adds the in-flight files and failing
        // device ids.
        StringBuilder b =
                new StringBuilder();
        b.append("Phase: ");
        b.append(phase);
        b.append("<br>\n");

        b.append("Number of aborted volume transaction creations: ");
        b.append(abortedCreations);
        b.append("<br>\n");

        b.append("Number of aborted volume transaction commits: ");
        b.append(abortedCommits);
        b.append("<br>\n");

        b.append("Number of files with deletions in flight: ");
        b.append(filesInFlight.size());
        b.append("<br>\n");

        b.append("Number of devices with replica deletion errors: ");
        // buildProgress derives this count from the tracked device set.
        b.append(((EraseSnapshotProgress)task.getProgress()).buildProgress()
                .getEraseSnapshotProgress().getDevicesWithReplicaDeletionError());
        b.append("<br>\n");

        if (verbose) {
            b.append("<br>\n");
            b.append("Files with deletions in flight:");
            // Iterating the concurrent set while callbacks remove entries does not throw.
            for (FileEntry fileEntry : filesInFlight) {
                b.append("<br>\n");
                b.append(fileEntry.toString());
            }
            b.append("<br>\n");
            b.append("<br>\n");

            b.append("Device IDs with replica deletion errors:");
            for (Long id :
                    ((EraseSnapshotProgress)task.getProgress()).buildProgress()
                            .getEraseSnapshotProgress()
                            .getDeviceIdsWithReplicaDeletionErrorList()) {
                b.append("<br>\n");
                b.append(Long.toString(id));
            }
            b.append("<br>\n");
        }

        return b.toString();
    }

    /**
     * ProcessingCallback.
     */
    @Override
    public void onItem(KeyedItem keyedItem) {
        // Every item the pool hands out is treated as a FileEntry.
        scheduleFileDeletion((FileEntry) keyedItem);
    }
}
