/*
 * Alerts for each over-quota entity. The /quota/out_of_quota metric is keyed by entity type,
 * entity id, tenant id and quota unit, wrapped in a MetricAge with a 60000 ms limit, and must
 * compare greater than zero.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.MetricAge;

import java.util.List;

/**
 * Quota exceeded violations for each individual quota-able object.
 */
class OutOfQuotaCheck extends AbstractAlertSensor {

    OutOfQuotaCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // These four label names must stay in step with the placeholders in
        // OutOfQuotaSensor.getMessage, which uses all four.
        MetricAge ageMetric = new MetricAge(metricSource.getMetric("/quota/out_of_quota",
                "quota-entity-type", "quota-entity-id", "quota-entity-tenant-id", "quota-unit"),
                60000);
        register(new Comparison(ageMetric, Constant.ZERO, ComparisonOp.GREATER));
    }

}
