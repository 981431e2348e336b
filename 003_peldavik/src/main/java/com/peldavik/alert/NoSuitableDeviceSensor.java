/*
 * Registers a condition that fires when the /mrc/placement/no_suitable_device metric, keyed by
 * volume-uuid, has a MetricRate above zero over FilePlacementErrorsAlert.THRESHOLD_SECONDS (600
 * s).
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class NoSuitableDeviceSensor extends AbstractAlertSensor {
    NoSuitableDeviceSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, registry, parameters);
        // Only an empty list is accepted; because the check runs after super, a bad list throws
        // before register subscribes anything.
        Preconditions.checkArgument(parameters.isEmpty());
        double windowS = FilePlacementErrorsAlert.THRESHOLD_SECONDS;
        Metric pErrors = registry.getMetric(
                "/mrc/placement/no_suitable_device",
                "volume-uuid");
        Expression pErrorRate = new MetricRate(pErrors, windowS);
        register(new Comparison(pErrorRate,
                Constant.ZERO,
                ComparisonOp.GREATER));
    }
}
