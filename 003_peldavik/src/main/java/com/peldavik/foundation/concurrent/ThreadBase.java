package com.peldavik.foundation.concurrent;

/**
 * A worker loop run by one thread. The thread is bound when the worker joins its
 * {@link WorkerGroup}; markBusy/markIdle frame each operation, so a stalled operation can be found.
 */
abstract class ThreadBase implements Runnable {

    private volatile Thread thread;
    /** System.nanoTime() when the current operation started; 0 while idle. */
    private volatile long busySinceNanos;

    void bindThread(Thread thread) {
        this.thread = thread;
    }

    Thread getThread() {
        return thread;
    }

    void markBusy() {
        long now = System.nanoTime();
        busySinceNanos = now == 0 ? 1 : now;
    }

    void markIdle() {
        busySinceNanos = 0;
    }

    boolean isBusy() {
        return busySinceNanos != 0;
    }

    /** Whether the current operation started before {@code deadlineNanos}. */
    boolean isOverdue(long deadlineNanos) {
        long since = busySinceNanos;
        return since != 0 && since - deadlineNanos < 0;
    }
}
