/*
 * Handles the reply to the offset request sent for a retention-expired file. Success marks the
 * file gone. A DispatcherException carrying ENOENT also counts as gone. Any other IOException
 * becomes an IO_ERROR ErrorResponse carrying the exception's message and fails the callback.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;

class TruncateCallback extends ResultHandler {
    final FilePlacementEnforcer parent;
    
    TruncateCallback(FilePlacementEnforcer parent) {
        this.parent = parent;
    }

    public void onTruncated(Void unused) {
        parent.state.fileGone = true;
        parent.callback.succeed(parent.state);
    }
    
    public void onIoError(IOException e) {
        // ENOENT means the file no longer exists, which is the same end state as a successful
        // truncate.
        if (e instanceof DispatcherException && ((DispatcherException) e).getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            parent.state.fileGone = true;
            parent.callback.succeed(parent.state);
            return;
        }
            
        parent.callback.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.IO_ERROR).setErrorMessage(e.getMessage()).build());
    }

    @Override
    public void onSuccess(Object result) {
        onTruncated((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        // Failures must be IOException here; any other type fails with ClassCastException.
        onIoError((IOException) error);
    }
}
