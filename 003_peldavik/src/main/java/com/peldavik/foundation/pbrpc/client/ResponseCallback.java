package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.BinaryCodec;

/**
 * Runs the listener for one finished call inside the call's execution context.
 */
class ResponseCallback implements Runnable {
    final RpcControl control;

    ResponseCallback(RpcControl control) {
        this.control = control;
    }

    @Override
    public void run() {
        try (ContextScope cs = ExecutionContext.enterWith(control.callContext)) {
            if (control.callContext != null) {
                // The context may be null. When present, it is dequeued before the listener runs.
                control.callContext.dequeue(control.executorName);
            }
            control.listener.onResponse(control);
        } catch (Exception ex) {
            /*
             * An exception from the listener code indicates a bug in
             * that code.
             */
            assert false : "Executing RPC response listener code caused exception: "
                    + BinaryCodec.formatStackTrace(ex) ;
            // With assertions off, an Exception from the listener is only logged and never reaches
            // the executor. Errors are not caught.
            Logging.logError(this, "Error during response callback handling", ex);
        }
    }
}
