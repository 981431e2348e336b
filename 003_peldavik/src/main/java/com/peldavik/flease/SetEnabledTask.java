/*
 * Queued task that sets the acceptor's enabled state on the flease thread and then completes the
 * callback with null; if setEnabled throws, the callback is not completed.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Sets the given enabled state and reports completion.
 *
 */
class SetEnabledTask extends FleaseTask {
    final FleaseThread flease;
    final boolean enabled;
    final ResultHandler callback;

    SetEnabledTask(FleaseThread flease, boolean isEnabled, ResultHandler callback) {
        super(flease);
        this.flease = flease;
        this.enabled = isEnabled;
        this.callback = callback;
    }

    @Override
    public void run() {
        flease.acceptor.setEnabled(enabled);
        callback.succeed(null);
    }
}
