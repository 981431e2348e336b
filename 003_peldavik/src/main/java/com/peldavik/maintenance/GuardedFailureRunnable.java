/*
 * Delivers a failure to the delegate on the executor, re-checking the task id when it runs and
 * cancelling the delegate instead if the id was disabled meanwhile.
 */
package com.peldavik.maintenance;

class GuardedFailureRunnable implements Runnable {

    final GuardedFutureCallback owner;
    final Object error;

    GuardedFailureRunnable(GuardedFutureCallback owner, Object error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        if (owner.owner.isEnabled(owner.taskId)) {
            owner.delegate.fail(error);
        } else {
            owner.delegate.cancel();
        }
    }
}
