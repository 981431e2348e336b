/*
 * Queued by FleaseThread.updateFlag and releaseLease, it sets the cell's flag on the acceptor from
 * the flease thread and then completes the callback with null; the callback is skipped if
 * updateFlag throws.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Updates the flag of the given cell and reports completion.
 *
 */
class UpdateFlagTask extends FleaseTask {
    final FleaseThread flease;
    final ByteString key;
    final boolean flag;
    final ResultHandler callback;

    UpdateFlagTask(FleaseThread flease, ByteString key, boolean value, ResultHandler callback) {
        super(flease);
        this.flease = flease;
        this.key = key;
        this.flag = value;
        this.callback = callback;
    }

    @Override
    public void run() {
        flease.acceptor.updateFlag(key, flag);
        callback.succeed(null);
    }
}
