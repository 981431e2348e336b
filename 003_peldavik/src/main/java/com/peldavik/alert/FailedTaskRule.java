/*
 * Registers a comparison that accepts no parameters. It holds when the MetricAge of the
 * task_failed metric, keyed by task-id and task-type, is greater than zero.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class FailedTaskRule extends AbstractAlertSensor {

    FailedTaskRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.isEmpty());

        // 60000 is MetricAge's second argument, where the device-offline rule passes 600000. It is
        // sixty seconds if the unit is milliseconds.
        final Expression age = new MetricAge(
                context.getMetric("/maintenance/task_failed", "task-id", "task-type"),
                60000);
        register(new Comparison(age, Constant.ZERO,
                ComparisonOp.GREATER));
    }
}
