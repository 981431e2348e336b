/*
 * A Scheduler2 that runs each task synchronously on the calling thread inside schedule. Nothing is
 * ever queued, it reports a single thread, and no task can be found stalled.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public class DirectScheduler implements Scheduler2 {
    private static final TaskFuture directResult = new DirectTaskFuture();

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public TaskFuture schedule(OperationTask task) {
        task.run();
        // Every call returns the same shared future instance.
        return directResult;
    }

    @Override
    public int getThreadCount() {
        return 1;
    }

    @Override
    public String getExecutorName() {
        return "directseq";
    }

    @Override
    public boolean hasPendingTasks() {
        return false;
    }

    @Override
    public int failStalled(long stalledTimeNanos, RPC$RPCHeader$ErrorResponse errorResponse) {
        return 0;
    }


}
