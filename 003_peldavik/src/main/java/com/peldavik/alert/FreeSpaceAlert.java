/*
 * Describes the total disk usage alert and creates FreeSpaceRule instances bound to the shared
 * MetricSource. evaluate only runs the instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FreeSpaceAlert implements Sensor {

    public static final String FREE_SPACE_ID = "misc.free_space";

    private final MetricSource context;

    public FreeSpaceAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FreeSpaceRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return FREE_SPACE_ID;
    }

    @Override
    public String getDescription() {
        // %(0)c is the first rule parameter, given in percent. FreeSpaceRule divides it by 100
        // before comparing, so "85" becomes 0.85.
        return "Alert if total disk usage exceeds %(0)c percent";
    }

    @Override
    public String getSuggestedAction() {
        return "Please add additional data devices or servers, run clean-up tasks or delete files.";
    }

    @Override
    public String getMessage() {
        return "The total disk usage in your system has exceeded the alerting threshold.";
    }

}
