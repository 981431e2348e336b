package com.peldavik.foundation.async;

import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;

/**
 * Receives the outcome of an asynchronous operation: a result of type T or an error of type E.
 * success/succeed/complete deliver a result, failure/failed/fail an error.
 */
public abstract class Callback<T, E> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(E error);
    /** Delivers the error with {@code context} as the current execution context. */
    public void replyError(E error, ExecutionContext context) {
        forContext(context).onFailure(error);
    }

    /** A callback that delivers to this one with {@code context} as the current execution context. */
    public Callback<T, E> forContext(final ExecutionContext context) {
        final Callback<T, E> target = this;
        return new Callback<T, E>() {
            @Override
            public void onSuccess(T result) {
                try (ContextScope scope = ExecutionContext.enterWith(context)) {
                    target.onSuccess(result);
                }
            }

            @Override
            public void onFailure(E error) {
                try (ContextScope scope = ExecutionContext.enterWith(context)) {
                    target.onFailure(error);
                }
            }
        };
    }
}
