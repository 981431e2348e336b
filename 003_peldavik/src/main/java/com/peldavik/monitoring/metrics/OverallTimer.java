package com.peldavik.monitoring.metrics;

/** Times a whole operation made of several timed steps. */
public class OverallTimer extends MetricTimer {

    public OverallTimer(AbstractMetric metric, String... labels) {
        super(metric, labels);
    }
}
