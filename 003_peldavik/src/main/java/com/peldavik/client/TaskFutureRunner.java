package com.peldavik.client;

import java.util.concurrent.Future;

/**
 * Follows a submitted task: once it has run, it is removed from the running tasks. A blocking
 * operation that could not run yet (EAGAIN) is submitted again and counted as secondary.
 */
class TaskFutureRunner implements Continuation {
    private final MaintenanceClient owner;
    private final AsyncJniTask job;
    private final Future<?> future;

    TaskFutureRunner(MaintenanceClient owner, AsyncJniTask job, Future<?> future) {
        this.owner = owner;
        this.job = job;
        this.future = future;
    }

    void start() {
        if (job.attach(this)) {
            resume();
        }
    }

    @Override
    public void resume() {
        if (job.failed) {
            owner.removeSecondaryTask(job.clientName, future);
            owner.runTask(job.clientName, job.operation, job.callback);
        } else {
            owner.removeTask(job.clientName, future);
        }
    }
}
