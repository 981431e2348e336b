/*
 * Completion for a truncate. Success is not answered here but queued, through the owning stage, as
 * a TruncateCompletionOperation on the file's queue, and that operation receives the responder. An
 * error fails the responder at once.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.RPC;

class TruncateCompletion extends ReplyCallback {
    final ReplicatedWriteStage owner;
    final ReplicatedFile file;
    final Callback responder;
    final boolean fastPath;

    TruncateCompletion(ReplicatedWriteStage owner, ReplicatedFile file, Callback responder, boolean fastPath) {
        this.owner = owner;
        this.file = file;
        this.responder = responder;
        this.fastPath = fastPath;
    }

    public void onSuccess(Void result, ExecutionContext context) {
        owner.enqueueOperation(file, context, new TruncateCompletionOperation(this, file, responder));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionContext context) {
        responder.failed(errorResponse);
    }

    // generic API

    @Override
    public void onResult(Object result, ExecutionContext context) {
        // A generic result is cast to Void and handled as success.
        onSuccess((Void) result, context);
    }
}
