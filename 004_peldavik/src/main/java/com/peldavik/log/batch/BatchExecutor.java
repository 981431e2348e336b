package com.peldavik.log.batch;

import com.peldavik.db.BatchTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.ErrorResponseException;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tasks of written batches, in the thread that completes the write, and holds the
 * checkpoint listeners they notify.
 */
public class BatchExecutor {
    private final Collection<CheckpointListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CheckpointListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CheckpointListener listener) {
        listeners.remove(listener);
    }

    public Collection<CheckpointListener> getListeners() {
        return listeners;
    }

    /** Runs the task; if it throws, the task gets the error. */
    public void execute(BatchTask task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logging.logError(Logging.LEVEL_WARN, this, e);
            task.onError(new ErrorResponseException(e).getErrorResponse());
        }
    }
}
