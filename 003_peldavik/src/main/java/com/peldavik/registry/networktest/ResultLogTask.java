/*
 * Callback that asks the owning runner to log its collected lines and results.
 */
package com.peldavik.registry.networktest;

class ResultLogTask implements Runnable {
    final NetworkTestRunner owner;

    ResultLogTask(NetworkTestRunner runner) {
        this.owner = runner;
    }

    @Override
    public void run() {
        this.owner.logStatus();
    }
}
