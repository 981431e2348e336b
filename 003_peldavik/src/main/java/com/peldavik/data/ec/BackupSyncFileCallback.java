/*
 * Completes a ResultHandler when the peer answers a backup sync RPC. Success carries only the
 * default OSDWriteResponse, since the reply's content is not used; a throw from get() or the cast
 * becomes an RPC error holding the exception's text.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. A backup sync answers nothing; the caller gets the empty write response.
 */
class BackupSyncFileCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    final ResultHandler callback;

    BackupSyncFileCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            final STORAGESERVICEREPLICATION$BackupSyncFileResponse response = (STORAGESERVICEREPLICATION$BackupSyncFileResponse) control.get();
            callback.succeed(GlobalTypes$OSDWriteResponse.getDefaultInstance());
        } catch (Throwable exc) {
            // Catching Throwable completes the handler even when get() or the cast fails, so a
            // caller waiting on it still gets an answer.
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
