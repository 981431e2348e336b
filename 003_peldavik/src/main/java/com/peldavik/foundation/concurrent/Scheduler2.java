package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Runs {@link OperationTask}s, see {@link PermitScheduler} and {@link DirectScheduler}.
 */
public interface Scheduler2 {

    void start();

    void shutdown();

    TaskFuture schedule(OperationTask task);
    int getThreadCount();

    String getExecutorName();

    boolean hasPendingTasks();

    /**
     * Fails the tasks that run longer than the given time.
     *
     * @return the number of stalled threads
     */
    int failStalled(long stalledTimeNanos, RPC$RPCHeader$ErrorResponse errorResponse);
}
