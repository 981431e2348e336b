package com.peldavik.health.monitoring;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A metric shown on the health manager's status page. */
public interface HealthMetric {

    String getName();

    double getValue();

    Metrics$MetricDescription$Unit getUnit();
}
