/*
 * Completion callback for a backup truncate. Success produces a BackupTruncateShrinkResponse that
 * includes the file size update when the truncate returned one, and failures are passed back
 * through the handler unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse$Builder;
import com.peldavik.rpc.RpcCall;

/**
 * Completion callback for a backup truncate (shrink or extend).
 *
 */
class BackupTruncateShrinkCallback extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {

    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    /**
     * The handler is held as a raw ReplicationHandler rather than a specific subclass. This lets
     * any replication handler construct this callback, as long as it provides sendResponse and
     * sendError.
     */
    final ReplicationHandler handler;

    BackupTruncateShrinkCallback(ReplicationHandler handler, RpcCall rpcCall,
            FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse$Builder b =
                STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse.newBuilder();
        // A null result leaves the file size update unset, so the caller receives an empty
        // response instead of a write response.
        if (result != null) {
            b.setFileSizeUpdate(result);
        }
        handler.sendResponse(rpcCall, b.build(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);

    }

}
