package com.peldavik.data;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Answers a queued storage request (which may have had to open the file on the stage thread).
 */
public class ResponseErrorHandler extends ResponseHandler {
    private final ResponseHandler next;
    final boolean fileOpened;

    public ResponseErrorHandler(ResponseHandler next, boolean fileOpened) {
        this.next = next;
        this.fileOpened = fileOpened;
    }

    @Override
    public void deliver(Object response, OperationContext opId) {
        next.send(response, opId);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext opId) {
        next.sendError(error, opId);
    }
}
