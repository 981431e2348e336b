package com.peldavik.foundation.concurrent;

/**
 * Outcome of an asynchronous operation: its result, or the error it failed with (usually an
 * ErrorResponse). Plain data holder.
 */
public class OperationResult {
    public Object result;
    public Object error;
}
