/*
 * Continues a primary write after its local part finishes. onResult checks the device gate and
 * applies the version lock list to the replica set. It then either answers at once when there are
 * no backups, or sends the write to the backups with a BackupAckCallback that finishes the reply.
 * Local errors go straight to the responder, and retryable failures become an error response built
 * against the expected version.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.lock.LockListRequest;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaSetUtil;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicationCallbackAdapter;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.RPC;

import java.util.List;

class BackupWriteCallback extends ReplicationCallbackAdapter {
    final Callback responder;
    final ReplicatedFile file;
    final LockListRequest versionCheck;
    final ReplicaState backend;
    final long expectedVersion;
    final ReplicatedWriteStage owner;

    BackupWriteCallback(ReplicatedWriteStage owner, Callback responder,
                        ReplicatedFile file, LockListRequest versionCheck, ReplicaState backend, long expectedVersion) {
        this.owner = owner;
        this.responder = responder;
        this.file = file;
        this.versionCheck = versionCheck;
        this.backend = backend;
        this.expectedVersion = expectedVersion;
    }

    @Override
    public void onResult(Object result, ExecutionContext context) {
        // When the device check blocks this responder, this callback stops and sends no reply
        // itself.
        if (owner.context.getDeviceCheck().isBlocked(responder)) {
            return;
        }
        // Captured before applyLockList changes the replica set, so the ack callback works from
        // the pre-apply version.
        long backupVersion = file.getReplicaSetVersion();
        List replicaList = file.getReplicaList();
        if (replicaList == null) {
            responder.failed(ReplicaState.NO_REPLICA_LIST);
            return;
        }
        try {
            file.getReplicaSet().applyLockList(versionCheck, context);
        } catch (ErrorResponseException e) {
            // Only a RETRY error is expected here; with assertions off, any error type is passed
            // through to the responder.
            assert e.getErrorType() == RPC.ErrorType.RETRY : "Version number expired expected";
            responder.failed(e.getErrorResponse());
            return;
        }
        if (replicaList.isEmpty()) {
            responder.success(result);
            return;
        }

        // Example: two backups make a set of three; whatever quorumSize returns for three, one is
        // subtracted because the local copy already holds the write.
        int fullQuorumSize = ReplicaSetUtil.quorumSize(replicaList.size() + 1);
        int requiredAcks = fullQuorumSize - 1;
        owner.context.getDispatcher().replicateToBackups(file, file.getReplicaSet().getVersion(), replicaList,
                requiredAcks, new BackupAckCallback(this, result, backupVersion), context);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionContext context) {
        responder.failed(errorResponse);
    }

    @Override
    public void onRetryableError(ReplicationFailure failure, ExecutionContext context) {
        responder.failed(owner.context.errorResponse(file, expectedVersion, failure, backend, context));
    }
}
