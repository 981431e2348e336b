/*
 * Decrements a shared counter of running closes once per close outcome, success or failure alike,
 * logging each failure as a warning, and wakes every thread waiting on that counter's monitor.
 */
package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts down the closes still running and wakes the waiter when the last one is done. */
class CountdownCallback extends ResultHandler {
    private final OpenFileTable table;
    private final AtomicInteger closeCalls;
    private final OpenFile file;

    CountdownCallback(OpenFileTable table, AtomicInteger closeCalls, OpenFile file) {
        this.table = table;
        this.closeCalls = closeCalls;
        this.file = file;
    }

    @Override
    public void handleResult(Object result) {
        countDown();
    }

    @Override
    public void accept(Object error) {
        Logging.logMessage(Logging.LEVEL_WARN, table, "Closing file (%s) failed %s", file.getFileId(), error);
        countDown();
    }

    private void countDown() {
        // Decrement and notify happen under the counter's own monitor, so a waiter that checks the
        // count and waits while holding it cannot miss the wakeup.
        synchronized (closeCalls) {
            closeCalls.decrementAndGet();
            closeCalls.notifyAll();
        }
    }
}
