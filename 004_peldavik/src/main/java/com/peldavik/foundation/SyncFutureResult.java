/*
 * Blocks a caller until an RPC result or error arrives, using the object's monitor: setters record
 * the outcome and call notifyAll, while getters wait until resultReady is set. reset clears all
 * three fields so one instance can serve another call.
 */
package com.peldavik.foundation;

import com.peldavik.foundation.future.AbstractFutureResult;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public class SyncFutureResult extends AbstractFutureResult {
    private boolean resultReady;
    private Object value;
    private RPC$RPCHeader$ErrorResponse errorResponse;

    public synchronized SyncFutureResult reset() {
        resultReady = false;
        value = null;
        errorResponse = null;
        return this;
    }

    @Override
    public synchronized void setValue(Object value) {
        this.value = value;
        resultReady = true;
        notifyAll();
    }

    public synchronized void setError(RPC$RPCHeader$ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
        resultReady = true;
        notifyAll();
    }

    public synchronized boolean isResultReady() {
        return resultReady;
    }

    public synchronized Object getValue() throws InterruptedException {
        while (true) {
            // An error wins over a value: setValue never clears errorResponse, so once an error is
            // recorded getValue throws until reset is called.
            if (resultReady) {
                if (errorResponse != null) {
                    throw new RuntimeException(errorResponse.toString());
                }
                else {
                    return value;
                }
            } else {
                // Loops around wait because a wakeup alone does not mean the result is ready.
                wait();
            }
        }
    }

    public synchronized RPC$RPCHeader$ErrorResponse getError() throws InterruptedException {
        while (!resultReady) {
            wait();
        }
        return errorResponse;
    }

    @Override
    public void onError(Object errorResponse) {
        setError((RPC$RPCHeader$ErrorResponse) errorResponse);
    }
}
