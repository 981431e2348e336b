/*
 * Turns a per-device error counter into an optional error message and a thresholded count. Each
 * instance holds two readers for one metric: a total and, for windowed checks, a count over the
 * recent window. getErrorMessage looks at the window reader and getCount at the total reader. Both
 * go through readValue, which reports any value below the threshold as zero.
 */
package com.peldavik.devicehealth;

import com.peldavik.monitoring.reader.MetricReader;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.monitoring.window.WindowedMetricSource;

/**
 * Checks for if a certain threshold for errors was reached or exceeded.
 */
class ErrorThresholdCheck implements ErrorCheck {
    /**
     * Default for missing metric values, and the zero returned below threshold.
     */
    static final Double ZERO = 0.0;

    /** Used for building an error message for this {@code ErrorThresholdCheck}. */
    private final String messagePrefix;
    /** Used for building an error message for this {@code ErrorThresholdCheck}. */
    private final String messageSuffix;
    /**
     * The total amount of errors.
     */
    private final MetricReader countSource;
    /**
     * The amount of errors in a defined backwards-looking window.
     */
    private final MetricReader windowSource;

    private final int threshold;

    private ErrorThresholdCheck(final int threshold,
                                final String doc,
                                MetricReader countSource,
                                MetricReader windowSource) {
        // Prefix and suffix are built once, so each message only inserts the count, e.g. "I/O
        // errors (3) exceeds threshold (1).".
        this.messagePrefix = doc + " (";
        this.messageSuffix = ") exceeds threshold (" + threshold + ").";
        this.threshold = threshold;
        this.countSource = countSource;
        this.windowSource = windowSource;
    }

    /**
     * Uses one reader for both roles, so the message and getCount both see the plain total with no
     * window.
     */
    static ErrorThresholdCheck createRawCheck(MetricSource registry,
                                              String source,
                                              int threshold,
                                              String doc) {
        MetricReader reader = new MetricReader(registry.getMetric(source, "device-id"));
        registry.register(reader);
        return new ErrorThresholdCheck(threshold, doc, reader, reader);
    }

    static ErrorThresholdCheck createWindowedCheck(MetricSource registry,
                                                   String source,
                                                   int threshold,
                                                   String doc) {
        // The window length is read once, when each check is created.
        final long windowSizeInS = DeviceHealthManager.metricWindow.getInS();
        Expression metric = registry.getMetric(source, "device-id");
        MetricReader countReader = new MetricReader(metric);
        MetricReader countInWindowReader = new MetricReader(new WindowedMetricSource(metric, windowSizeInS));
        registry.register(countReader);
        registry.register(countInWindowReader);
        return new ErrorThresholdCheck(threshold, doc, countReader, countInWindowReader);
    }

    long getCount(final String deviceKey) {
        return this.readValue(deviceKey, countSource);
    }

    /**
     * Null means no problem. Because readValue zeroes values below the threshold, a message
     * appears only once the windowed count reaches the threshold.
     */
    @Override
    public String getErrorMessage(final String deviceKey) {
        final long count = this.readValue(deviceKey, windowSource);
        if (count > 0) {
            return this.messagePrefix + Long.toString(count) + this.messageSuffix;
        } else {
            return null;
        }
    }

    /**
     * With threshold 5, a value of 4 gives 0 and a value of 5 gives 5. Fractional values are
     * truncated by longValue before the comparison.
     */
    private long readValue(final String deviceKey, MetricReader reader) {
        final long count = reader.getValue(deviceKey, ZERO).longValue();
        if (count < this.threshold) {
            return ZERO.longValue();
        }
        return count;
    }
}
