/*
 * Delivers a result to the delegate on the executor, re-checking the task id when it runs and
 * cancelling the delegate instead if the id was disabled meanwhile.
 */
package com.peldavik.maintenance;

class GuardedSuccessRunnable implements Runnable {

    final GuardedFutureCallback owner;
    final Object result;

    GuardedSuccessRunnable(GuardedFutureCallback owner, Object result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (owner.owner.isEnabled(owner.taskId)) {
            owner.delegate.succeed(result);
        } else {
            owner.delegate.cancel();
        }
    }
}
