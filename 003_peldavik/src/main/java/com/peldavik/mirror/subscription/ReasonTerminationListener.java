/*
 * Cancellation token that keeps the cause given to cancel. PullModeManager creates one per pull
 * task, so readers can see why a pull was cancelled.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.metadata.mirror.cancel.CancellationToken;

class ReasonTerminationListener implements CancellationToken {

    private volatile String terminationReason;
    private volatile boolean terminated;

    @Override
    public void cancel(String cause) {
        // The reason is written before the volatile flag, so a thread that sees isCancelled return
        // true also sees the reason.
        terminationReason = cause;
        terminated = true;
    }

    @Override
    public boolean isCancelled() {
        return terminated;
    }

    @Override
    public String getReason() {
        return terminationReason;
    }
}
