/*
 * Records latencies into a bucketed histogram, by default in microseconds. Callers either record a
 * measured value directly or start a Timer, which captures System.nanoTime at creation and records
 * the elapsed microseconds under its labels on stop or record. Labels given as a bare word become
 * "op=<word>" through LatencyTimer.operationLabel.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.health.monitoring.HealthMetric;
import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.List;

/** A histogram of latencies in microseconds, optionally one per label set. */
public class LatencyMetric extends AbstractMetric implements HealthMetric {
    /** 50 µs to 60 s. */
    public static final long[] DEFAULT_BUCKETS = {50, 100, 250, 500, 1000, 2500, 5000, 10000,
        25000, 50000, 100000, 250000, 500000, 1000000, 2500000, 5000000, 10000000, 60000000};
    /**
     * These four aliases refer to the very same array object as DEFAULT_BUCKETS, not to copies.
     */
    public static final long[] DEFAULT = DEFAULT_BUCKETS;
    public static final long[] DEFAULT_BUCKET = DEFAULT_BUCKETS;
    public static final long[] DEFAULT_BOUNDS = DEFAULT_BUCKETS;
    public static final long[] DEFAULT_BOUNDARIES = DEFAULT_BUCKETS;
    /** 1 µs to 10 ms, for short operations. */
    public static final long[] FAST_BUCKETS = {1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500,
        5000, 10000};
    /**
     * Used when a constructor is given no unit; the bucket values above are meant in this unit.
     */
    public static final Metrics$MetricDescription$Unit DEFAULT_UNIT =
            Metrics$MetricDescription$Unit.MICROSECONDS;
    public static final Metrics$MetricDescription$Unit UNIT = DEFAULT_UNIT;

    /**
     * Delegates to the four-argument constructor, defaulting the unit to microseconds.
     */
    public LatencyMetric(String name, String description, long[] buckets) {
        this(name, description, buckets, DEFAULT_UNIT);
    }

    /**
     * Delegates with DEFAULT_BUCKETS, whose bounds assume microseconds even when another unit is
     * given.
     */
    public LatencyMetric(String name, String description, Metrics$MetricDescription$Unit unit) {
        this(name, description, DEFAULT_BUCKETS, unit);
    }

    public LatencyMetric(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        super(name, unit, description, buckets);
    }

    /** A timer started now. */
    public LatencyTimer start() {
        return new Timer(this, qualifier);
    }

    public LatencyTimer startTimer() {
        return start();
    }

    /** A timer started now that records under the given label. */
    public LatencyTimer startTimer(String label) {
        // A bare label such as "read" becomes "op=read", while "op=read" or "db=main" pass
        // unchanged.
        return new Timer(this, labels(LatencyTimer.operationLabel(label)));
    }

    /** A timer over a whole multi-step operation, recorded as "op=overall". */
    public MetricTimer startOverallTimer() {
        // Unlike start(), this returns a MetricTimer fixed to the label "op=overall".
        return new MetricTimer(this, "op=overall");
    }

    public void record(long micros) {
        observe(qualifier, micros);
    }

    public HistogramRecorder bind(String... labels) {
        return new HistogramRecorder(this, labels);
    }

    public void unregister(String... labels) {
        drop(labels(labels));
    }

    /** The mean latency. */
    @Override
    public double getValue() {
        return valueOf(qualifier);
    }

    /** A running measurement. */
    private static final class Timer implements LatencyTimer {
        private final LatencyMetric metric;
        private final List<String> labels;
        /**
         * Set at construction, so a timer measures from creation even if start() is never called;
         * volatile so a restart on one thread is seen by a stop on another.
         */
        private volatile long startNanos = System.nanoTime();

        Timer(LatencyMetric metric, List<String> labels) {
            this.metric = metric;
            this.labels = labels;
        }

        @Override
        public void start() {
            startNanos = System.nanoTime();
        }

        @Override
        public long stop() {
            long micros = elapsed();
            // stop may be called more than once; each call records a new sample measured from the
            // same start.
            metric.observe(labels, micros);
            return micros;
        }

        @Override
        public long record(String label) {
            long micros = elapsed();
            // The timer's own labels are combined with the operation label, e.g. the own label set
            // plus "op=parse".
            metric.observe(join(labels, LatencyTimer.operationLabel(label)), micros);
            return micros;
        }

        @Override
        public long elapsed() {
            // Integer division truncates, e.g. 1,999 ns gives 1 µs and anything under 1,000 ns
            // gives 0.
            return (System.nanoTime() - startNanos) / 1000;
        }
    }
}
