package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the values of a local metric by name, for status pages: the value of a label set at
 * the last sample() and its rate of change since the sample before.
 */
public class MetricStatistic {
    private final String metricName;
    private Map<List<String>, Double> current = Collections.emptyMap();
    private Map<List<String>, Double> previous = Collections.emptyMap();
    private long currentMillis;
    private long previousMillis;

    public MetricStatistic(String metricName) {
        this.metricName = metricName;
    }

    public synchronized void sample() {
        Map<List<String>, Double> values = new HashMap<>();
        for (Metrics$MetricStream stream : MetricRegistry.getInstance()
                .getMetrics(Collections.emptyList(), Collections.singleton(metricName))) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                values.merge(sample.getQualifierList(), sample.getDoubleValue(), Double::sum);
            }
        }
        previous = current;
        previousMillis = currentMillis;
        current = values;
        currentMillis = System.currentTimeMillis();
    }

    /** The value of the label set at the last sample, 0 if it had none. */
    public synchronized double getValue(String[] tags) {
        return current.getOrDefault(Arrays.asList(tags), 0d);
    }

    /** The change per second of the label set between the last two samples. */
    public synchronized double getRatePerSecond(String[] tags) {
        if (currentMillis <= previousMillis || previous.isEmpty()) {
            return 0;
        }
        List<String> key = Arrays.asList(tags);
        double delta = current.getOrDefault(key, 0d) - previous.getOrDefault(key, 0d);
        return delta * 1000 / (currentMillis - previousMillis);
    }
}
