package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metrics.SearchStatistic;
import com.peldavik.monitoring.settings.SettingsManager;

import java.util.List;

/**
 * Check that alerts when a service's registry configuration differs from that of the primary
 * Registry. It compares the value reported by every service with the value configured in the
 * primary Registry.
 */
class DifferingRegistryConfigCheck extends AbstractAlertSensor {

    DifferingRegistryConfigCheck(Sensor sensor, MetricSource metricSource,
            List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // We only register one Metric in case we were able to retrieve any information
        SearchStatistic registryAddress =
                (SearchStatistic) SettingsManager.getCurrent().get("/service/registry_address");
        // Without the setting, the constructor registers nothing and returns.
        if (registryAddress == null) {
            return;
        }

        // The expected address is captured here and built into the match at construction time.
        String expected = registryAddress.getValue();
        // The assert only runs with -ea. Without it, an empty value reaches StatusMatch.matches
        // unchecked.
        assert !expected.isEmpty();

        register(StatusMatch.matches(
                metricSource.getMetric("/service/registry_address", serviceUuidParam), expected));
    }

}
