/*
 * Completes one file's data deletion for FileScanner: a batch result updates the scanner task's
 * EraseSnapshotProgress and then succeeds the wrapped callback with the file id, while an RPC
 * error is passed straight to the wrapped callback.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.ErasedFile;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FileDeletionCallback
        extends
        ResultHandler<BatchResult, RPC$RPCHeader$ErrorResponse> {

    final ErasedFile file;

    final ResultHandler callback;

    final FileScanner owner;

    FileDeletionCallback(FileScanner owner, ErasedFile entry, ResultHandler callback) {
        this.owner = owner;
        this.file = entry;
        this.callback = callback;
    }

    @Override
    public void onSuccess(BatchResult pendingOperations) {
        // A failure count of zero or less records the file size as deleted; otherwise the failing
        // devices are recorded.
        if (pendingOperations.getFailureCount() <= 0) {
            ((EraseSnapshotProgress)owner.task.getProgress()).recordFileDeleted(file.getFileSize());
        } else {
            ((EraseSnapshotProgress)owner.task.getProgress()).recordReplicaErrors(
                    file.getFileId(), pendingOperations);
        }
        // Reached for both outcomes, so replica errors do not fail the caller; only onError does.
        callback.succeed(file.getFileId());
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        callback.fail(errorResponse);
    }
}
