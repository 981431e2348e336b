package com.peldavik.metadata;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Sends the response of an RPC once the metadata session it ran in has committed, or the error
 * the commit failed with. The handler is given to the session when it is opened, so the
 * operation fills the response builder and the commit decides what the client sees. A commit
 * aborted by a concurrent transaction is answered as overload, which clients retry.
 */
public class ResponseSender extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final Message.Builder response;
    private final RpcCall call;

    public ResponseSender(Message.Builder response, RpcCall call) {
        this.response = response;
        this.call = call;
    }

    @Override
    public void handleResult(Object result) {
        call.sendResponse(response.build(), null);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        call.sendErrorResponse(error.getErrorType() == RPC$ErrorType.CONCURRENT_MODIFICATION
                ? LocalRequestScheduler.getOverloadResponse() : error);
    }
}
