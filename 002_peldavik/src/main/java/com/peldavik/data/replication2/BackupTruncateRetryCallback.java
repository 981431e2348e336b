/*
 * Wraps a backup truncate call. A retryable replication failure is converted by the stage context
 * into an error response tied to this file, the expected replica set version and the backend, and
 * is reported through the completion stored in ReplicatedCallbackBase.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicatedCallbackBase;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;

class BackupTruncateRetryCallback extends ReplicatedCallbackBase {
    final ReplicatedFile file;
    /**
     * Version the failure is judged against, fixed at construction time.
     */
    final long expectedVersion;
    final ReplicaState backend;
    final ReplicatedWriteStage owner;

    BackupTruncateRetryCallback(ReplicatedWriteStage owner, FileOpenHandle listenerHolder, Callback completion,
                                ReplicatedFile file, long expectedVersion, ReplicaState backend) {
        super(listenerHolder, completion);
        this.owner = owner;
        this.file = file;
        this.expectedVersion = expectedVersion;
        this.backend = backend;
    }

    @Override
    public void onRetryableError(ReplicationFailure failure, ExecutionContext context) {
        getCallback().reportError(owner.context.errorResponse(file, expectedVersion, failure, backend, context), context);
    }
}
