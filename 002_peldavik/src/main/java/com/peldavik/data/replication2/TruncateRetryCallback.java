/*
 * Retry wrapper for a primary truncate started by ReplicatedTruncateHandler.executeTruncate. A
 * retryable replication failure becomes an error response, built by the handler's stage context
 * from the replica, the version read before the truncate and the backend, and is reported through
 * the completion held by the base class.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicatedCallbackBase;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;

class TruncateRetryCallback extends ReplicatedCallbackBase {
    final ReplicatedTruncateHandler owner;
    final ReplicatedFile replica;
    /**
     * Replica set version at the start of the truncate.
     */
    final long expectedVersion;
    final ReplicaState backend;


    TruncateRetryCallback(ReplicatedTruncateHandler owner, FileOpenHandle listenerHolder, Callback completion,
                          ReplicatedFile replica, long expectedVersion, ReplicaState backend) {
        super(listenerHolder, completion);
        this.owner = owner;
        this.replica = replica;
        this.expectedVersion = expectedVersion;
        this.backend = backend;
    }

    @Override
    public void onRetryableError(ReplicationFailure failure, ExecutionContext context) {
        getCallback().reportError(owner.context.errorResponse(replica, expectedVersion, failure, backend, context), context);
    }
}
