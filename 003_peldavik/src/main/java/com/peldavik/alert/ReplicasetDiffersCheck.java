package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;

import java.util.List;

/**
 * Violation if the registry replica set of a host differs from the setting of its local
 * configuration.
 */
class ReplicasetDiffersCheck extends AbstractAlertSensor {

    ReplicasetDiffersCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // Keyed by hostname rather than service-uuid, so there is one violation per host
        // regardless of how many services run there. Any value above 0 counts.
        register(new Comparison(metricSource.getMetric(
                "/registry/replication/differs_from_hostcfg", hostnameParam), Constant.ZERO,
                ComparisonOp.GREATER));
    }

}
