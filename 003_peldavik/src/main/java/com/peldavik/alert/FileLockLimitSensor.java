/*
 * Builds the lock-limit condition: the per-service lock_limit_reached metric is turned into a
 * MetricRate over FileLockLimitAlert.LOCK_LIMIT_SECONDS and registered as a comparison greater
 * than zero.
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

/**
 * Alert on file lock limit reached.
 */
class FileLockLimitSensor extends AbstractAlertSensor {
    FileLockLimitSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, registry, parameters);
        // Takes no parameters; a non-empty list throws IllegalArgumentException after the super
        // constructor has run but before anything is registered.
        Preconditions.checkArgument(parameters.isEmpty());
        double windowS = FileLockLimitAlert.LOCK_LIMIT_SECONDS;
        Metric LockLimitsReached = registry.getMetric(
                "/data/file_lock_manager/lock_limit_reached",
                "service-uuid");
        Expression LockLimitsRate = new MetricRate(LockLimitsReached, windowS);
        register(new Comparison(LockLimitsRate,
                Constant.ZERO,
                ComparisonOp.GREATER));
    }
}
