package com.peldavik.instrumentation.expression;

import java.util.Map;

/**
 * A computation over metric values. compute() gives the current values by key, where a key is
 * made of the labels a metric was queried by (e.g. "device-id=7"); a value without labels has
 * the key "" and applies to every key when combined with other values.
 */
public interface Expression {

    Map<String, MetricValue> compute();

    /** Appends a readable form of the expression. */
    void appendTo(StringBuilder sb);
}
