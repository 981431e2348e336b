/*
 * Queued task, created by FleaseThread.processMessages, that hands a cell key and its message list
 * to acceptor.processMessages when the run loop executes it.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Processes a list of messages for a cell.
 *
 */
class ProcessMessagesTask extends FleaseTask {
    final FleaseThread flease;
    final ByteString key;
    final List messages;

    ProcessMessagesTask(FleaseThread flease, ByteString key, List messages) {
        super(flease);
        this.flease = flease;
        this.key = key;
        this.messages = messages;
    }

    @Override
    public void run() {
        flease.acceptor.processMessages(key, messages);
    }
}
