/*
 * Scheduled by AsyncDispatcher.requeue once a backoff has passed, and resubmits one task. The task
 * is sent again only if it is still in retrying, so a cancel that removed it first wins. Any
 * failure sends it back through requeue with a longer delay.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.logging.Logging;

public class RetryJobRunnable implements Runnable {
    private final AsyncDispatcher dispatcher;
    private final CopyTask task;
    final AsyncDispatcher owner;

    public RetryJobRunnable(AsyncDispatcher owner,
            AsyncDispatcher dispatcher, CopyTask task) {
        this.owner = owner;
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // Conditional on the same instance: if cancel or cancelAll took the task out first,
            // nothing is resubmitted.
            if (owner.retrying.remove(task.copyId, task)) {
                // The worker and attached flag are cleared before resubmitting with true, which
                // skips the registration in dispatched because the task is already there.
                task.worker = null;
                task.attached = false;
                dispatcher.submit(task, true);
            }
        } catch (Throwable t) {
            // Logged only for the first LOG_REQUEUE_FAILURE_NUM retries; every failure, including
            // no available copyworker, still leads to another requeue.
            if (task.retryCounter.get() <
                    AsyncDispatcher.LOG_REQUEUE_FAILURE_NUM.get()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Copyworker retry copy task failed with unexpected " +
                                "exception: \""
                                + t.toString() + "\"; Retrying later");
            }
            owner.requeue(task);
        }
    }
}
