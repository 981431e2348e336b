package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;

/**
 * Hands a timer event to the acceptor on the flease thread.
 *
 */
class QueueTimerTask extends FleaseTask {
    final FleaseThread flease;
    final FleaseMessage timer;

    QueueTimerTask(FleaseThread flease, FleaseMessage timer) {
     super(flease);
     this.flease = flease;
     this.timer = timer;
    }

    /**
     * Unlike awaitTimer, nobody waits on this event; it is only handed to processEvent on the
     * flease thread.
     */
    @Override
    public void run() {
        flease.acceptor.processEvent(timer);
    }
}
