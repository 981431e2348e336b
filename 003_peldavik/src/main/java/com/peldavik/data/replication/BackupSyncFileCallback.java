/*
 * Completion callback for a backup file sync. It hands the chunk store's sync outcome to
 * BackupSyncFileHandler, replying with an empty BackupSyncFileResponse on success and forwarding
 * any error as is.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileResponse;
import com.peldavik.rpc.RpcCall;

class BackupSyncFileCallback extends ResponseHandler<GlobalTypes$OSDWriteResponse> {

    final OperationContext context;
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final BackupSyncFileHandler handler;

    BackupSyncFileCallback(BackupSyncFileHandler handler, OperationContext context,
            RpcCall rpcCall, FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.context = context;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void onWriteResponse(GlobalTypes$OSDWriteResponse result, OperationContext operationContext) {
        // This assertion is active only with assertions enabled. It checks that the completion
        // reports the context captured when the sync was started.
        assert context == operationContext;
        // The write response is ignored, and success is confirmed only with the empty default
        // response.
        handler.sendResponse(rpcCall,
                STORAGESERVICEREPLICATION$BackupSyncFileResponse.getDefaultInstance(),
                null, fileHandle, timer);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext operationContext) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

}
