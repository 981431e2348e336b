/*
 * Task queued by FleaseThread.awaitTimer that fires the timer message on the acceptor with the
 * current time, then sets the shared flag and notifies under its monitor to wake the waiting
 * caller.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fires a timer event on the flease thread and signals completion through the given flag.
 *
 */
class TimerFireTask extends FleaseTask {

    final FleaseThread flease;
    final FleaseMessage timer;
    final AtomicBoolean done;

    TimerFireTask(FleaseThread flease, FleaseMessage timer,
            final AtomicBoolean done) {
        super(flease);
        this.flease = flease;
        this.timer = timer;
        this.done = done;
    }

    @Override
    public void run() {
        // If fireTimer throws, the error is logged and the flag stays false, so the caller returns
        // only after its waits time out.
        try {
            flease.acceptor.fireTimer(TimeSync.getMicros(), timer);
            synchronized (done) {
                done.set(true);
                done.notifyAll();
            }
        } catch (Exception e) {
            Logging.logError(this, "Exception while processing timer", e);
        }
    }

}
