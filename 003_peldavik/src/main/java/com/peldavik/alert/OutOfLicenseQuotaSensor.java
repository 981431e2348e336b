/*
 * Sensor template for exceeded license limits: createInstance hands the parameter list, which must
 * be empty, and the shared MetricSource to OutOfLicenseQuotaCheck, and evaluate runs that
 * instance's checks. The getters come before the factory here, which has no effect on behaviour.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor generating alerts when the licensed capacity limits are exceeded.
 */
public class OutOfLicenseQuotaSensor implements Sensor {

    public static final String outOfLicenseQuotaId = "quota.out_of_license_quota";

    private final MetricSource config;

    public OutOfLicenseQuotaSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public String getIdentifier() {
        return outOfLicenseQuotaId;
    }

    @Override
    public String getDescription() {
        return "Alert on license quota being exceeded.";
    }

    @Override
    public String getSuggestedAction() {
        return "Your usage exceeds the licensed capacity limits as indicated by your license key."
                + " Please contact the Acme sales team (sales@acme.example) to extend your "
                + "license limits  or reduce your usage.";
    }

    @Override
    public String getMessage() {
        // %(quota-unit)s uses the name of the single label OutOfLicenseQuotaCheck passes to
        // getMetric.
        return "The system is out of %(quota-unit)s.";
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new OutOfLicenseQuotaCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

}
