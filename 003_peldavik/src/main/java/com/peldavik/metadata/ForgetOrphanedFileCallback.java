/*
 * Turns the result of an asynchronous forget-orphaned-file step into the RPC reply on the stored
 * call. A storage descriptor is wrapped in the response, and an error response is passed through
 * unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$ForgetOrphanedFileResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;

class ForgetOrphanedFileCallback extends ResultHandler<FILEDATAMODEL$FileStorageDescriptor, RPC$RPCHeader$ErrorResponse> {
    final RpcCall rpcChannel;
    final ManagementRequestHandler parentService;

    ForgetOrphanedFileCallback(ManagementRequestHandler parentService, RpcCall rpcChannel) {
        this.parentService = parentService;
        this.rpcChannel = rpcChannel;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$FileStorageDescriptor result) {
        // A null descriptor yields the default response with no descriptor field set, so the reply
        // carries no descriptor at all.
        MRCMANAGEMENT$ForgetOrphanedFileResponse response = result == null ? MRCMANAGEMENT$ForgetOrphanedFileResponse.getDefaultInstance() :
                MRCMANAGEMENT$ForgetOrphanedFileResponse.newBuilder().setFileStorageDescriptor(result).build();
        rpcChannel.sendResponse(response, null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        rpcChannel.sendErrorResponse(errorResponse);
    }
}
