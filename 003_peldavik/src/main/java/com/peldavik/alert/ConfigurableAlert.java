/*
 * Describes a sensor entirely through constructor values: its texts, an AlertType, and the metric
 * name and labels to query. createInstance hands this object to ConfiguredSensor as both its
 * definition and its sensor, and ConfiguredSensor picks its expression from the type. evaluate
 * just calls the instance's runChecks, which in AbstractAlertSensor unregisters the instance from
 * the registry.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class ConfigurableAlert implements Sensor {
    private static final double PERIOD_SECONDS = 5 * 60.0;
    private final MetricSource context;
    private final String identifier;
    private final String description;
    private final String resolution;

    private final String message;
    /**
     * type, metricName and labels are package-private so that ConfiguredSensor can read them; the
     * labels array is kept by reference, not copied.
     */
    final AlertType type;
    final String metricName;
    final String labels[];

    public ConfigurableAlert(MetricSource context, String identifier, String description,
            String resolution, String message,
            AlertType type, String metricName, String labels[]) {
        this.context = context;
        this.identifier = identifier;
        this.description = description;
        this.resolution = resolution;
        this.message = message;
        this.type = type;
        this.metricName = metricName;
        this.labels = labels;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSuggestedAction() {
        return resolution;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        return new ConfiguredSensor(this, this, context, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }
}
