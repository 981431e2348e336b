/*
 * Registers a condition over SMART power-on hours. The hours metric and a StatusMatch that accepts
 * the hardware types HDD and HDD_SMR are combined by KeyedJoin on device-id with BooleanOp.AND.
 * The result is compared against a threshold with GREATER_OR_EQUAL.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/** Alerts on HDDs whose SMART power-on hours reach the given threshold. */
class PowerOnHoursSensor extends AbstractAlertSensor {
    PowerOnHoursSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, registry, parameters);
        Preconditions.checkArgument(parameters.size() == 1);
        // The single parameter must be a whole number: "35040" gives a threshold of 35040, while
        // "35040.5" throws NumberFormatException.
        long threshold = Long.parseLong((String) parameters.get(0));
        Metric powerOnHours = registry.getMetric("/device/smart/power_on_hours", "device-id");
        StatusMatch isCandidate = StatusMatch.anyOf(
                registry.getMetric(
                        "/registry/device/hardware_type",
                        "device-id"),
                "HDD",
                "HDD_SMR");
        register(new Comparison(
                new KeyedJoin(
                        powerOnHours,
                        isCandidate,
                        "device-id",
                        BooleanOp.AND),
                new Constant(threshold),
                ComparisonOp.GREATER_OR_EQUAL));
    }
}
