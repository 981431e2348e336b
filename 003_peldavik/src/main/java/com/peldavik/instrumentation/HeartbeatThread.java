package com.peldavik.instrumentation;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;

import java.util.concurrent.TimeUnit;

/**
 * Wakes up every second and records by how much it woke up late, so stalls of the whole process
 * (e.g. long garbage collections) show in the metrics and in the log.
 */
public class HeartbeatThread extends Thread {
    private static final long INTERVAL_MS = 1000;
    private static final TimeConstant stallWarning =
            new TimeConstant("monitoring.heartbeatStallWarning", 5, TimeUnit.SECONDS);
    private static final LatencyMetric delayMetric = new LatencyMetric("/service/heartbeat_delay",
            "Delay of the heartbeat thread beyond its interval", LatencyMetric.DEFAULT_BUCKETS);

    public HeartbeatThread() {
        super("heartbeat");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            long before = System.nanoTime();
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            long delayMicros = Math.max(0, (System.nanoTime() - before) / 1000 - INTERVAL_MS * 1000);
            delayMetric.record(delayMicros);
            if (delayMicros / 1000 > stallWarning.getInMs()) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "process stalled for %d ms",
                        delayMicros / 1000);
            }
        }
    }
}
