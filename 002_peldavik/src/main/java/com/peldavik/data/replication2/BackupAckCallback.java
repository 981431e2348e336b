/*
 * Completes a primary write once the backups have answered. On success it answers the parent's
 * responder with the result kept from the local write. On error it first restores the captured
 * replica set version and then fails the responder. A retryable failure becomes an error response
 * built against that same version.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.replication.ReplicationCallbackAdapter;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.RPC;

class BackupAckCallback extends ReplicationCallbackAdapter {
    final BackupWriteCallback parent;
    final Object result;
    /**
     * Replica set version read before the lock list was applied; both version restore and error
     * building use this pre-apply value.
     */
    final long replicaSetVersion;

    BackupAckCallback(BackupWriteCallback parent, Object result, long replicaSetVersion) {
        this.parent = parent;
        this.result = result;
        this.replicaSetVersion = replicaSetVersion;
    }

    public void onSuccess(Void response, ExecutionContext context) {
        parent.responder.success(result);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionContext context) {
        parent.owner.context.restoreVersion(parent.file, replicaSetVersion, errorResponse, parent.backend, context);
        parent.responder.failed(errorResponse);
    }

    @Override
    public void onRetryableError(ReplicationFailure failure, ExecutionContext context) {
        parent.responder.failed(parent.owner.context.errorResponse(parent.file, replicaSetVersion, failure, parent.backend,
                context));
    }

    // generic API
    @Override
    public void onResult(Object result, ExecutionContext context) {
        onSuccess((Void) result, context);
    }
}
