/*
 * Walks every file of one volume through a FileProcessingPool. For each file whose condition is
 * RETENTION_EXPIRED and that carries retention data, it sends one request through the client and
 * counts the outcome in the task's ProgressBase. setListener must be called once and first,
 * because it builds the pool. The pool hands files back through onItem and reports its end through
 * onExhausted or onError. Each path through onItem releases the file with pool.finish once. The
 * volatile done flag, set by the end callbacks and by close, lets the listener hear one outcome
 * and turns later files into plain counts.
 */
package com.peldavik.maintenance.retention;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.ProcessingCallback;

/**
 * Removes the data kept for files of one volume whose retention period has expired: the
 * placement check of every file names them, and each one's retained entry is unlinked.
 */
public class RetentionCleanupTask implements TaskExecutor2, ProcessingCallback {
    private final BlobBackedTask task;
    private final MetadataRequestFactory metadata;
    private final ForwardingClient client;
    private final ByteString volumeId;
    private TaskListener listener;
    private FileProcessingPool pool;
    private volatile boolean done;

    public RetentionCleanupTask(BlobBackedTask task, MetadataRequestFactory metadata, ForwardingClient client) {
        this.task = task;
        this.metadata = metadata;
        this.client = client;
        // Only the first volume of the descriptor is used; the descriptor must name at least one,
        // since protobuf's indexed getter throws on an empty list.
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public void setListener(TaskListener listener) {
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        // The pool exists only from here on; describe treats a null pool as not started.
        pool = new FileProcessingPool(metadata.newVolumeReplicaSetRequest(volumeId, 0L), this, null);
        pool.scheduleFill();
    }

    @Override
    public void onItem(KeyedItem item) {
        final PlacementFile file = (PlacementFile) item;
        final ProgressBase progress = (ProgressBase) task.getProgress();
        // Files that are not expired or have nothing retained, and every file after done is set,
        // count as processed but neither succeeded nor failed, and are released at once.
        if (done || file.getCondition() != MRCMANAGEMENT$Condition.RETENTION_EXPIRED || !file.hasRetentionData()) {
            progress.incrementFilesProcessed();
            pool.finish(file.getKey());
            return;
        }
        client.sendOffsetRequest(file.getVolumeUuid(), file.getEpoch(), file.getCookie(), file.getFileId(),
                new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(Object result) {
                        progress.incrementFilesProcessed();
                        progress.incrementFilesSucceeded();
                        // Bytes are added only on success, so a failed file adds none.
                        progress.addBytesProcessed(file.getFileSize());
                        pool.finish(file.getKey());
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        progress.incrementFilesProcessed();
                        progress.incrementFilesFailed();
                        pool.finish(file.getKey());
                    }
                });
    }

    @Override
    public synchronized void onExhausted() {
        // Runs under the lock shared with onError, so only the first of the two reports to the
        // listener.
        if (!done) {
            done = true;
            listener.finish(null);
        }
    }

    @Override
    public synchronized void onError(RPC$RPCHeader$ErrorResponse error) {
        if (done) {
            return;
        }
        done = true;
        String message = "Failed listing files: " + error.getErrorMessage() + " / " + error.getErrorType();
        // shouldAbandon chooses between abort and finish; either way the message reads like
        // "Failed listing files: <message> / <type>".
        if (ReadTransaction.shouldAbandon(error)) {
            listener.abort(message);
        } else {
            listener.finish(message);
        }
    }

    @Override
    public String describe(boolean verbose) {
        FileProcessingPool current = pool;
        return (current == null ? "" : current.describeState(verbose)) + ((ProgressBase) task.getProgress()).describe();
    }

    @Override
    public void close() {
        done = true;
    }
}
