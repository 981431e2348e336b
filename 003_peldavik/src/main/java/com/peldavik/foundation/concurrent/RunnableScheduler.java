package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The queue of a {@link PermitScheduler}: orders tasks by priority and key.
 */
public interface RunnableScheduler {

    TaskFuture enqueue(OperationTask task, int priority);

    TaskFuture enqueueGeneric(Runnable task, int priority);

    /**
     * Starts the task right away when nothing orders it behind others, else queues it.
     *
     * @return the task to run now, which may be another one, or null
     */
    Runnable offerGeneric(Runnable task, int priority);

    /** @return the next task to run, or null */
    OperationTask pollNext();

    boolean isEmpty();

    /** Task counts per priority level. */
    long[] queueSizes();

    /** Fails all queued tasks with the response. */
    void cancelAll(RPC$RPCHeader$ErrorResponse response);

    void notifyWorkers();

    default void shutdown() {
    }
}
