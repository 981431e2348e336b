/*
 * Hands the backup reset state from the peer's reply to a ResultHandler once the RPC answers.
 * Anything thrown while the reply is decoded reaches the handler as an RPC error carrying the
 * exception's text.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. The backup reset state the peer reported.
 */
class BackupResetStateCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    final ResultHandler callback;

    BackupResetStateCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            final STORAGESERVICEREPLICATION$BackupResetStateResponse response = (STORAGESERVICEREPLICATION$BackupResetStateResponse) control.get();
            // Unlike the freeze, sync and write callbacks, the handler gets the reset state
            // message from the reply, not an empty write response.
            callback.succeed(response.getBackupResetState());
        } catch (Throwable exc) {
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
