package com.peldavik.foundation.concurrent;

/**
 * Returned by the ExecutionContext.enter* methods; closing it makes the previous context the
 * current one again (none if there was none).
 */
public class ContextScope implements AutoCloseable {

    private final ExecutionContext previous;

    ContextScope(ExecutionContext previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        if (previous == null) {
            ExecutionContext.CURRENT.remove();
        } else {
            ExecutionContext.CURRENT.set(previous);
        }
    }
}
