/*
 * Cell task that, once CellTask.run has found the owner's cell in its registry, calls sendMessages
 * on that cell with the key, the messages and the listener field, which is null unless assigned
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
class SendBatchTask extends CellTask {
    final CellClient owner;
    final ByteString key;
    ExecutionContext listener;
    final List messages;

    SendBatchTask(CellClient owner, ByteString key, List messages) {
        super(owner.cellId, owner.registry);
        this.owner = owner;
        this.key = key;
        this.messages = messages;
    }

    @Override
    public void apply(Acceptor cell) {
        cell.sendMessages(key, messages, listener);
    }
}
