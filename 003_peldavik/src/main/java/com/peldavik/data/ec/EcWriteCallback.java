/*
 * Turns a finished RPC into a ResultHandler outcome. After lock.start(), a normal return from
 * control.get() gives succeed(null), and a throwable gives fail() with an error response from
 * RpcChecks, built from the PBRPCException itself or from the throwable's text.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.rpc.RpcChecks;

class EcWriteCallback implements RpcListener {

    final ResultHandler callback;
    final ReplicaRpcSender owner;
    final TimeSource lock;

    EcWriteCallback(ReplicaRpcSender owner, TimeSource lock, ResultHandler callback) {
        this.owner = owner;
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        // Done ahead of get(), so both outcome paths pass through it.
        lock.start();
        try {
            control.get();
            // Nothing from the reply reaches the handler; only completion is signalled.
            callback.succeed(null);
        } catch (Throwable exc) {
            // PBRPCException keeps its structured error; anything else is reported only through
            // its toString() text.
            // get() throws the call's PBRPCException without declaring it.
            if (exc instanceof PBRPCException) {
                callback.fail(RpcChecks.toErrorResponse((PBRPCException) exc));
            } else {
                callback.fail(RpcChecks.error(exc.toString()));
            }
        }
    }
}
