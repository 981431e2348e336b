/*
 * Relays a quorum step's outcome for one object to the ResponseHandler next: a result goes to
 * send, an RPC error to sendError, and a failed quorum also to sendError once its QuorumError is
 * reduced to the error response it carries.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class UpdateEcCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final FileLocation location;
    final com.peldavik.data.ResponseHandler next;
    final long objectNumber;
    final long objectVersion;
    final long oldCommitId;
    final long allCommitId;
    final long length;

    /**
     * The commit ids, version, object number and length are only stored; none of the three outcome
     * methods reads them.
     */
    UpdateEcCallback(BackupOperation owner, FileLocation location, com.peldavik.data.ResponseHandler next, long objectNumber, long objectVersion, long oldCommitId, long allCommitId, long length) {
        this.owner = owner;
        this.location = location;
        this.next = next;
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
        this.oldCommitId = oldCommitId;
        this.allCommitId = allCommitId;
        this.length = length;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // The result is passed on as an untyped Object, since the class extends the raw
        // QuorumResponseHandler.
        next.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        next.sendError(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
