/*
 * Answers a RemoveReplica RPC when the asynchronous removal finishes: success sends an empty
 * response, and failure sends the error response it received.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCMANAGEMENT$RemoveReplicaResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;

/** Sends the reply of a RemoveReplica request once the asynchronous result arrives. */
class RemoveReplicaCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final ManagementRequestHandler parentService;
    final RpcCall rpcChannel;

    RemoveReplicaCallback(ManagementRequestHandler parentService, RpcCall rpcChannel) {
        this.parentService = parentService;
        this.rpcChannel = rpcChannel;
    }

    @Override
    public void onSuccess(Object result) {
        // The result value is not read; the reply carries no data beyond success.
        rpcChannel.sendResponse(MRCMANAGEMENT$RemoveReplicaResponse.getDefaultInstance(), null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // The error is forwarded unchanged, without mapping its type.
        rpcChannel.sendErrorResponse(errorResponse);
    }
}
