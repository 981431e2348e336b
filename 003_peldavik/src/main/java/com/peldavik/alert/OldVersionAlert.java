/*
 * Describes the old version alert and creates OldVersionRule instances bound to the shared
 * MetricSource. evaluate only calls runChecks on the instance.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class OldVersionAlert implements Sensor {

    public static final String OLD_VERSION_ID = "service.old_version";

    private final MetricSource context;

    public OldVersionAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new OldVersionRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return OLD_VERSION_ID;
    }

    @Override
    public String getDescription() {
        return "Alert when a service release version is older than registry's version.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update service.";
    }

    @Override
    public String getMessage() {
        // The version shown in this text is fixed in the string, while OldVersionRule compares
        // against its parameter, so each one is set on its own.
        return "Release version of service %(service-uuid)s is older than registry version ("
                + "3.25 (4fbbd59204)" + ").";
    }

}
