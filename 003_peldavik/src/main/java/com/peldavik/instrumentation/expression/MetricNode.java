package com.peldavik.instrumentation.expression;

/** A node of a metric expression tree. */
public interface MetricNode extends Expression {
}
