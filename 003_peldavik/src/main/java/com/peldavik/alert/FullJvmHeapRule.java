/*
 * Registers a comparison that accepts no parameters. It holds when a service's used heap divided
 * by its maximum memory exceeds FullJvmHeapAlert.THRESHOLD. Both values are read per service-uuid
 * under the JvmMetrics names.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.JvmMetrics;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.Ratio;
import com.peldavik.instrumentation.expression.RatioOp;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class FullJvmHeapRule extends AbstractAlertSensor {
    FullJvmHeapRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.isEmpty());
        // the currently used memory in the heap
        Expression heapSpace = context
                .getMetric(JvmMetrics.HEAP_USED.getName(), "service-uuid");
        // the total configured max memory
        Expression maxMemory = context
                .getMetric(JvmMetrics.MAX_MEMORY.getName(), "service-uuid");
        // Example: 1980 used of 2000 max gives 0.99, which is not GREATER than the default 0.99.
        // 1990 of 2000 gives 0.995, which is.
        Expression heapUsedFraction = new Ratio(heapSpace, maxMemory,
                RatioOp.DIVIDE);
        // THRESHOLD.get() is evaluated once at construction, so each instance keeps the value that
        // was in force when it was created.
        Expression heapUsedTooLarge = new Comparison(heapUsedFraction,
                new Constant(FullJvmHeapAlert.THRESHOLD.get()),
                ComparisonOp.GREATER);
        register(heapUsedTooLarge);
    }
}
