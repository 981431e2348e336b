/*
 * Flags any service whose /licensing/old_release metric, keyed by service-uuid, is greater than
 * zero; no parameters are accepted.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;

import java.util.List;

/**
 * Check that alerts if a service reports that it runs an old release.
 */
class OldReleaseCheck extends AbstractAlertSensor {
    OldReleaseCheck(Sensor sensor, MetricSource metricSource,
            List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // Only strictly positive values count: 0 gives no violation, while 1 or any larger value
        // does.
        register(new Comparison(metricSource.getMetric("/licensing/old_release", serviceUuidParam),
                Constant.ZERO, ComparisonOp.GREATER));
    }
}
