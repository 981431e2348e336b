/*
 * Ends a replicated write-and-truncate. On success it sends the write response it holds downstream
 * in place of the Void result. Errors and replication state failures are traced, logged at info
 * level with file id, device id and offset, then forwarded downstream unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.files.FileOpenHandle;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.foundation.async.Tracer;

class WriteTruncateReplDone extends ReplicationCallbackAdapter<Void> {

    final ReplicaSetUtil         replicator;
    final ReplicationCallbackAdapter downstream;
    /**
     * This response is given at construction and is the reply sent downstream on success.
     */
    final GlobalTypes.OSDWriteResponse   writeResponse;
    final FileOpenHandle           file;
    /**
     * The offset is used only in the log messages.
     */
    final long                   offset;

    WriteTruncateReplDone(ReplicaSetUtil replicator, ReplicationCallbackAdapter downstream,
            GlobalTypes.OSDWriteResponse writeResponse, FileOpenHandle file, long offset) {
        this.replicator = replicator;
        this.downstream = downstream;
        this.writeResponse = writeResponse;
        this.file = file;
        this.offset = offset;
    }

    @Override
    public void onReply(Void unused, ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:done");
        // The Void replication result is replaced by the stored write response.
        downstream.reply(writeResponse, context);
    }

    @Override
    public void onError(ErrorResponse errorResponse,
            ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
            file.getFileInfo().getFileId(), file.getFileInfo().getDeviceId(), offset, errorResponse);
        // The error is logged and forwarded as is, and it is not retried here.
        downstream.replyError(errorResponse, context);
    }

    @Override
    public void onStateFailed(ReplicationFailure f, ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
            file.getFileInfo().getFileId(), file.getFileInfo().getDeviceId(), offset, f);
        // The failure object goes downstream as a state failure, not as a converted error
        // response, so downstream can still inspect the per-replica failures.
        downstream.replyFailure(f, context);
    }
}
