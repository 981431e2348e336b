/*
 * Completes a ResultHandler from a finished RPC reply. onResponse calls lock.start() before
 * anything else, then control.get(), and reports either success with a null value or a failure
 * converted by RpcChecks.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

class EcRepairCallback implements RpcListener {

    final ResultHandler callback;
    final ReplicaRpcSender owner;
    final TimeSource lock;

    EcRepairCallback(ReplicaRpcSender owner, TimeSource lock, ResultHandler callback) {
        this.owner = owner;
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        // Called before get(), so it runs whether the call succeeded or failed.
        lock.start();
        try {
            control.get();
            // Whatever get() returned is ignored; the handler receives null.
            callback.succeed(null);
        } catch (Throwable exc) {
            // IOException keeps its structured error; anything else, including runtime errors, is
            // reported by message only.
            // get() throws the call's IOException without declaring it.
            if (exc instanceof IOException) {
                callback.fail(RpcChecks.toErrorResponse((IOException) exc));
            } else {
                callback.fail(RpcChecks.error(exc.toString()));
            }
        }
    }
}
