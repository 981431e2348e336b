/*
 * Reports the peer's file size after a backup truncate to a ResultHandler once the RPC reply
 * arrives. Any exception while the reply is read or cast is turned into an RPC error made from the
 * exception's text.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. The file size the peer has after the truncate.
 */
class BackupTruncateShrinkCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    final ResultHandler callback;

    BackupTruncateShrinkCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            final STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse response = (STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse) control.get();
            // The handler receives the reply's file size update message itself, so callers read
            // the new size from it rather than from a write response.
            callback.succeed(response.getFileSizeUpdate());
        } catch (Throwable exc) {
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
