/*
 * Declares the kernel-problem alert: an identifier, texts with a %(hostname)s placeholder, and
 * creation of KernelProblemSensor instances over the MetricSource passed in. evaluate delegates to
 * the instance's runChecks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class KernelProblemAlert implements Sensor {
    public static final String IDENTIFIER = "system.kernel_problem";
    private static final double PERIOD_SECONDS = 5 * 60.0;
    private final MetricSource context;

    public KernelProblemAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        // Parameters are forwarded as given; this class does not inspect them.
        return new KernelProblemSensor(this, context, parameters);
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
        return "Alert on kernel problems.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check kernel logs on the host %(hostname)s and consult your usual " +
                "sources for Linux issues.";
    }

    @Override
    public String getMessage() {
        return "Kernel on host %(hostname)s has signaled problems that may lead to " +
                "hanging IO or other problems.";
    }
}
