/*
 * Sensor template for entities restricted by their quota: createInstance passes the parameter
 * list, which must be empty, and the shared MetricSource to OutOfQuotaCheck, and evaluate runs
 * that instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor generating alerts when there is a rule on quota-able objects that are over quota.
 */
public class OutOfQuotaSensor implements Sensor {

    public static final String outOfQuotaId = "quota.out_of_quota";

    private final MetricSource config;

    public OutOfQuotaSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public String getIdentifier() {
        return outOfQuotaId;
    }

    @Override
    public String getDescription() {
        return "Alert on consuming entities being restricted due to reaching their quota limits.";
    }

    @Override
    public String getSuggestedAction() {
        return "Notify the owner(s) of the consuming entity about reaching their quota limits. " +
                "They will experience limited service until they free the resources the quota has " +
                "been defined on.";
    }

    @Override
    public String getMessage() {
        // Each placeholder names one of the four labels OutOfQuotaCheck reads its metric by, so
        // the two sets of names are kept matching.
        return "The %(quota-entity-type)s %(quota-entity-id)s (tenant %(quota-entity-tenant-id)s) "
                + "is out of %(quota-unit)s.";
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new OutOfQuotaCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

}
