/*
 * Delivers a truncate log fetched by RPC to a ResultHandler. After lock.start(), the reply from
 * control.get() is cast to GetTruncateLogResponse and its truncate log list is passed to
 * succeed(), while any failure becomes an error response from RpcChecks.
 */
package com.peldavik.data.ec;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogResponse;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

class TruncateLogCallback implements RpcListener {

    final ResultHandler callback;
    final ReplicaRpcSender owner;
    final TimeSource lock;

    TruncateLogCallback(ReplicaRpcSender owner, TimeSource lock, ResultHandler callback) {
        this.owner = owner;
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        lock.start();
        try {
            STORAGESERVICEREPLICATION$GetTruncateLogResponse response =
                    (STORAGESERVICEREPLICATION$GetTruncateLogResponse) control.get();
            // Only the list is forwarded, not the reply wrapper.
            callback.succeed(response.getTruncateLogList());
        } catch (Throwable exc) {
            // get() throws the call's IOException without declaring it.
            if (exc instanceof IOException) {
                callback.fail(RpcChecks.toErrorResponse((IOException) exc));
            } else {
                callback.fail(RpcChecks.error(exc.toString()));
            }
        }
    }
}
