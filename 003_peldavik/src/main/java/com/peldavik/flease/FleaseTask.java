package com.peldavik.flease;

/**
 * Base class for all tasks that can be queued for the flease thread.
 *
 */
abstract class FleaseTask implements Runnable {
    private final long startNanos;
    final FleaseThread flease;

    protected FleaseTask(FleaseThread flease) {
        this.flease = flease;
        // This is the creation time. The run loop uses it to measure the time spent in the queue
        // and running.
        this.startNanos = System.nanoTime();
    }

    long getStartNanos() {
        return startNanos;
    }
}
