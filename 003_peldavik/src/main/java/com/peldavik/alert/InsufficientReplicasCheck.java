/*
 * Flags a Registry service whose replica count is positive but below the required minimum, which
 * comes from the single parameter. Two comparisons on the same per-service replica_count metric
 * are joined by service-uuid with AND.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.KeyedJoin;

import java.util.List;

/**
 * Violation if a Registry service reports a replica count below the minimum given as parameter.
 */
class InsufficientReplicasCheck extends AbstractAlertSensor {

    InsufficientReplicasCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // the minimum number of Registry replicas demanded
        Preconditions.checkArgument(params.size() == 1);

        // A non-numeric parameter throws NumberFormatException here, after the size check has
        // passed.
        long minimumQuorum = Long.parseLong(params.get(0));

        Comparison replicaCount = new Comparison(
                metricSource.getMetric("/registry/replica_count", serviceUuidParam),
                Constant.ZERO,
                ComparisonOp.GREATER);

        Comparison replicaMismatch = new Comparison(
                metricSource.getMetric("/registry/replica_count", serviceUuidParam),
                new Constant(minimumQuorum),
                ComparisonOp.SMALLER);

        // With a minimum of 3, a count of 2 gives true AND true, which is a violation. A count of
        // 3 fails the second comparison. A count of 0 fails the first, so a service reporting zero
        // is not flagged.
        register(new KeyedJoin(replicaCount, replicaMismatch, serviceUuidParam, BooleanOp.AND));
    }

}
