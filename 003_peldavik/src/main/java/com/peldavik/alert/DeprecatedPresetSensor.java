/*
 * Sensor template for policy rules still using a deprecated preset: createInstance yields a
 * DeprecatedPresetCheck over the shared MetricSource, evaluate runs the instance's checks, and the
 * getters supply the alert texts.
 */
package com.peldavik.alert;

import com.peldavik.constants.TimeConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sensor generating alerts for policy rules that use a deprecated preset.
 */
public class DeprecatedPresetSensor implements Sensor {

    public static final String deprecatedPresetId = "policies.rules_with_deprecated_presets";

    /**
     * Three minutes, so getInMs() gives 180000; package-visible because DeprecatedPresetCheck
     * passes it to its MetricAge.
     */
    static final TimeConstant deprecatedPresetExpiration = new TimeConstant(
            "policies.deprecatedPresetSensorExpirationTimeout", 3, TimeUnit.MINUTES);

    private final MetricSource config;

    public DeprecatedPresetSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new DeprecatedPresetCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return deprecatedPresetId;
    }

    @Override
    public String getDescription() {
        return "Alert on policy rules using a deprecated preset.";
    }

    @Override
    public String getSuggestedAction() {
        // The %(policy-rule)s and %(preset)s placeholders use the same names as the two labels
        // DeprecatedPresetCheck passes to getMetric, so the two have to stay matching.
        return "Please update the policy rule with UUID %(policy-rule)s to make it use a "
                + "different, non-deprecated preset or customized policies. The currently used "
                + "preset with ID %(preset)s will be removed in the future.";
    }

    @Override
    public String getMessage() {
        return "Policy rule with UUID %(policy-rule)s uses the deprecated preset with "
                + "ID %(preset)s.";
    }

}
