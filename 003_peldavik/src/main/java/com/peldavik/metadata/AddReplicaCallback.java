/*
 * Holds the RPC call of one AddReplica request and answers it: onSuccess wraps the file storage
 * descriptor in a response, and onError passes the error response through unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;

/** Sends the reply of a AddReplica request once the asynchronous result arrives. */
class AddReplicaCallback extends ResultHandler<FILEDATAMODEL$FileStorageDescriptor, RPC$RPCHeader$ErrorResponse> {
    final ManagementRequestHandler parentService;
    final RpcCall rpcChannel;

    AddReplicaCallback(ManagementRequestHandler parentService, RpcCall rpcChannel) {
        this.parentService = parentService;
        this.rpcChannel = rpcChannel;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$FileStorageDescriptor result) {
        // A null descriptor gets an empty default response, since protobuf builder setters reject
        // null.
        MRCMANAGEMENT$AddReplicaResponse response = result == null ? MRCMANAGEMENT$AddReplicaResponse.getDefaultInstance()
                : MRCMANAGEMENT$AddReplicaResponse.newBuilder().setFileStorageDescriptor(result).build();
        rpcChannel.sendResponse(response, null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        rpcChannel.sendErrorResponse(errorResponse);
    }
}
