/*
 * Keeps the watchdogs built for flease threads and schedulers; check runs each one's stall check
 * and drops those that have terminated. Both register methods do nothing unless the stall
 * detection constant is enabled.
 */
package com.peldavik.flease;

import com.peldavik.monitoring.WatchdogTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Central registry that manages multiple stall watchdogs.
 */
public class WatchdogRegistry implements WatchdogTask {

    /**
     * ConcurrentLinkedQueue lets check remove entries while iterating, even as new watchdogs are
     * added.
     */
    private final Collection watchdogs = new ConcurrentLinkedQueue();

    /**
     * Enables stall monitoring of the given {@link FleaseThread} if stall detection is enabled.
     */
    public void registerDevice(long deviceId, FleaseThread thread) {
        if (!StallWatchdog.stallDetectionEnabled.get()) {
            return;
        }
        // Each device's watchdog counts stalls under its own device-id label, while register
        // always uses device-id=0.
        StallWatchdog watchdog = new StallWatchdog(StallWatchdog.stallCounter.withLabel("device-id="
                + deviceId));
        thread.setListener(watchdog);
        watchdogs.add(watchdog);
    }

    public void register(FleaseScheduler scheduler) {
        if (!StallWatchdog.stallDetectionEnabled.get()) {
            return;
        }
        StallWatchdog watchdog = new StallWatchdog(StallWatchdog.stallCounter.withLabel("device-id=0"));
        scheduler.setWatchdog(watchdog);
        watchdogs.add(watchdog);
    }

    @Override
    public void check() {
        for (Iterator iter = watchdogs.iterator(); iter.hasNext();) {
            StallWatchdog watchdog = (StallWatchdog) iter.next();
            if (watchdog.isTerminated()) {
                iter.remove();
            } else {
                watchdog.checkStall();
            }
        }
    }
}
