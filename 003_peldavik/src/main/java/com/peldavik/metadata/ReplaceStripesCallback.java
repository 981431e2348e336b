/*
 * Finishes a ReplaceStripes RPC once the stripe replacement completes, replying with an empty
 * response on success or with the received error otherwise.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCMANAGEMENT$ReplaceStripesResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;

/** Sends the reply of a ReplaceStripes request once the asynchronous result arrives. */
class ReplaceStripesCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final ManagementRequestHandler parentService;
    final RpcCall rpcChannel;

    ReplaceStripesCallback(ManagementRequestHandler parentService, RpcCall rpcChannel) {
        this.parentService = parentService;
        this.rpcChannel = rpcChannel;
    }

    @Override
    public void onSuccess(Object result) {
        // Whatever the result holds, the client only gets the default, empty response.
        rpcChannel.sendResponse(MRCMANAGEMENT$ReplaceStripesResponse.getDefaultInstance(), null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Passed through as received, so the client sees the original error type.
        rpcChannel.sendErrorResponse(errorResponse);
    }
}
