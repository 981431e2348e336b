/*
 * Turns each way a checkpoint pull can end (a result, an error or a cancel) into one PullResult
 * and hands it to the PullModeManager. If the listener has been cancelled by the time the pull
 * ends, the result is only logged.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.mirror.pull.PullResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Hands the outcome of a checkpoint pull to the PullModeManager. A pull whose listener was
 * cancelled meanwhile (a newer pull task, or the subscription terminated) is dropped.
 */
class CheckpointPullCallback extends ResultHandler {
    final PullModeManager pullManager;
    final MirrorSubscription subscription;
    final ReasonTerminationListener listener;

    CheckpointPullCallback(PullModeManager pullManager, MirrorSubscription subscription,
                           ReasonTerminationListener listener) {
        this.pullManager = pullManager;
        this.subscription = subscription;
        this.listener = listener;
    }

    @Override
    public void handleResult(Object result) {
        // A result that is not a PullResult, null included, counts as a successful pull.
        done(result instanceof PullResult ? (PullResult) result : PullResult.ok());
    }

    @Override
    public void accept(Object error) {
        // For an RPC error response only its message is kept; any other error object is turned
        // into text with String.valueOf.
        String message = error instanceof RPC$RPCHeader$ErrorResponse
                ? ((RPC$RPCHeader$ErrorResponse) error).getErrorMessage() : String.valueOf(error);
        done(new PullResult(PullResult.Status.FAILED, message));
    }

    @Override
    public void cancel() {
        // The reason comes from the listener. Since done drops results once the listener is
        // cancelled, this CANCELLED result reaches the manager only when the handler is cancelled
        // while the listener is not.
        done(new PullResult(PullResult.Status.CANCELLED, listener.getReason()));
    }

    private void done(PullResult result) {
        // The listener is checked when the pull completes, not when the callback was made, so a
        // cancellation during the pull also drops the result.
        if (listener.isCancelled()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Dropping result of pull for subscription %s: %s",
                               pullManager.domain, subscription.getStreamId(), listener.getReason());
            return;
        }
        pullManager.handleCheckpointResult(subscription, listener, result);
    }
}
