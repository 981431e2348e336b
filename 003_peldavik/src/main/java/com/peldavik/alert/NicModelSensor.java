package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor definition for servers with network cards of models known to cause problems. Every
 * createInstance call builds a new NicModelCheck over the shared metric source.
 */
public class NicModelSensor implements Sensor {
    public static final String IDENTIFIER = "service.old_nic_model";
    private final MetricSource context;

    public NicModelSensor(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new NicModelCheck(this, context, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on servers with network cards of a model that is known to cause problems.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update the network card driver and firmware, or replace the network card.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid)s runs on a server with a network card model known to "
                + "cause problems.";
    }
}
