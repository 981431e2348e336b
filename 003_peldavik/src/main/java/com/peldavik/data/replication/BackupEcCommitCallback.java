/*
 * Completion callback for a backup EC commit. It passes the outcome of the device's backupEcCommit
 * call back to the RPC caller through BackupEcCommitHandler, answering success with an empty
 * response and forwarding any error unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupECCommitResponse;
import com.peldavik.rpc.RpcCall;

class BackupEcCommitCallback extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {

    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final BackupEcCommitHandler handler;

    BackupEcCommitCallback(BackupEcCommitHandler handler, RpcCall rpcCall, FileHandle fileHandle,
            LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The write response from the device is dropped. The reply is the empty default
     * BackupECCommitResponse, sent with the stored file handle and timer.
     */
    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        handler.sendResponse(rpcCall,
                STORAGESERVICEREPLICATION$BackupECCommitResponse.getDefaultInstance(),
                null, fileHandle, timer);

    }

    /**
     * The error response goes back to the caller exactly as the IO layer delivered it.
     */
    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

}
