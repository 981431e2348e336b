/*
 * Registers a comparison that holds when a device's usage divided by its capacity, both keyed by
 * device-id, is at least the single threshold parameter converted from percent to a fraction.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class FreeSpaceRule extends AbstractAlertSensor {
    FreeSpaceRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        // Exactly one parameter is required. Otherwise this throws IllegalArgumentException.
        Preconditions.checkArgument(params.size() == 1);
        // Example: "90" parses to 90.0 and becomes 0.9. Usage 450 of capacity 500 gives 0.9, which
        // meets GREATER_OR_EQUAL. Text like "90%" throws NumberFormatException.
        final double threshold = Double.parseDouble(params.get(0)) / 100;
        final Expression percentage = new Arithmetic(new MetricValue(
                context.getMetric("/device/usage", "device-id")), new MetricValue(
                context.getMetric("/device/capacity", "device-id")),
                ArithmeticOp.DIVIDE);
        register(new Comparison(percentage, new Constant(
                threshold), ComparisonOp.GREATER_OR_EQUAL));
    }
}
