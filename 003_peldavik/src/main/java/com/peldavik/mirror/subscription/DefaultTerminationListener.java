/*
 * Cancellation token that only records whether it was cancelled. The cause given to cancel is
 * dropped, and getReason always returns one fixed message.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.metadata.mirror.cancel.CancellationToken;

class DefaultTerminationListener implements CancellationToken {

    private boolean terminated;

    @Override
    public void cancel(String cause) {
        terminated = true;
    }

    @Override
    public boolean isCancelled() {
        return terminated;
    }

    @Override
    public String getReason() {
        return "asynchronous update subscriber was terminated";
    }
}
