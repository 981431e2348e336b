/*
 * Runs the copy worker's stale-copy sweep when scheduled. Any Throwable is logged as a warning
 * instead of propagating, because a scheduled executor stops further fixed-delay runs of a task
 * that throws.
 */
package com.peldavik.data.copyworker;

import com.peldavik.foundation.logging.Logging;

/**
 * Looks for stale copy jobs cleaning the status list from old entries.
 */
public class CopyWorkerCleanupTask implements java.lang.Runnable {

    private final CopyWorker worker;
    public CopyWorkerCleanupTask(CopyWorker owner, CopyWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        try {
            worker.cleanupStaleCopies();
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                              "Copyworker cleanup failed (%s). Not critical, will retry. Please notify support.",
                              t.toString());
        }
    }
}
