/*
 * Completes a ResultHandler for a backup write RPC. The reply's content is ignored and success
 * yields the default OSDWriteResponse; a failure in get() or the cast yields an RPC error built
 * from the exception's text.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. A backup write answers nothing; the caller gets the empty write response.
 */
class BackupWriteCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    /**
     * The handler is completed through either succeed or fail for each reply this listener
     * receives.
     */
    final ResultHandler callback;

    BackupWriteCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            final STORAGESERVICEREPLICATION$BackupWriteResponse response = (STORAGESERVICEREPLICATION$BackupWriteResponse) control.get();
            callback.succeed(GlobalTypes$OSDWriteResponse.getDefaultInstance());
        } catch (Throwable exc) {
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
