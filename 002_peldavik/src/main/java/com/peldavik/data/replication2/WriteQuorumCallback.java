/*
 * Answers a fast-path primary write dispatched by ReplicatedWriteHandler. Success passes the write
 * response to the responder, and a plain error passes straight through. A retryable failure is
 * classified by counting failed or unavailable members against the quorum.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.replica.ReplicaLocation;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicationCallbackAdapter;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.Checks;

import java.util.List;

class WriteQuorumCallback extends ReplicationCallbackAdapter {
    final ReplicatedWriteHandler owner;
    final Callback responder;
    final List replicas;
    final ReplicatedFile file;
    /**
     * Backup count plus one for the local copy.
     */
    final int replicaSetSize;
    final int quorum;

    WriteQuorumCallback(ReplicatedWriteHandler owner, Callback responder, List replicas,
                        ReplicatedFile file, int replicaSetSize, int quorum) {
        this.owner = owner;
        this.responder = responder;
        this.replicas = replicas;
        this.file = file;
        this.replicaSetSize = replicaSetSize;
        this.quorum = quorum;
    }

    public void onSuccess(GlobalTypes.OSDWriteResponse response, ExecutionContext context) {
        responder.success(response);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error, ExecutionContext context) {
        responder.failed(error);
    }

    @Override
    public void onRetryableError(ReplicationFailure failure, ExecutionContext context) {
        // Each backup counts once if the failure names it or the dispatcher marks it unavailable;
        // the local location is counted the same way.
        int numFailed = 0;
        for (ReplicaLocation replica : (List<ReplicaLocation>) replicas) {
            if (failure.failedOn(replica) ||
                    owner.context.getDispatcher().isUnavailable(replica)) {
                numFailed++;
            }
        }
        if (failure.failedOn(file.getLocalLocation()) ||
                owner.context.getDispatcher().isUnavailable(file.getLocalLocation())) {
            numFailed++;
        }
        // Example: a set of three with quorum two. One failed backup plus an unavailable local
        // copy gives 3 - 2 = 1, below two, so the majority error is sent. With only one failure, 2
        // remains, which is not below two, so the caller is told to retry elsewhere with the
        // failure code as the message.
        if (replicaSetSize - numFailed < quorum) {
            responder.failed(Checks.getErrorResponse(RPC.ErrorType.MAJORITY_INACCESSIBLE,
                    "A majority of the replica set devices of file %s are inaccessible. (%d/%d q:%d)", file.getFileId(),
                    numFailed, replicaSetSize, quorum));
        } else {
            responder.failed(Checks.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, String.valueOf(failure.getCode())));
        }
    }

    // generic API
    @Override
    public void onResult(Object result, ExecutionContext context) {
        onSuccess((GlobalTypes.OSDWriteResponse) result, context);
    }
}
