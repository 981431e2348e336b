/*
 * Flags services whose reported clock drift is too large and whose service type matches CLIENT.
 * The drift metric keyed by service-uuid goes through MetricDifference in ABS mode and is compared
 * with the ClockSyncSensor.clockSyncMaxDiff bound. That comparison is then joined per service-uuid
 * with a type match using AND.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.monitoring.expressions.MetricDifference;
import com.peldavik.monitoring.expressions.DifferenceMode;
import com.peldavik.instrumentation.expression.StatusMatch;

import java.util.List;

/**
 * Violation for services whose absolute clock drift exceeds the configured maximum, joined per
 * service with a match on the service type.
 */
class ClockSyncCheck extends AbstractAlertSensor {

    /**
     * Takes no parameters; a non-empty list throws IllegalArgumentException.
     */
    ClockSyncCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        MetricDifference clockOutOfSyncMetric = new MetricDifference(
                metricSource.getMetric("/timesync/current_drift", serviceUuidParam),
                DifferenceMode.ABS);
        // With the 50 ms bound, a difference result of 70 compares true and 30 compares false; the
        // bound is read once, when the check is built.
        Comparison maxDiffMetric = new Comparison(clockOutOfSyncMetric,
                new Constant(ClockSyncSensor.clockSyncMaxDiff.getInMs()),
                ComparisonOp.GREATER);
        // Both sides are keyed by service-uuid, so a service over the bound whose type metric does
        // not match CLIENT gives false under AND.
        register(new KeyedJoin(maxDiffMetric, StatusMatch.matches(
                metricSource.getMetric("/registry/service/type", serviceUuidParam),
                "CLIENT"), serviceUuidParam, BooleanOp.AND));
    }
}
