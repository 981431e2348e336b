package com.peldavik.foundation.concurrent;

/**
 * Handle of a scheduled task.
 */
public interface TaskFuture {

    /** A future of a task that has already run. */
    TaskFuture DONE = new DirectTaskFuture();

    /** Cancels the task if it has not started yet. */
    void cancel();

    boolean isCancelled();
}
