/*
 * Ends the temp-file deletion step for a file whose data copy failed with ENTITY_NOT_FOUND. Both
 * the success and the failure path succeed the wrapped handler, so the file's processing always
 * continues.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DeleteTmpFileCallback extends ResultHandler {
    final CopyFilesJob job;
    final ResultHandler callback;
    final CopyFileEntry file;

    DeleteTmpFileCallback(CopyFilesJob job, ResultHandler callback, CopyFileEntry file) {
        this.job = job;
        this.callback = callback;
        this.file = file;
    }

    public void onDeleted(Void result) {
        callback.succeed(null);
    }

    public void onDeleteError(RPC$RPCHeader$ErrorResponse error) {
        // If the file is already gone, no action required
        if (error.getPosixErrno() != null && error.getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Failed to delete tmp file for %s: %s", file, error);
        }
        // The handler succeeds even though the delete failed, so a failed cleanup never turns into
        // a file error.
        callback.succeed(null);
    }

    @Override
    public void onSuccess(Object result) {
        onDeleted((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        onDeleteError((RPC$RPCHeader$ErrorResponse) error);
    }
}
