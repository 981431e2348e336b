package com.peldavik.foundation.concurrent;

/**
 * Result handler which silently ignores all results. The instance is
 * cancelled on creation.
 */
public class NullSink extends ResultHandler {
    /**
     * Shared singleton; it is cancelled once, on construction.
     */
    private static final ResultHandler INSTANCE = new NullSink();

    private NullSink() {
        cancel();
    }
    @Override
    public void handleResult(Object result) {
        // no-op
    }

    @Override
    public void accept(Object result) {
        // no-op
    }

    public static ResultHandler getInstance() {
        return INSTANCE;
    }
}
