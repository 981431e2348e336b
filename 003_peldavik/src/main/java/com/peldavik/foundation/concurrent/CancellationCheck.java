package com.peldavik.foundation.concurrent;

/**
 * Lets callers mark an execution context as cancelled.
 */
public interface CancellationCheck {
    /**
     * @return true if the execution is cancelled
     */
    boolean isCancelled();
}
