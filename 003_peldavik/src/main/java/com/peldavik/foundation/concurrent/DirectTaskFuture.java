package com.peldavik.foundation.concurrent;

/**
 * The future of a task that ran when it was scheduled: there is nothing left to cancel.
 */
class DirectTaskFuture implements TaskFuture {

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
