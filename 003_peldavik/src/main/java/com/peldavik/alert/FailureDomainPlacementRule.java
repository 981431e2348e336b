/*
 * Registers a comparison that accepts no parameters. It holds when the rate of the
 * failure_domain_placement_violated metric per volume-uuid is greater than zero. The rate window
 * comes from FailureDomainPlacementAlert.TIMEOUT_SECONDS, which is 600, so both classes share one
 * value.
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

class FailureDomainPlacementRule extends AbstractAlertSensor {
    FailureDomainPlacementRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.isEmpty());
        final Expression rate = new MetricRate(
                context.getMetric("/metadata/failure_domain_placement_violated", "volume-uuid"),
                FailureDomainPlacementAlert.TIMEOUT_SECONDS);
        register(new Comparison(rate, Constant.ZERO, ComparisonOp.GREATER));
    }
}
