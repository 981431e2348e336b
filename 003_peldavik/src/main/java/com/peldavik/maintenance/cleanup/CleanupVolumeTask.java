/*
 * Runs two paged cleanup phases as a chain of asynchronous callbacks: each successful page either
 * stores its continuation in the task blob and requests the next page, or moves to the next phase.
 * setListener chooses the starting phase from the blob's tail. close stops the next page from
 * being requested, while a request in flight still calls back. A failure in either phase ends the
 * task through failTask, which abandons or finishes it depending on ReadTransaction.shouldAbandon.
 */
package com.peldavik.maintenance.cleanup;

import com.peldavik.maintenance.progress.ProgressBase;

import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.cleanup.DirectoryCleanupStats;
import com.peldavik.metadata.cleanup.VolumeCleanupStats;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Cleans up the metadata of one volume page by page: first the file id index, then the directory
 * tree. The position is kept in the task blob (head: next file id, tail: 1 once the directory
 * tree phase started, payload: its next key), so a restarted task continues where it stopped.
 */
public class CleanupVolumeTask implements TaskExecutor2 {
    /**
     * Entries per request, configurable, 1000 by default.
     */
    private static final IntegerConstant PAGE_SIZE = new IntegerConstant("task.cleanupVolume.pageSize", 1000);

    private final BlobBackedTask task;
    private final MetadataRequestFactory metadata;
    /**
     * Only the first volume of the restriction list is cleaned.
     */
    private final ByteString volumeId;
    private TaskListener listener;
    private volatile boolean closed;
    /**
     * Volatile because describe reads it from other threads while callbacks update it.
     */
    private volatile String phase = "not started";

    public CleanupVolumeTask(BlobBackedTask task, MetadataRequestFactory metadata) {
        this.task = task;
        this.metadata = metadata;
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public void setListener(TaskListener listener) {
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        // A tail of 0 means the file id index phase has not completed, so it resumes from the
        // stored head.
        if (task.getBlob().getTail() == 0) {
            cleanupFileIdIndex();
        } else {
            cleanupDirectoryTree();
        }
    }

    private void cleanupFileIdIndex() {
        // Checked before each page, so closing stops the chain at the next page boundary.
        if (closed) {
            return;
        }
        phase = "file id index from file " + task.getBlob().getHead();
        metadata.cleanupFileIdIndex(volumeId, PAGE_SIZE.get(), task.getBlob().getHead(),
                new ResultHandler<VolumeCleanupStats, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(VolumeCleanupStats stats) {
                        count(stats.getProcessedCount());
                        // A null continuation ends the index phase; the tail is set to 1 before
                        // the directory phase starts so a restarted task skips the index.
                        if (stats.getContinuation() == null) {
                            task.getBlob().setTail(1);
                            cleanupDirectoryTree();
                        } else {
                            // The head is advanced before the next request, so a restart resumes
                            // at the following page rather than repeating this one.
                            task.getBlob().setHead(stats.getContinuation());
                            cleanupFileIdIndex();
                        }
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        failTask("cleaning up the file id index", error);
                    }
                });
    }

    private void cleanupDirectoryTree() {
        if (closed) {
            return;
        }
        phase = "directory tree";
        metadata.cleanupDirTreeIndex(volumeId, false, PAGE_SIZE.get(), task.getBlob().getPayload(),
                new ResultHandler<DirectoryCleanupStats, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(DirectoryCleanupStats stats) {
                        count(stats.getScannedEntries());
                        // The last directory page completes the task with no error message.
                        if (stats.getContinuation() == null) {
                            phase = "done";
                            listener.finish(null);
                        } else {
                            task.getBlob().setPayload(stats.getContinuation());
                            cleanupDirectoryTree();
                        }
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        failTask("cleaning up the directory tree", error);
                    }
                });
    }

    private void count(long entries) {
        ProgressBase progress = (ProgressBase) task.getProgress();
        // One increment per entry, e.g. a page of 1000 entries makes 1000 calls.
        for (long i = 0; i < entries; i++) {
            progress.incrementFilesProcessed();
        }
    }

    private void failTask(String where, RPC$RPCHeader$ErrorResponse error) {
        String message = "Failed " + where + ": " + error.getErrorMessage() + " / " + error.getErrorType();
        // shouldAbandon decides between abandoning the task and finishing it with the error.
        if (ReadTransaction.shouldAbandon(error)) {
            listener.abort(message);
        } else {
            listener.finish(message);
        }
    }

    @Override
    public String describe(boolean showProgress) {
        // Progress details are appended only when requested.
        return "Cleaning up " + phase + (showProgress ? ", " + ((ProgressBase) task.getProgress()).describe() : "");
    }

    @Override
    public void close() {
        closed = true;
    }
}
