package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;

import java.util.concurrent.TimeUnit;

/**
 * The loop of one {@link PermitScheduler} thread: takes a task, runs it, and after a task polls
 * once more without a permit, since finishing a task can make a task of the same key ready whose
 * permit another thread has already used up.
 */
class PermitWorker implements Runnable {

    private final PermitScheduler scheduler;
    private volatile Thread thread;
    private volatile OperationTask current;
    /** TimeSync.getNanos() when the current task started. */
    private volatile long startNanos;

    PermitWorker(PermitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        boolean skipPermitCheck = false;
        while (!Thread.currentThread().isInterrupted()) {
            OperationTask task;
            try {
                task = scheduler.takeTask(skipPermitCheck);
            } catch (InterruptedException e) {
                break;
            }
            startNanos = TimeSync.getNanos();
            current = task;
            scheduler.threadGroup.markBusy();
            try {
                task.execute();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                current = null;
                scheduler.threadGroup.markIdle();
            }
            skipPermitCheck = true;
        }
    }

    Thread getThread() {
        return thread;
    }

    /**
     * The task this thread runs longer than its timeout override or {@code stalledTimeNanos}, or
     * null. A stalled task without an RPC to fail is reported as {@link PermitScheduler#stalledDummy}.
     */
    OperationTask findStalledOperation(long now, long stalledTimeNanos) {
        final OperationTask task = current;
        if (task == null) {
            return null;
        }
        long limit = task.getTimeoutOverride() == OperationTask.NO_TIMEOUT_OVERRIDE ? stalledTimeNanos
                : TimeUnit.MILLISECONDS.toNanos(task.getTimeoutOverride());
        if (now - startNanos < limit || current != task) {
            return null;
        }
        return task.getResponseSink() == null ? PermitScheduler.stalledDummy : task;
    }
}
