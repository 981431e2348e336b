/*
 * Sensor template for the outdated-release alert: createInstance builds an OldReleaseCheck over
 * the shared MetricSource with the given parameters, which must be empty, and evaluate runs that
 * instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor that alerts as soon as an installed release is outdated and will cease operation soon.
 */
public class OldReleaseSensor implements Sensor {

    public static final String oldReleaseId = "licensing.old_release";

    private final MetricSource config;

    public OldReleaseSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new OldReleaseCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return oldReleaseId;
    }

    @Override
    public String getDescription() {
        return "Alert on old release versions.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update your installation to the latest release as soon as possible.";
    }

    @Override
    public String getMessage() {
        // The "5 months" figure is fixed text. Nothing in this sensor or in OldReleaseCheck
        // computes it, since the check only compares the old_release metric with zero.
        return "You have not updated your system for over 5 months. It is important that you keep "
                + "it up-to-date. In order protect your data, this release will cease operation "
                + "soon.";
    }
}
