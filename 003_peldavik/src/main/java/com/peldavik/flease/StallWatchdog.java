/*
 * Detects stalled work cycles of one attached thread. startCycle stamps each cycle's start,
 * terminate sets the stamp to Long.MAX_VALUE, and checkStall, run from WatchdogRegistry.check,
 * compares the stamp with the current time. A cycle past half the limit gets its stack sampled; a
 * later check that finds it past the full limit logs that stack as a warning and increments the
 * counter.
 */
package com.peldavik.flease;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.BinaryCodec;
import com.peldavik.util.DurationFormat;

import java.util.concurrent.TimeUnit;

/**
 * Detects stalls of a flease thread exceeding a limit.<br />
 */
public class StallWatchdog {

    final static BooleanConstant stallDetectionEnabled = new BooleanConstant(
        "flease.enableStalledThreadDetection", false);

    final static Metric stallCounter = new Metric(
        "/flease/thread_stall", Metrics$MetricDescription$Unit.NO_UNIT,
        "Number of times a flease thread cycle delay was detected by the watchdog.");

    private final static TimeConstant maxCycleDelay = new TimeConstant("flease.watchdog.maxCycleDelay", 1,
            TimeUnit.SECONDS);

    private final long maxCycleDelayMs;
    /**
     * A cycle older than this gets its stack sampled.
     */
    private final long halfMaxCycleDelayMs;
    private final Counter2 listener;
    private Thread monitoredThread;
    /**
     * Volatile because checkStall reads it while startCycle and terminate write it; 0 means not
     * started and Long.MAX_VALUE means terminated.
     */
    private volatile long cycleStartMs;
    /**
     * Non-null means an earlier check already passed the half-limit stage for the current stall.
     */
    private StackTraceElement[] lastStackTrace;

    StallWatchdog(Counter2 listener) {
        super();
        this.listener = listener;
        maxCycleDelayMs = maxCycleDelay.getInMs();
        halfMaxCycleDelayMs = maxCycleDelayMs / 2;
    }

    void attachThread(Thread thread) {
        assert monitoredThread == null;
        assert thread != null;
        monitoredThread = thread;
    }

    /**
     * Checks whether the current cycle of the monitored thread takes too long.
     */
    void checkStall() {
        if (monitoredThread == null) {
            return;
        }
        long startMs = this.cycleStartMs;
        if (startMs <= 0 || startMs == Long.MAX_VALUE) {
            // device not started yet or shutting down
            return;
        }

        long nowMs = TimeSync.getMicros();
        // With a 1000 ms limit, a cycle stamped 10,000 is sampled by a check after 10,500 and
        // reported by a later check after 11,000.
        if (startMs + halfMaxCycleDelayMs < nowMs) {
            // first alert, get stack
            if (lastStackTrace == null) {
                lastStackTrace = monitoredThread.getStackTrace();
            }
            // second control check after twice the amount of time
            else if (startMs + maxCycleDelayMs < nowMs) {
                StringBuilder builder = new StringBuilder("Flease stage stalled for the last ");
                builder.append(DurationFormat.formatDuration(nowMs - startMs)).append(
                       ":\n");
                BinaryCodec.appendStackTrace(lastStackTrace, builder);
                Logging.logMessage(Logging.LEVEL_WARN, monitoredThread, builder.toString());
                listener.increment();
                // Cleared so the next report needs a fresh sample.
                lastStackTrace = null;
            }
        } else {
            // A cycle within half the limit discards any earlier sample.
            lastStackTrace = null;
        }
    }

    boolean isTerminated() {
        return cycleStartMs == Long.MAX_VALUE;
    }

    void startCycle() {
        assert cycleStartMs < Long.MAX_VALUE;
        cycleStartMs = TimeSync.getMicros();
    }

    void terminate() {
        assert cycleStartMs < Long.MAX_VALUE;
        cycleStartMs = Long.MAX_VALUE;
    }

}
