/*
 * Ends a replicated write-and-truncate for a WriteTruncateGroup. The group supplies the reply
 * callback, the file and the offset. Success replies with the write response stored here. Errors
 * and state failures are traced, logged at info level, then forwarded to the group's callback.
 */
package com.peldavik.data.replication;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.foundation.async.Tracer;

class WriteTruncateReplOp extends ReplicationCallbackAdapter<Void> {

    final WriteTruncateGroup                  group;
    /**
     * This is sent to the group's callback on success in place of the Void replication result.
     */
    final GlobalTypes.OSDWriteResponse        writeResponse;

    WriteTruncateReplOp(WriteTruncateGroup group,
            GlobalTypes.OSDWriteResponse writeResponse) {
        this.group = group;
        this.writeResponse = writeResponse;
    }

    @Override
    public void onReply(Void unused, ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:done");
        // The reply goes to the callback held by the group, not to a field of this class.
        group.callback.reply(writeResponse, context);
    }

    @Override
    public void onError(ErrorResponse errorResponse,
            ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:failed");
        // shortDebugString renders the error on one line for the log message.
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                group.file.getFileInfo().getFileId(), group.file.getFileInfo().getDeviceId(), group.offset,
                TextFormat.shortDebugString(errorResponse));
        group.callback.replyError(errorResponse, context);
    }

    @Override
    public void onStateFailed(ReplicationFailure f, ExecutionContext context) {
        Tracer.trace("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                group.file.getFileInfo().getFileId(), group.file.getFileInfo().getDeviceId(), group.offset, f);
        // The ReplicationFailure is passed on unchanged, so the group's callback receives the
        // recorded per-replica failures.
        group.callback.replyFailure(f, context);
    }
}
