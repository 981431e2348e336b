/*
 * Completes a symlink step. Success finishes the task, an EAGAIN errno error re-dispatches the
 * copy to try again, and any other error fails the task as SYMLINK with the server's message.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SymlinkCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
    final CopyFilesTask task;
    
    SymlinkCallback(final CopyFilesTask task) {
        this.task = task;
    }
    
    @Override
    public void onComplete(Void dummy) {
        task.callback.succeed(new TaskProgress(TaskState.FINISHED));
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // Both the ERRNO type and the EAGAIN code must match, so any other errno fails the task.
        if (error.getErrorType() == RPC$ErrorType.ERRNO
            && error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN)
        {
            // retry
            task.dispatchCopy();
            return;
        }
        task.callback.fail(new TaskError(TaskOperation.SYMLINK, error.getErrorType(), error.getErrorMessage()));
    }
}
