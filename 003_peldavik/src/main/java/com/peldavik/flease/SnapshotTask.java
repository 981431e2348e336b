/*
 * Builds the cell status map on the flease thread and stores it in the shared reference, notifying
 * under that reference's monitor so that FleaseThread.getSnapshot, waiting there, wakes with the
 * map.
 */
package com.peldavik.flease;

import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Assembles a state map and returns it via the given atomic reference.
 *
 */
class SnapshotTask extends FleaseTask {
    final FleaseThread flease;
    final AtomicReference result;

    SnapshotTask(FleaseThread flease, AtomicReference result) {
        super(flease);
        this.flease = flease;
        this.result = result;
    }

    @Override
    public void run() {
        SortedMap status = flease.cells.statusMap();
        
        synchronized (result) {
            result.set(status);
            result.notifyAll();
        }
    }
}
