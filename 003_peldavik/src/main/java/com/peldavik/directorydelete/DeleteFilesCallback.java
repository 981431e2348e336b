/*
 * Ends a DirectoryDeleteTask when its directory tree walk completes: both outcomes call
 * onExhausted, which finishes the task's listener with no message, and a failure is first recorded
 * against the task's directory path in its DeleteProgressTracker.
 */
package com.peldavik.directorydelete;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DeleteFilesCallback extends ResultHandler {
    final DirectoryDeleteTask owner;

    DeleteFilesCallback(DirectoryDeleteTask owner) {
        this.owner = owner;
    }

    public void onError(RPC$RPCHeader$ErrorResponse response) {
        ((DeleteProgressTracker) owner.task.getProgress()).recordError(owner.directoryPath, response);
        owner.onExhausted();
    }

    public void onDeleted(Void aVoid) {
        owner.onExhausted();
    }

    @Override
    public void onSuccess(Object o) {
        onDeleted((Void) o);
    }

    @Override
    public void onFailure(Object o) {
        onError((RPC$RPCHeader$ErrorResponse) o);
    }
}
