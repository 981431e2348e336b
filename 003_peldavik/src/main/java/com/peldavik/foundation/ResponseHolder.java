/*
 * Monitor for one RPC reply. Either a result through handleResult or an error through setError
 * (also reached through accept) marks it done and wakes all waiters. getValue and getError block
 * until then, and getValue turns a stored error into a RuntimeException. reset clears all three
 * fields for reuse and returns itself for chaining.
 */
package com.peldavik.foundation;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public class ResponseHolder extends ResultHandler {

    private boolean responseReceived;
    private Object value;
    private RPC$RPCHeader$ErrorResponse error;

    public synchronized ResponseHolder reset() {
        responseReceived = false;
        value = null;
        error = null;
        return this;
    }

    @Override
    public synchronized void handleResult(Object value) {
        this.value = value;
        responseReceived = true;
        notifyAll();
    }

    public synchronized void setError(RPC$RPCHeader$ErrorResponse error) {
        this.error = error;
        responseReceived = true;
        notifyAll();
    }

    public synchronized boolean isDone() {
        return responseReceived;
    }

    public synchronized Object getValue() throws InterruptedException {
        while (!responseReceived) {
            wait();
        }
        if (error != null) {
            throw new RuntimeException(error.toString());
        }
        return value;
    }

    public synchronized RPC$RPCHeader$ErrorResponse getError() throws InterruptedException {
        while (!responseReceived) {
            wait();
        }
        return error;
    }

    @Override
    public void accept(Object input) {
        // Any input other than an ErrorResponse fails this cast with ClassCastException.
        setError((RPC$RPCHeader$ErrorResponse) input);
    }
}
