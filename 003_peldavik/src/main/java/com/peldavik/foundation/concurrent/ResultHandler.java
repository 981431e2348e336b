package com.peldavik.foundation.concurrent;

/**
 * Success goes to handleResult and failure goes to accept. Both entry points are final.
 */
public abstract class ResultHandler implements ResultConsumer {

    public final void succeed(Object result) {
        handleResult(result);
    }

    public abstract void handleResult(Object result);

    public final void fail(Object result) {
        accept(result);
    }

    public void cancel() {
        // No action by default, can be overridden by subclasses.
    }
}
