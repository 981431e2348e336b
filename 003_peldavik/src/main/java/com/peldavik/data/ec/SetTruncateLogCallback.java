/*
 * Handles the reply to a set-truncate-log request made through a ReplicaRpcSender. It answers the
 * handler with null on success, or with an error response built from any throwable raised while
 * getting or casting the reply.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. Setting the truncate log answers nothing.
 */
class SetTruncateLogCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    final ResultHandler callback;

    SetTruncateLogCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            // The cast stays although the response is unused: a reply of another type throws
            // ClassCastException here and so takes the failure path.
            final STORAGESERVICEREPLICATION$SetTruncateLogResponse response = (STORAGESERVICEREPLICATION$SetTruncateLogResponse) control.get();
            // Null is the success value because this reply has nothing to hand back.
            callback.succeed(null);
        } catch (Throwable exc) {
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
