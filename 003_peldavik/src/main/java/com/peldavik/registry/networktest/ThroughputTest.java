/*
 * Reports a throughput job result. It logs the test result and the raw bytes-sent-per-second
 * figure. Every result counts as passing, so the shared follow-up runs unless the runner is
 * cancelled.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult;

class ThroughputTest extends TestJobBase {
    final NetworkTestRunner runner;

    ThroughputTest(NetworkTestRunner runner, NETWORKTESTMGMT$ConnectionTestJob job, Runnable onComplete) {
        super(runner, job, onComplete);
        this.runner = runner;
    }

    @Override
    protected String formatResult(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        return String.format("1>>1 %s %s bytes/s", r.getTestResult(), bytesSentPerSecond(r));
    }

    @Override
    protected boolean isPassing(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        return true;
    }
}
