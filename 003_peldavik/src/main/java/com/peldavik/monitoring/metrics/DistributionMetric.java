/*
 * Records each value into a histogram with the bucket bounds given at construction; record adds
 * one observation under the metric's own qualifier.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A histogram of values such as chunk sizes. */
public class DistributionMetric extends AbstractMetric {

    public DistributionMetric(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        // The superclass takes the unit before the description, unlike this constructor.
        super(name, unit, description, buckets);
    }

    public void record(long value) {
        observe(qualifier, value);
    }
}
