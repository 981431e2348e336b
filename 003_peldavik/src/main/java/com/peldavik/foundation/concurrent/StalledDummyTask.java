/*
 * Placeholder task with a fixed name. describe, getTimeout, isInterruptible and run all throw
 * UnsupportedOperationException, so an instance can be compared and printed but never executed or
 * queried.
 */
package com.peldavik.foundation.concurrent;

class StalledDummyTask extends OperationTask {

    StalledDummyTask(ResultHandler handler) {
        super(handler);
    }

    @Override
    public String describe() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInterruptible() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "STALLED_RUNNABLE_DUMMY";
    }
}
