/*
 * Registers a comparison that accepts no parameters. It holds when the rate of the per-service
 * devices_without_smart_data metric over a 600-second window is greater than zero.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class DevicesWithoutSmartDataRule extends AbstractAlertSensor {

    /**
     * 10 * 60 = 600 seconds. The integer product is widened to double on assignment.
     */
    private static final double THRESHOLD_SECONDS = 10 * 60;

    DevicesWithoutSmartDataRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        // Any parameter throws IllegalArgumentException.
        Preconditions.checkArgument(params.isEmpty());
        final Expression rate = new MetricRate(
                context.getMetric("/service/smart/devices_without_smart_data", "service-uuid"),
                THRESHOLD_SECONDS);
        register(new Comparison(rate, Constant.ZERO, ComparisonOp.GREATER));
    }

}
