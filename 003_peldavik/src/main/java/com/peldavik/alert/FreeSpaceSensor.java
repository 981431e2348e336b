/*
 * Sensor template for the per-service logging free-space alert: createInstance hands its parameter
 * list and the shared MetricSource to ServiceFreeSpaceRule, and evaluate runs the resulting
 * instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor that alerts whenever a service has not enough free space for logging.
 */
public class FreeSpaceSensor implements Sensor {

    public static final String freeSpaceId = "service.free_space";

    private final MetricSource config;

    public FreeSpaceSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // The parameter list is passed on unchecked; this sensor does no validation of its own.
        return new ServiceFreeSpaceRule(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return freeSpaceId;
    }

    @Override
    public String getDescription() {
        // %(0)b is named by index rather than by label, unlike %(service-uuid)s in getMessage and
        // %(hostname)s in getSuggestedAction.
        return "Alert on services that have less than %(0)b free space for logging";
    }

    @Override
    public String getSuggestedAction() {
        return "Make sure that the logging partition at %(hostname)s has enough free space.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid)s has insufficient free space for logging";
    }
}
