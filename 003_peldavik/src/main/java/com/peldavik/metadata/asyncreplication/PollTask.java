package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.logging.Logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Fixed-delay task that runs one poll round per execution.
 */
public class PollTask implements  Runnable {
    private final CopyWorkerPoller poller;
    final CopyWorkerPoller owner;

    public PollTask(CopyWorkerPoller owner, CopyWorkerPoller poller) {
        this.owner = owner;
        this.poller = poller;
    }

    /**
     * runs the initial job scan until done, afterwards polls the copy status of dispatched jobs
     */
    @Override
    public void run() {
        // A round holds the poller's round lock, so awaitTermination can wait for it to end.
        synchronized (owner.roundLock) {
            // Catching Throwable keeps the schedule alive, because an exception escaping a fixed-delay
            // task suppresses all later runs.
            try {
                if (!owner.initialScanDone) {
                    poller.scanRunningJobs();
                } else {
                    poller.pollCopyStatus();
                }
            } catch (Throwable t) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();
                Logging.logMessage(Logging.LEVEL_WARN, this, "Copyworker poll task failed with " +
                        "unexpected exception: \"" + t.toString() + "\"; Will " +
                        "automatically retry. ST: " + stackTrace);
            }
            // Counted for failed rounds too.
            owner.roundTracker.increment();
        }
    }

}
