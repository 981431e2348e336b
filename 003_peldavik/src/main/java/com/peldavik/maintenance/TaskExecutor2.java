package com.peldavik.maintenance;

import com.peldavik.statuspage.ListSource;

import java.io.Closeable;

/**
 * The executable part of a maintenance task.
 */
public interface TaskExecutor2 extends Closeable {
    /**
     * Starts the work of the task.
     * If the execution of the task finished normally, {@link TaskListener#finish(String)} is
     * expected to be invoked with the argument <code>null</code>.
     * If there was an issue on the task execution without a normal exit, the error message
     * is expected be given in the finish call.
     *
     * @param listener to invoke completion callbacks on
     */
    void setListener(TaskListener listener);

    /**
     * @param showProgress if true, the returned string may communicate the fraction of work done so far
     * @return human-readable description of the task
     */
    String describe(boolean showProgress);

    /**
     * @return information for the status page, <code>null</code> by default
     */
    default ListSource getInfo() {
        // Callers must accept a null source, which every implementation without a status-page
        // entry returns through this default.
        return null;
    }

    /**
     * Called when the task is cancelled or completes, to release its resources
     * and stop any asynchronous processing.
     */
    @Override
    default void close() {
    }
}
