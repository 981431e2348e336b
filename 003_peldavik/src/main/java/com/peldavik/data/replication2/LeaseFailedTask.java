/*
 * Handles a lost primary lease on the stage executor. Unless the device is unavailable, it finds
 * the open file for the lease and fails its pending operations with a RETRY_OTHER_IMMEDIATELY
 * error that carries the failure reason. It then completes its result with null.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.flease.proposer.FailureReason;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

class LeaseFailedTask extends AbstractReplicaTask {
    /**
     * Full lease cell key, used only in the debug messages.
     */
    final ByteString cell;
    /**
     * File id that ReplicationStage.onFailure extracts from the key; it is the lookup key for the
     * open file.
     */
    final ByteString cellKey;
    final FailureReason reason;
    final ReplicationStage stage;

    LeaseFailedTask(ReplicationStage replicationStage, String name,
            ByteString cell, ByteString cellKey, FailureReason reason) {
        super(name);
        this.stage = replicationStage;
        this.cell = cell;
        this.cellKey = cellKey;
        this.reason = reason;
    }

    @Override
    public void run() {
        // When the device is unavailable, the result goes to rejectIfUnavailable and this task
        // does not complete it itself.
        if (stage.device.rejectIfUnavailable(getResult())) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "lease failure went unnoticed. The device has become unavailable (cell:%s)",
                        cell.toStringUtf8());
            }
            return;
        }
        // No open file for this id makes the event irrelevant, but the result is still completed
        // so the task ends normally.
        FileLocation loc = stage.fileTable.peekOpenFile(cellKey);
        if (loc == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "ignoring lease failed event for unknown file (cell:%s)",
                        cell.toStringUtf8());
            }
            getResult().complete(null);
            return;
        }
        try {
            CapabilityRequest request = loc.getRequest();
            // Clears the recorded open type, such as the fast-path marker, before the file is
            // failed.
            request.setOpenType(null);
            
            // The error tells the client to retry elsewhere at once. failOperation then gets retry
            // false and no replica set version.
            RPC$RPCHeader$ErrorResponse error = RpcChecks.getErrorResponse(
                    RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "(f:%s) Primary lease lost: %s",
                    request.getFileId(), reason.getMessage());
            // Set the state to failed
            stage.failOperation(request, ReplicationStage.NO_REPLICA_SET_VERSION, error, false,
                    request.getOperations(), getContext());
            getResult().complete(null);
        } finally {
            // The location from peekOpenFile is closed even if failing the operations throws.
            loc.close();
        }
    }

}
