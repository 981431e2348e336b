/*
 * Maps a finished RPC onto a ResultHandler. onResponse calls lock.start() and waits for the
 * outcome with control.get(). On success it supplies a default OSDWriteResponse instead of the
 * reply's content; failures are converted by RpcChecks.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.rpc.RpcChecks;

class OsdWriteCallback implements RpcListener {

    final ResultHandler callback;
    final TimeSource lock;
    final ReplicaRpcSender owner;

    OsdWriteCallback(ReplicaRpcSender owner, TimeSource lock, ResultHandler callback) {
        this.owner = owner;
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        // Called before the outcome is read, so it happens on success and failure alike.
        lock.start();
        try {
            control.get();
            // The default instance has no fields set, so callers see a write result regardless of
            // what the peer returned.
            callback.succeed(GlobalTypes$OSDWriteResponse.getDefaultInstance());
        } catch (Throwable exc) {
            // Only PBRPCException keeps its structured error; every other throwable is turned into
            // a plain message error.
            // get() throws the call's PBRPCException without declaring it.
            if (exc instanceof PBRPCException) {
                callback.fail(RpcChecks.toErrorResponse((PBRPCException) exc));
            } else {
                callback.fail(RpcChecks.error(exc.toString()));
            }
        }
    }
}
