package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;

/**
 * Runs {@link Request2}s on the workers of an {@link OperationExecutor}. After an operation the
 * next one backlogged on its shard runs on the same worker, so a shard's operations never run in
 * parallel; the shard is released when its backlog is empty.
 */
class WorkDispatcher {

    private final String name;
    private final WorkerGroup group;

    WorkDispatcher(String name, WorkerGroup group) {
        this.name = name;
        this.group = group;
    }

    void dispatch(Worker worker, Request2 operation) {
        Request2 next = operation;
        while (next != null) {
            dispatchBlocking(worker, next);
            try (ContextScope scope = ExecutionContext.enterWith(next)) {
                next.run();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
            next = finish(worker, next);
        }
    }

    /** Marks the worker busy with the operation, which the caller runs and then hands to release. */
    void dispatchBlocking(Worker worker, Request2 operation) {
        worker.setOperation(operation);
        worker.markBusy();
        operation.beginExecution();
    }

    /**
     * Ends the operation. The next backlogged operation of the shard, which now owns it, is queued
     * again, or run here if the queue does not take it.
     */
    void release(Worker worker, Request2 operation) {
        Request2 next = finish(worker, operation);
        if (next != null && !worker.executor.submit(next)) {
            dispatch(worker, next);
        }
    }

    private Request2 finish(Worker worker, Request2 operation) {
        operation.finishExecution(name);
        worker.clearOperation();
        worker.markIdle();
        ShardBacklog shard = operation.shard;
        return shard == null ? null : shard.handOff();
    }

    @Override
    public String toString() {
        return "WorkDispatcher(" + name + ", " + group.getName() + ")";
    }
}
