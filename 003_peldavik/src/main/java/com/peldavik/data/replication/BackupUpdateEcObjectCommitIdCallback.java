/*
 * Completion callback for a backup update of an EC object's commit id. The IO operation reports no
 * value, so success is answered with an empty BackupUpdateEcObjectCommitIdResponse, and any error
 * response goes back through BackupUpdateEcObjectCommitIdHandler.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdResponse;
import com.peldavik.rpc.RpcCall;

class BackupUpdateEcObjectCommitIdCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final BackupUpdateEcObjectCommitIdHandler handler;

    BackupUpdateEcObjectCommitIdCallback(BackupUpdateEcObjectCommitIdHandler handler, RpcCall rpcCall,
            FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The Void result carries nothing, and the reply is the empty default response with the stored
     * file handle and timer.
     */
    @Override
    public void onSuccess(Void result) {
        handler.sendResponse(rpcCall,
                STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdResponse
                        .getDefaultInstance(), null, fileHandle, timer);

    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

}
