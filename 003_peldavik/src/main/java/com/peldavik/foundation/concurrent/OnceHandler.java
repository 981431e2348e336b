package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes a ResultHandler and forwards at most a single result or failure to it.
 * Any subsequent calls to handleResult() or accept() are discarded.
 */
public class OnceHandler extends ResultHandler {

    private final ResultHandler delegate;
    /** only the thread that sets the once CAS from false to true
     * will forward the handler to the delegate. */
    private final AtomicBoolean fired;

    public OnceHandler(ResultHandler handler) {
        this.delegate = handler;
        this.fired = new AtomicBoolean();
    }

    @Override
    public void handleResult(Object result) {
        // handleResult and accept share one flag, so the first call of either wins and every later
        // call of both is dropped.
        if (fired.compareAndSet(false, true)) {
            delegate.handleResult(result);
        }
    }

    @Override
    public void accept(Object result) {
        if (fired.compareAndSet(false, true)) {
            delegate.accept(result);
        }
    }
}
