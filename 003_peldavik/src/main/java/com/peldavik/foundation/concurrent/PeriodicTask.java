/*
 * Runs a Runnable from whatever thread polls runIfDue once its due time, taken from TimeSync
 * milliseconds, has passed; the first due time is construction time plus the initial delay.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.TimeSync;

import java.util.concurrent.TimeUnit;

public class PeriodicTask {
    private final String name;
    private final long periodMillis;
    private final Runnable task;

    private long nextRunTime;

    public PeriodicTask(String name, Runnable task,
                        long initialDelay, long period, TimeUnit tu) {
        this.name = name;
        this.periodMillis = tu.toMillis(period);
        this.task = task;
        this.nextRunTime = TimeSync.getMillis() + tu.toMillis(initialDelay);
    }

    // Not synchronized; runs the task once its due time has passed.
    public void runIfDue() {
        final long now = TimeSync.getMillis();
        // The comparison is strict, so a poll at exactly nextRunTime does not run the task yet.
        if (nextRunTime < now) {
            task.run();
            // The next due time counts from this poll, not from the old due time, so missed
            // periods are not caught up: with period 100, due 1000 and a poll at 1250, the task
            // runs once and is next due at 1350.
            nextRunTime = now + periodMillis;
        }
    }
}
