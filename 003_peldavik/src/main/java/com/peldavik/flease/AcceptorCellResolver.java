/*
 * Schedules callbacks on the given timer wheel through CallbackScheduler and resolves every device
 * name to the single acceptor of the given flease thread.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.TimerWheel;

/**
 * Resolves a cell request on the flease thread.
 *
 */
class AcceptorCellResolver extends CallbackScheduler {
    final FleaseThread flease;

    AcceptorCellResolver(FleaseThread flease, TimerWheel backoff) {
        super(backoff);
        this.flease = flease;
    }

    @Override
    Acceptor lookup(String deviceName) {
        return flease.acceptor;
    }
}
