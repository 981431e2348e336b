/*
 * Runs a watchdog task's check on its own thread once per check interval. It sleeps first, so the
 * first check comes one interval after start. A check that throws is logged and the loop goes on;
 * an interrupt ends it.
 */
package com.peldavik.instrumentation;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.WatchdogTask;

import java.util.concurrent.TimeUnit;

/** A thread that runs a watchdog's check at a fixed interval until it is interrupted. */
public class WatchdogMonitor extends Thread {
    private static final TimeConstant checkInterval =
            new TimeConstant("monitoring.watchdogCheckInterval", 1, TimeUnit.SECONDS);

    private final WatchdogTask task;

    public WatchdogMonitor(WatchdogTask task) {
        super("watchdog");
        // As a daemon, this thread does not keep the JVM alive.
        setDaemon(true);
        this.task = task;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(checkInterval.getInMs());
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.check();
            } catch (RuntimeException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }
}
