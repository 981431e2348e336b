/*
 * Forwards the outcome of a primary's commit step to its ExecutionHandler. Success goes to
 * onSuccess, which by the ExecutionHandler default calls deliver. A plain or quorum error goes to
 * onFailure, which by default calls sendError.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to execution; a failed
 * quorum is answered with its representative error.
 */
class CommitCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final ExecutionHandler execution;
    final FileLocation location;
    final long replicaSetVersion;
    final long commitId;

    CommitCallback(PrimaryReplicaHandler owner, ExecutionHandler execution, FileLocation location, long replicaSetVersion, long commitId) {
        this.owner = owner;
        this.execution = execution;
        this.location = location;
        this.replicaSetVersion = replicaSetVersion;
        this.commitId = commitId;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        execution.onSuccess(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        execution.onFailure(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        // A failed quorum is narrowed to getErrorResponse, so it reaches execution.onFailure the
        // same way as a plain error.
        deliverError(error.getErrorResponse(), ctx);
    }
}
