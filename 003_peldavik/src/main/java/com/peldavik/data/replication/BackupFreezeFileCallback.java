/*
 * Completion callback for a backup freeze. It routes the result of the device's freeze call to
 * BackupFreezeFileHandler, answering success with an empty BackupFreezeFileResponse and sending
 * any error response back unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupFreezeFileResponse;
import com.peldavik.rpc.RpcCall;

class BackupFreezeFileCallback extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {

    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final BackupFreezeFileHandler handler;

    BackupFreezeFileCallback(BackupFreezeFileHandler handler, RpcCall rpcCall,
            FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The write response payload is not used. Success is reported only as the empty default
     * response, together with the file handle and timer held since construction.
     */
    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        handler.sendResponse(rpcCall,
                STORAGESERVICEREPLICATION$BackupFreezeFileResponse.getDefaultInstance(),
                null, fileHandle, timer);

    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

}
