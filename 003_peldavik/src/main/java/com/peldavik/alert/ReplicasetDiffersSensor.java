/*
 * Sensor template for a host whose registry replica set disagrees with its local configuration.
 * createInstance builds a ReplicasetDiffersCheck, which takes no parameters and flags each
 * hostname whose /registry/replication/differs_from_hostcfg metric is above zero. evaluate runs
 * that instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor that alerts whenever a differing configuration for the registry is detected, for example
 * when the host.cfg on one of the nodes differs from the SRV records.
 */
public class ReplicasetDiffersSensor implements Sensor {

    public static final String replicasetDiffersId = "registry.replicaset_differs_from_config";

    private final MetricSource config;

    public ReplicasetDiffersSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new ReplicasetDiffersCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return replicasetDiffersId;
    }

    @Override
    public String getDescription() {
        return "Alert when the registry replica set contains targets that not included in the " +
                "configuration.";
    }

    @Override
    public String getSuggestedAction() {
        // %(hostname)s matches the hostname label, the only one the check keys its metric by,
        // unlike the service-uuid keyed sensors around it.
        return "Adjust the 'registry=' setting in the 'host.cfg' file of host %(hostname)s, or " +
                "adjust the respective SRV record.";
    }

    @Override
    public String getMessage() {
        return "The registry replica set contains targets that are not included in the " +
                "configuration.";
    }

}
