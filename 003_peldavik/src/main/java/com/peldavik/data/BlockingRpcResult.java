package com.peldavik.data;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcResult;

/**
 * The result of a local operation that the caller waits for: the outcome is kept in an RpcResult,
 * which awaitResult returns once it has arrived.
 */
public class BlockingRpcResult extends ResultHandler<Message, RPC$RPCHeader$ErrorResponse> {
    private final RpcResult result = RpcResult.create();

    public static BlockingRpcResult create() {
        return new BlockingRpcResult();
    }

    @Override
    public void handleResult(Message value) {
        result.sendResponse(value, null);
    }

    @Override
    public void accept(Object error) {
        result.sendErrorResponse((RPC$RPCHeader$ErrorResponse) error);
    }

    /** Waits until the operation has answered; an interrupt gives up waiting (and keeps the flag). */
    public RpcResult awaitResult(OperationContext context) {
        try {
            result.waitForResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            // the error stays in the result
        }
        return result;
    }
}
