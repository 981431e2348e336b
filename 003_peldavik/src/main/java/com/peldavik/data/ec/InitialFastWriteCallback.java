/*
 * Unwraps the reply of an RPC for a ResultHandler. After lock.start(), the result of control.get()
 * is cast to InitialFastWriteResponse and its embedded write response is passed to succeed(),
 * while failures become error responses through RpcChecks.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteResponse;
import com.peldavik.rpc.RpcChecks;

class InitialFastWriteCallback implements RpcListener {

    final ResultHandler callback;
    final TimeSource lock;
    final ReplicaRpcSender owner;

    InitialFastWriteCallback(ReplicaRpcSender owner, TimeSource lock, 
            ResultHandler callback) {
        this.owner = owner;
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        lock.start();
        try {
            // A reply of any other type throws ClassCastException here, which lands in the catch
            // and is reported through RpcChecks.error as text.
            STORAGESERVICEREPLICATION$InitialFastWriteResponse response =
                    (STORAGESERVICEREPLICATION$InitialFastWriteResponse) control.get();
            // Only the nested write response is handed on; the outer reply is dropped.
            callback.succeed(response.getWriteResponse());
        } catch (Throwable exc) {
            // get() throws the call's PBRPCException without declaring it.
            if (exc instanceof PBRPCException) {
                callback.fail(RpcChecks.toErrorResponse((PBRPCException) exc));
            } else {
                callback.fail(RpcChecks.error(exc.toString()));
            }
        }
    }
}
