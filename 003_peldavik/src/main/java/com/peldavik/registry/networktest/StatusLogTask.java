/*
 * Completion callback that makes the owning runner log its result lines and results.
 */
package com.peldavik.registry.networktest;

class StatusLogTask implements Runnable {
    final NetworkTestRunner owner;

    StatusLogTask(NetworkTestRunner runner) {
        this.owner = runner;
    }

    @Override
    public void run() {
        this.owner.logStatus();
    }
}
