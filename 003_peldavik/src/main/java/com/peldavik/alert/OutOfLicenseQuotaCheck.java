/*
 * Alerts per quota-unit on license quota. The /quota/out_of_license_quota metric keyed by
 * quota-unit is wrapped in a MetricAge with a 60000 limit, and the result must be greater than
 * zero; no parameters are accepted.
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
 * License quota exceeded violations per quota unit.
 */
class OutOfLicenseQuotaCheck extends AbstractAlertSensor {

    OutOfLicenseQuotaCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // 60000 is one minute, in the milliseconds used by the getInMs() values given to MetricAge
        // elsewhere.
        MetricAge ageMetric = new MetricAge(metricSource.getMetric(
                "/quota/out_of_license_quota", "quota-unit"), 60000);
        register(new Comparison(ageMetric, Constant.ZERO, ComparisonOp.GREATER));
    }

}
