/*
 * Holds a flease message that CallbackScheduler.scheduleCallback put on the timer wheel; when the
 * timer fires, it looks up the router for the cell key and hands the message over.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.concurrent.Timer;

/**
 * A delayed flease message that will be redirected to a routed cell. 
 */
class AcceptTask extends Timer {

    final CallbackScheduler owner;
    final String cellKey;
    final FleaseMessage message;

    AcceptTask(CallbackScheduler owner, String cellKey, FleaseMessage message) {
        super();
        this.owner = owner;
        this.cellKey = cellKey;
        this.message = message;
    }

    @Override
    public void onFire(long time) {
        CellRouter router = owner.lookup(cellKey);
        // With no router for the key, the message is dropped.
        if (router == null) {
            return;
        }
        router.deliverMessage(time, message);
    }
}
