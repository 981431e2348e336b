/*
 * Wraps a result handler so that success and failure reach the delegate only through the owning
 * TaskExecutor and only while the task id is enabled. The id is checked here and again by the
 * runnable that delivers the outcome.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.concurrent.RejectedExecutionException;

class GuardedFutureCallback extends ResultHandler {

    final TaskExecutor owner;
    final String taskId;
    final ResultHandler delegate;

    GuardedFutureCallback(TaskExecutor owner, String taskId, ResultHandler delegate) {
        this.owner = owner;
        this.taskId = taskId;
        this.delegate = delegate;
    }

    @Override
    public void handleResult(Object result) {
        // A disabled id or a rejected submission cancels the delegate instead, so it still gets an
        // outcome rather than being dropped.
        if (owner.isEnabled(taskId)) {
            try {
                owner.execute(new GuardedSuccessRunnable(this, result));
            } catch (RejectedExecutionException rejected) {
                delegate.cancel();
            }
        } else {
            delegate.cancel();
        }
    }

    @Override
    public void accept(Object error) {
        if (owner.isEnabled(taskId)) {
            try {
                owner.execute(new GuardedFailureRunnable(this, error));
            } catch (RejectedExecutionException rejected) {
                delegate.cancel();
            }
        } else {
            delegate.cancel();
        }
    }
}
