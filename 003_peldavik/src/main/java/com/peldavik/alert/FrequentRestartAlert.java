/*
 * Describes the frequent restart alert and creates FrequentRestartRule instances bound to the
 * shared MetricSource. evaluate just calls runChecks on the instance.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FrequentRestartAlert implements Sensor {

    public static final String FREQUENT_RESTART_ID = "service.frequent_restart";

    private final MetricSource context;

    public FrequentRestartAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FrequentRestartRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return FREQUENT_RESTART_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on frequent service restarts";
    }

    @Override
    public String getSuggestedAction() {
        return "Please check the status of the service.";
    }

    @Override
    public String getMessage() {
        // %(0)t is the rule's single parameter, the minimum uptime in seconds. FrequentRestartRule
        // multiplies it by 1000 before comparing.
        return "Service %(service-uuid)s on %(hostname)s seems to restart frequently, it does not achieve an uptime over %(0)t.";
    }

}
