package com.peldavik.monitoring.metrics;

import com.peldavik.instrumentation.metrics.ThreadLock;

import java.util.List;

/**
 * A latency measurement into the histogram of a metric, started when it is made. start() and
 * acquire() begin a further measurement of the same metric and labels.
 */
public class MetricTimer {
    private final AbstractMetric metric;
    private final List<String> labels;
    private final long startNanos = System.nanoTime();

    /** A timer started now, recording into metric under its labels plus the given ones. */
    public MetricTimer(AbstractMetric metric, String... labels) {
        this(metric, metric.labels(labels));
    }

    private MetricTimer(AbstractMetric metric, List<String> labels) {
        this.metric = metric;
        this.labels = labels;
    }

    public ThreadLock start() {
        return new ThreadLock(new MetricTimer(metric, labels));
    }
    public long elapsedMicros() {
        return (System.nanoTime() - startNanos) / 1000;
    }

    /** Records the time since the timer was made, in microseconds, and returns it. */
    public long stop() {
        long micros = elapsedMicros();
        metric.observe(labels, micros);
        return micros;
    }

    /** Records the time under the labels plus label ("op=<label>" unless it holds a '='). */
    public long stop(String label) {
        long micros = elapsedMicros();
        metric.observe(AbstractMetric.join(labels,
                label == null || label.contains("=") ? label : "op=" + label), micros);
        return micros;
    }
    /** Records the given duration in microseconds. */
    public void record(long micros) {
        metric.observe(labels, micros);
    }
}
