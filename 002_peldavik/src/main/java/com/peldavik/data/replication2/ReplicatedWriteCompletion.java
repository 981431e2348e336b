/*
 * Finishes a backup write. On success or error it answers the responder and then tells the stage
 * context that the write on this file and backend is done. It closes the file handle opened for
 * the write in a finally block, so the handle is released even when responding or finishing
 * throws.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.RPC;

class ReplicatedWriteCompletion extends ReplyCallback {
    final ReplicatedWriteHandler owner;
    final Callback responder;
    final ReplicatedFile file;
    final ReplicaState backend;
    /**
     * Handle opened by executeBackupWrite; this callback owns it and closes it at the end of
     * whichever outcome arrives.
     */
    final FileOpenHandle replicaSetLease;

    ReplicatedWriteCompletion(ReplicatedWriteHandler owner, Callback responder,
                              ReplicatedFile file, ReplicaState backend, FileOpenHandle replicaSetLease) {
        this.owner = owner;
        this.responder = responder;
        this.file = file;
        this.backend = backend;
        this.replicaSetLease = replicaSetLease;
    }

    public void onSuccess(Void result, ExecutionContext context) {
        try {
            responder.success(result);
            owner.context.finishWrite(file, backend, context);
        } finally {
            replicaSetLease.close();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionContext context) {
        try {
            responder.failed(errorResponse);
            owner.context.finishWrite(file, backend, context);
        } finally {
            replicaSetLease.close();
        }
    }

    // generic API

    @Override
    public void onResult(Object result, ExecutionContext context) {
        // The generic result is treated as a Void success.
        onSuccess((Void) result, context);
    }
}
