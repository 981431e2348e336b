/*
 * Answers a set-truncate-log replication call when the device finishes writing. Success sends an
 * empty default response and failure forwards the error. Both go through SetTruncateLogHandler's
 * reply methods with the captured call, file handle and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogResponse;
import com.peldavik.rpc.RpcCall;

/**
 * Holds the per-request state until the write completes.
 */
class SetTruncateLogCallback extends ResultHandler {
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final SetTruncateLogHandler handler;

    SetTruncateLogCallback(SetTruncateLogHandler handler, RpcCall rpcCall,
                           FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The write response is not read; any success yields the same empty reply.
     */
    public void onWritten(GlobalTypes$OSDWriteResponse result) {
        handler.sendResponse(rpcCall, STORAGESERVICEREPLICATION$SetTruncateLogResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

    @Override
    public void onSuccess(Object result) {
        // Results must be an OSDWriteResponse on success and an ErrorResponse on failure, or the
        // casts throw.
        onWritten((GlobalTypes$OSDWriteResponse) result);
    }

    @Override
    public void onFailure(Object error) {
        onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
