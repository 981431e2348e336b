/*
 * Completion callback for a backup initial fast write. It turns the chunk store's write result
 * into an RPC reply through BackupInitialFastWriteHandler. It keeps the request so that it can
 * name the file when logging, and it keeps the operation context so it can check that the
 * completion belongs to the same operation.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcCall;

class BackupInitialFastWriteCallback extends ResponseHandler<GlobalTypes$OSDWriteResponse> {

    final OperationContext context;
    final STORAGESERVICEREPLICATION$InitialFastWriteRequest request;
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final BackupInitialFastWriteHandler handler;

    BackupInitialFastWriteCallback(BackupInitialFastWriteHandler handler, OperationContext context,
            STORAGESERVICEREPLICATION$InitialFastWriteRequest request,
            RpcCall rpcCall, FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.context = context;
        this.request = request;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void onWriteResponse(GlobalTypes$OSDWriteResponse result,
            OperationContext operationContext) {
        // This check runs only when assertions are enabled. It confirms the completion arrived
        // with the same context the write was started with.
        assert context == operationContext;
        // A null result is treated as existing data having been overwritten by the fast write. The
        // callback logs an error and replies with RETRY_OTHER_IMMEDIATELY instead of a success.
        if (result == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Data was overwritten in fast initial write on file %s",
                    request.getFileId());
            handler.sendError(rpcCall,
                    RpcChecks.getErrorResponse(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Overwrote data in fast initial write."), fileHandle, timer);
        } else {
            // On success, the chunk store's write response is wrapped in an
            // InitialFastWriteResponse so the caller receives the resulting write details.
            handler.sendResponse(rpcCall,
                    STORAGESERVICEREPLICATION$InitialFastWriteResponse.newBuilder()
                            .setWriteResponse(result)
                            .build(),
                    null, fileHandle, timer);
        }

    }

    /**
     * Errors from the chunk store are passed through unchanged.
     */
    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext operationContext) {
        handler.sendError(rpcCall, error, fileHandle, timer);

    }

}
