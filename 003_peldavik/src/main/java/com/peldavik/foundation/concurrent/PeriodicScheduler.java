package com.peldavik.foundation.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.foundation.ErrorReporter;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named daemon threads for periodic and one-off background work. Delays and periods are in
 * milliseconds.
 */
public class PeriodicScheduler implements Scheduler, Executor {

    private final ScheduledThreadPoolExecutor executor;

    private PeriodicScheduler(String name, int threads) {
        executor = new ScheduledThreadPoolExecutor(threads, new ThreadFactoryBuilder()
                .setNameFormat(name + "-%d").setDaemon(true)
                .setUncaughtExceptionHandler(ErrorReporter.getHandler()).build());
        executor.setRemoveOnCancelPolicy(true);
    }

    public static PeriodicScheduler create(String name) {
        return create(name, 1);
    }

    public static PeriodicScheduler create(String name, int threads) {
        return new PeriodicScheduler(name, threads);
    }

    /** Runs the task every {@code periodMs}, measured from start to start. */
    public ScheduledFuture schedulePeriodically(Runnable task, long initialDelayMs, long periodMs) {
        return executor.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /** Runs the task again {@code delayMs} after each run has ended. */
    public ScheduledFuture scheduleRepeating(Runnable task, long initialDelayMs, long delayMs) {
        return executor.scheduleWithFixedDelay(task, initialDelayMs, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture schedule(Runnable task, long initialDelayMs, long delayMs) {
        return scheduleRepeating(task, initialDelayMs, delayMs);
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Stops the threads; tasks that have not started are dropped. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
