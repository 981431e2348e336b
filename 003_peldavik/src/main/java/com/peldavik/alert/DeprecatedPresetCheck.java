/*
 * Alerts per policy rule and preset. The deprecated-preset metric named by PolicyRuleManager,
 * labelled by policy-rule and preset, is compared for equality with 1.0, and that comparison is
 * wrapped in a MetricAge bounded by DeprecatedPresetSensor.deprecatedPresetExpiration.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.registry.policies.PolicyRuleManager;

import java.util.List;

/**
 * Alert for all policy rules using a preset that is going to be removed in the future
 */
class DeprecatedPresetCheck extends AbstractAlertSensor {

    DeprecatedPresetCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        Comparison deprecatedPresetUsed = new Comparison(metricSource.getMetric(
                PolicyRuleManager.deprecatedPresetMetric.getName(), "policy-rule", "preset"),
                new Constant(1.0), ComparisonOp.EQUAL);
        // Here MetricAge wraps the comparison, the reverse of the quota checks; with the
        // three-minute constant the limit passed is 180000 ms.
        register(new MetricAge(deprecatedPresetUsed,
                DeprecatedPresetSensor.deprecatedPresetExpiration.getInMs()));
    }

}
