/*
 * Queued task that carries a cell key, a remote name and a timestamp so that
 * FleaseThread.applyUpdate runs on the flease thread, which forwards them to the acceptor.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

/**
 * Applies an update to a cell on the flease thread.
 *
 */
class ApplyUpdateTask extends FleaseTask {
    final FleaseThread flease;
    final ByteString key;
    final String name;
    final long timestamp;

    ApplyUpdateTask(FleaseThread flease, ByteString key, String name, long timestamp) {
        super(flease);
        this.flease = flease;
        this.key = key;
        this.name = name;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        flease.applyUpdate(key, name, timestamp);
    }
}
