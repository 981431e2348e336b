/*
 * Each incrementTagged call adds 1 to the count kept for the given tag string; the superclass gets
 * null buckets.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** Counts retries per tag set ("pool=a,shard=b"). */
public class RetryCounter extends AbstractMetric {

    public RetryCounter(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void incrementTagged(String tags) {
        addTo(labels(tags), 1);
    }
}
