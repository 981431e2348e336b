/*
 * Queued task made by FleaseThread.sendMessages that, on the flease thread, passes the cell key,
 * the messages and the listener field to acceptor.sendMessages; listener is null unless assigned
 * after construction.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ExecutionContext;

import java.util.List;

/**
 * Sends a list of flease messages to a particular cell.
 *
 */
class SendMessagesTask extends FleaseTask {
    final FleaseThread flease;
    final ByteString key;
    ExecutionContext listener;
    final List messages;

    public SendMessagesTask(FleaseThread flease, ByteString key, List messages) {
        super(flease);
        this.flease = flease;
        this.key = key;
        this.messages = messages;
    }

    @Override
    public void run() {
        flease.acceptor.sendMessages(key, messages, listener);
    }
}
