package com.peldavik.monitoring.registry;

import com.peldavik.instrumentation.expression.Expression;

/** The values of one metric, keyed by the labels it was asked for. */
public interface MetricSource extends Expression {
}
