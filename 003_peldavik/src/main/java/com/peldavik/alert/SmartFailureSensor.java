/*
 * Builds one comparison per instance and registers it with the base sensor. The comparison adds
 * three SMART sector-count metrics, each fetched by device-id, and checks the sum against the
 * single threshold parameter.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/** Alerts on devices whose SMART failing-sector counts add up to the given threshold. */
class SmartFailureSensor extends AbstractAlertSensor {
    SmartFailureSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, registry, parameters);
        // Guava throws IllegalArgumentException unless exactly one parameter is given, before any
        // metric is read.
        Preconditions.checkArgument(parameters.size() == 1);
        long threshold = Long.parseLong((String) parameters.get(0));
        // Example: 40 reallocated + 50 pending + 10 offline-uncorrectable = 100, which meets a
        // threshold of 100 under GREATER_OR_EQUAL; a sum of 99 would not.
        register(new Comparison(
                new Arithmetic(
                        new Arithmetic(
                                registry.getMetric("/device/smart/reallocated_sector_ct", "device-id"),
                                registry.getMetric("/device/smart/current_pending_sector", "device-id"),
                                ArithmeticOp.PLUS),
                        registry.getMetric("/device/smart/offline_uncorrectable", "device-id"),
                        ArithmeticOp.PLUS),
                new Constant(threshold),
                ComparisonOp.GREATER_OR_EQUAL));
    }
}
