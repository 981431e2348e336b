/*
 * Builds a per-volume check that takes no parameters: it reads the
 * /async_replication/volume/connected metric keyed by volume-uuid, wraps it in a MetricAge limited
 * by AsyncReplicationTimeouts.CONNECTED_TIMEOUT, and registers a comparison of that result with
 * zero.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.monitoring.replication.AsyncReplicationTimeouts;

import java.util.List;

/**
 * Raises an alert when the async replication connection of a volume is not reported as
 * connected.
 */
class AsyncReplicationConnectedCheck extends AbstractAlertSensor {

    /**
     * Any non-empty parameter list makes construction throw IllegalArgumentException, so the
     * sensor must be instantiated with an empty list.
     */
    AsyncReplicationConnectedCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        MetricAge ageMetric = new MetricAge(metricSource.getMetric(
                "/async_replication/volume/connected", volumeUuidParam),
                AsyncReplicationTimeouts.CONNECTED_TIMEOUT.getInMs());
        // Uses EQUAL against Constant.ZERO, whereas the quota checks use GREATER on their
        // MetricAge.
        register(new Comparison(ageMetric, Constant.ZERO, ComparisonOp.EQUAL));
    }

}
