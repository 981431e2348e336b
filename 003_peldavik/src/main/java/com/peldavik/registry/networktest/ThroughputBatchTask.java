/*
 * Callback that starts a new round of throughput jobs on the owning runner.
 */
package com.peldavik.registry.networktest;

class ThroughputBatchTask implements Runnable {
    final NetworkTestRunner owner;

    ThroughputBatchTask(NetworkTestRunner runner) {
        this.owner = runner;
    }

    @Override
    public void run() {
        this.owner.runThroughputTests();
    }
}
