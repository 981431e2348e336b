package com.peldavik.db.log.execution;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks of one database one at a time, in submission order, on a shared executor. A task
 * that throws gets the error through its onFailure.
 */
public class SerialExecutor {
    private final String name;
    private final Executor executor;
    private final ArrayDeque<ResponseCallback<?>> queue = new ArrayDeque<>();
    private boolean running;
    private boolean closed;

    public SerialExecutor(String name, Executor executor) {
        this.name = name;
        this.executor = executor;
    }

    /** Fails with RETRY_OTHER_IMMEDIATELY once the executor is shut down. */
    public void submit(ResponseCallback<?> task) throws ErrorResponseException {
        synchronized (this) {
            if (closed) {
                throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "database %s is closed", name);
            }
            queue.add(task);
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            ResponseCallback<?> task;
            synchronized (this) {
                task = queue.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.execute();
            } catch (Throwable t) {
                Logging.logError(Logging.LEVEL_WARN, this, t);
                task.onFailure(new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, t).getErrorResponse());
            }
        }
    }

    /** Rejects new tasks; queued tasks still run. */
    public synchronized void shutdown() {
        closed = true;
    }

    @Override
    public String toString() {
        return "SerialExecutor(" + name + ")";
    }
}
