/*
 * Base for queued operations that act on a backup replica. When the queue runs one, run asks the
 * owning handler's checkReplica about the file's connection. If the connection is FAILED or the
 * file has no replica set, the callback is failed with that error. Otherwise the subclass's
 * executeLocally does the work.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/** Operation that runs on a backup replica of the file. */
abstract class BackupOperation extends com.peldavik.data.replica.ReplicationOperation {
    final AbstractReplicationHandler owner;

    BackupOperation(AbstractReplicationHandler owner, CapabilityRequest file, ResultHandler callback) {
        super(file, callback);
        this.owner = owner;
    }

    /** Does the operation's work with the role set by prepare. */
    abstract void executeLocally();

    @Override
    public void run() {
        try {
            RPC$RPCHeader$ErrorResponse error = owner.checkReplica(file, getReplica());
            if (error == null) {
                executeLocally();
            } else {
                getCallback().fail(error);
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t, "Backup replication operation failed (f:%s)", file.getFileId());
            getCallback().fail(RpcChecks.toErrorResponse(t));
        }
    }
}
