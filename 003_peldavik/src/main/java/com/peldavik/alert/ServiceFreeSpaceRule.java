/*
 * Registers a per-service check that a service's freespace metric is above zero and below the
 * single threshold parameter. The two comparisons are joined with AND on service-uuid.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class ServiceFreeSpaceRule extends AbstractAlertSensor {
    ServiceFreeSpaceRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        // With an empty list, params.get(0) throws IndexOutOfBoundsException here, before the size
        // check runs. Extra parameters reach the check and throw IllegalArgumentException.
        final long threshold = Long.parseLong(params.get(0));
        Preconditions.checkArgument(params.size() == 1);
        Expression serviceHasFreeSpace = new Comparison(
                context.getMetric("/service/freespace", "service-uuid"), Constant.ZERO, ComparisonOp.GREATER);
        // Example: with threshold 1000, a freespace of 500 satisfies both comparisons, while a
        // freespace of 0 fails the first.
        Expression servicesWithFullFiles = new Comparison(
                context.getMetric("/service/freespace", "service-uuid"), new Constant(threshold), ComparisonOp.SMALLER);
        final Expression perHostFreespace = new KeyedJoin(serviceHasFreeSpace, servicesWithFullFiles, "service-uuid", BooleanOp.AND);
        register(perHostFreespace);
    }
}
