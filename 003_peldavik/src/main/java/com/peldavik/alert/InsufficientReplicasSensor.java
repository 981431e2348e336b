/*
 * Sensor template for too few Registry replicas: createInstance passes the parameter list to
 * InsufficientReplicasCheck, and evaluate runs that instance's checks. The list must hold exactly
 * one integer, the minimum.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Alert if there are fewer Registry service replicas deployed than demanded.
 */
public class InsufficientReplicasSensor implements Sensor {

    public static final String insufficientReplicasId = "registry.has_insufficient_replicas";

    private final MetricSource config;

    public InsufficientReplicasSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // An empty list, a longer list or a non-numeric value makes this call throw instead of
        // returning an instance.
        return new InsufficientReplicasCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return insufficientReplicasId;
    }

    @Override
    public String getDescription() {
        return "Alert if there are fewer Registry services running than required.";
    }

    @Override
    public String getSuggestedAction() {
        return "Deploy additional Registry services.";
    }

    @Override
    public String getMessage() {
        // %(0)s refers by index to the same position as the minimum that the check reads with
        // params.get(0).
        return "There are less than %(0)s Registry services deployed. Please deploy additional " +
                "Registry services to ensure availability if individual replicas become " +
                "unavailable.";
    }

}
