/*
 * Decorates another ResponseHandler. Successful responses pass through unchanged. Every error is
 * rebuilt with the file id put in front of its message before it is sent on, so whoever receives
 * it can see which file failed.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Passes results on and names the file in the error message of a failed delete. */
class FileIdResponseHandler extends ResponseHandler {
    private final ResponseHandler next;
    private final String fileId;

    FileIdResponseHandler(ResponseHandler next, String fileId) {
        this.next = next;
        this.fileId = fileId;
    }

    @Override
    public void deliver(Object response, OperationContext opId) {
        next.send(response, opId);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext opId) {
        // Example: file id abc and message "not found" become "(f:abc) not found"; toBuilder keeps
        // every other field of the error as it was.
        next.sendError(error.toBuilder().setErrorMessage("(f:" + fileId + ") " + error.getErrorMessage())
                .build(), opId);
    }
}
