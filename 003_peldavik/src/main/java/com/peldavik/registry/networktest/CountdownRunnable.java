/*
 * Runs the wrapped task once, on the single call that brings the counter from n down to zero.
 */
package com.peldavik.registry.networktest;

class CountdownRunnable implements Runnable {
    private int remaining;
    private final Runnable task;

    CountdownRunnable(int n, Runnable task) {
        this.remaining = n;
        this.task = task;
    }

    @Override
    public void run() {
        --this.remaining;
        if (this.remaining == 0) {
            this.task.run();
        }

    }
}
