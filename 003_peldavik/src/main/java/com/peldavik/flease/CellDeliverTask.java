/*
 * Cell task that, once CellTask.run has found the owner's cell in its registry, passes the stored
 * message to that cell's processEvent.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;

/**
 * Delivers a single message to the cell.
 *
 */
class CellDeliverTask extends CellTask {
    final CellClient owner;
    final FleaseMessage event;

    CellDeliverTask(CellClient owner, FleaseMessage event) {
        super(owner.cellId, owner.registry);
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void apply(Acceptor cell) {
        cell.processEvent(event);
    }
}
