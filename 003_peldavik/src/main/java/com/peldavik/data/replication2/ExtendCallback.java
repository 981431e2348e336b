/*
 * Forwards the outcome of a primary's extend step to its ExecutionHandler. Success reaches
 * execution.onSuccess. Every error, including a failed quorum narrowed to getErrorResponse,
 * reaches execution.onFailure. With ExecutionHandler's defaults those become deliver and sendError
 * on that handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to execution; a failed
 * quorum is answered with its representative error.
 */
class ExtendCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final ExecutionHandler execution;
    /**
     * The object, epoch, version and truncate values and the EC options are fixed at construction.
     * deliver and deliverError pass on only the result or error, never these fields.
     */
    final long objectNumber;
    final long primaryEpoch;
    final long objectVersion;
    final long lastTruncateVersion;
    final long truncateEpoch;
    final boolean allowUpdateOnly;
    final EcOptions ecOptions;

    ExtendCallback(PrimaryReplicaHandler owner, FileLocation location, ExecutionHandler execution, long objectNumber, long primaryEpoch, long objectVersion, long lastTruncateVersion, long truncateEpoch, boolean allowUpdateOnly, EcOptions ecOptions) {
        this.owner = owner;
        this.location = location;
        this.execution = execution;
        this.objectNumber = objectNumber;
        this.primaryEpoch = primaryEpoch;
        this.objectVersion = objectVersion;
        this.lastTruncateVersion = lastTruncateVersion;
        this.truncateEpoch = truncateEpoch;
        this.allowUpdateOnly = allowUpdateOnly;
        this.ecOptions = ecOptions;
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
        // Overrides the base default of sending getFinalError, so the execution sees the quorum's
        // getErrorResponse instead.
        deliverError(error.getErrorResponse(), ctx);
    }
}
