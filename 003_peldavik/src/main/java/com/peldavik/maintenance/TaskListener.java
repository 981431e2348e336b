package com.peldavik.maintenance;

/**
 * Callback methods invoked by a {@link TaskExecutor2} on completion
 */
public interface TaskListener {
    /**
     * Completes execution from the executor perspective
     * @param message <code>null</code> on success, otherwise the error message
     */
    void finish(String message);

    /**
     * Completes execution from the executor perspective with an error
     * @param errorMessage describes the error
     */
    void abort(String errorMessage);

    /** finish under the name some tasks use. */
    default void complete(String message) {
        finish(message);
    }

    /** abort under the name some tasks use. */
    default void abandon(String errorMessage) {
        abort(errorMessage);
    }
}
