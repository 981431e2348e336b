/*
 * Builds three comparisons of the SMART temperature metric against a limit, each narrowed by
 * device-id to one hardware-type group, and registers their union as one expression. Parameters 0,
 * 1 and 2 give the limits for the HDD, SSD and NVMe groups, in that order.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.monitoring.metrics.Metric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Alerts on devices at or above the temperature limit of their hardware type (HDD, SSD, NVMe). */
class TemperatureSensor extends AbstractAlertSensor {
    TemperatureSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, registry, parameters);
        // Exactly three limits are required; Guava throws IllegalArgumentException otherwise.
        Preconditions.checkArgument(parameters.size() == 3);
        Metric temperature = registry.getMetric("/device/smart/temperature_celsius", "device-id");
        Metric hardwareType = registry.getMetric("/registry/device/hardware_type", "device-id");
        // HDD_SMR devices share the HDD limit from parameter 0.
        Expression hdd = tooHot(temperature, StatusMatch.anyOf(hardwareType, "HDD", "HDD_SMR"),
                (String) parameters.get(0));
        Expression ssd = tooHot(temperature, StatusMatch.anyOf(hardwareType, "SSD"),
                (String) parameters.get(1));
        Expression nvme = tooHot(temperature, StatusMatch.anyOf(hardwareType, "NVME"),
                (String) parameters.get(2));
        register(new Expression() {
            @Override
            public Map<String, MetricValue> compute() {
                // Copies the HDD result into a LinkedHashMap so keys keep the order hdd, ssd,
                // nvme. Where a key appears in several results, the later value replaces the
                // earlier.
                Map<String, MetricValue> result = new LinkedHashMap<>(hdd.compute());
                result.putAll(ssd.compute());
                result.putAll(nvme.compute());
                return result;
            }

            @Override
            public void appendTo(StringBuilder sb) {
                // Renders the three conditions joined by OR, in the same order compute merges
                // them.
                hdd.appendTo(sb);
                sb.append(" OR ");
                ssd.appendTo(sb);
                sb.append(" OR ");
                nvme.appendTo(sb);
            }
        });
    }

    /**
     * Joins temperature with the type match on device-id using AND, then compares with
     * GREATER_OR_EQUAL. For example, an SSD at 72 against a limit of 70 qualifies and one at 69
     * does not. A non-numeric limit throws NumberFormatException during construction.
     */
    private static Expression tooHot(Metric temperature, StatusMatch type, String limit) {
        return new Comparison(new KeyedJoin(temperature, type, "device-id", BooleanOp.AND),
                new Constant(Long.parseLong(limit)), ComparisonOp.GREATER_OR_EQUAL);
    }
}
