/*
 * Takes a task count and a handler; FileProcessingPool passes its free slots and a fill task.
 */
package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;

public interface TaskSubmitter {
    void submit(final int tasks, final ResultHandler onSubmittedHandler);

    /**
     * Defaults to <code>0</code>.
     */
    default long getCapacityHint() {
        return 0;
    }
}
