package com.peldavik.task.throttle;

/**
 * Something that may still have work queued or in flight.
 */
interface WorkTracker {
    boolean isBusy();
}
