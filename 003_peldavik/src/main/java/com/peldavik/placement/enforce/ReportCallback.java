/*
 * Finishes a FilePlacementEnforcer after its file-error record was sent. On success it may log the
 * given message and flush progress before succeeding. An ENOENT reply makes the file gone, and any
 * other error fails the callback.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReportCallback extends ResultHandler {
    final String message;
    final FilePlacementEnforcer parent;
    
    ReportCallback(FilePlacementEnforcer parent, String message) {
        this.parent = parent;
        this.message = message;
    }

    public void onReportResult(Boolean result) {
        // A false result, or a missing task context, skips the log and the flush, but the file
        // still succeeds below.
        if (result && parent.taskContext != null) {
            if (message != null) {
                Logging.logMessage(Logging.LEVEL_WARN, parent, message);
            }
            parent.taskContext.flush();
        }
        
        parent.callback.succeed(parent.state);
    }
    
    // treat the file as gone if it no longer exists
    public void onReportError(RPC$RPCHeader$ErrorResponse errorResponse) {
        if (errorResponse.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            parent.state.fileGone = true;
            parent.callback.succeed(parent.state);
        } else {
            // Any error other than ENOENT is passed on unchanged.
            parent.callback.fail(errorResponse);
        }
    }

    @Override
    public void onSuccess(Object result) {
        onReportResult((Boolean) result);
    }

    @Override
    public void onFailure(Object error) {
        onReportError((RPC$RPCHeader$ErrorResponse) error);
    }
}
