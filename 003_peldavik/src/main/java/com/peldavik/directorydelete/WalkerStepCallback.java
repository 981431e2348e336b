/*
 * Continues DirectoryTreeWalker after the request for one directory: success calls walkNext, and
 * an IOException stops the walk by failing the walker's callback with an IO_ERROR response
 * carrying the exception's message.
 */
package com.peldavik.directorydelete;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;

class WalkerStepCallback extends ResultHandler {
    final DirectoryTreeWalker walker;

    WalkerStepCallback(DirectoryTreeWalker walker) {
        this.walker = walker;
    }

    public void onStepDone(Void aVoid) {
        walker.walkNext();
    }

    public void onStepError(IOException ioe) {
        // No walkNext follows, so directories still on the stack get no request.
        walker.callback
                .fail(RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorType(RPC$ErrorType.IO_ERROR)
                    .setErrorMessage(ioe.getMessage())
                    .build());
    }

    @Override
    public void onSuccess(Object o) {
        onStepDone((Void) o);
    }

    @Override
    public void onFailure(Object o) {
        onStepError((IOException) o);
    }
}
