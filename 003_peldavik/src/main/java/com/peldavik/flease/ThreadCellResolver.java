package com.peldavik.flease;

import com.peldavik.foundation.concurrent.TimerWheel;

/**
 * Resolves a cell request to satisfy callback scheduling from the timer wheel.
 *
 */
class ThreadCellResolver extends CallbackScheduler {
    final FleaseThread flease;
    ThreadCellResolver(FleaseThread flease, TimerWheel backoff) {
        super(backoff);
        this.flease = flease;
    }

    /**
     * The cellId is ignored. Every lookup yields this thread's single acceptor, which is null
     * until the FleaseThread constructor finishes.
     */
    @Override
    Acceptor lookup(String cellId) {
        return flease.acceptor;
    }
}
