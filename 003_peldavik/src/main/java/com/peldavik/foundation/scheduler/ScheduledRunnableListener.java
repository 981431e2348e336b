package com.peldavik.foundation.scheduler;

/**
 * Part of a minimal API to communicate between a
 * scheduled runnable and its scheduler.
 */
interface ScheduledRunnableListener {
    /**
     * Called by the runnable when it gets cancelled.
     */
    void onCancelled(ScheduledRunnable job);

    /**
     * Called after execution, also when the run throws.
     */
    void onFinished(ScheduledRunnable job);
}
