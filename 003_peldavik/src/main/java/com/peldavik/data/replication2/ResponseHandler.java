package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;

/**
 * The abstract base class of response handlers that receive a
 * {@link QuorumError} on failure.
 */
public abstract class ResponseHandler<T>
        extends Responder<T> {
    /**
     * Passes the given {@link QuorumError} to
     * {@link #onFailure(QuorumError, OperationContext)}.
     *
     * Overriding this method is *not* allowed. Rather,
     * derived classes should implement the {@link #onFailure(QuorumError,
     * OperationContext)} method instead.
     */
    public final void handle(
            final QuorumError errors,
            final OperationContext ctx) {
        // Final so every quorum failure reaches onFailure, and subclasses cannot bypass it.
        this.onFailure(errors, ctx);
    }

    public abstract void onFailure(QuorumError errors, OperationContext ctx);

    public static ResponseHandler getNoOpHandler() {
        // One shared instance; the handler has no fields, so callers can reuse it freely.
        return noOpHandler;
    }

    /** @see #getNoOpHandler() */
    private static final ResponseHandler noOpHandler =
            new NoOpResponseHandler();
}
