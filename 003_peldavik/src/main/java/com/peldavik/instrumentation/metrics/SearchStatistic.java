package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.StringMetric;

/** A text value, optionally one per label set. */
public class SearchStatistic extends StringMetric {

    public SearchStatistic(String name, String description) {
        super(name, description);
    }

    public void record(String[] labels, String value) {
        setText(labels(labels), value);
    }

    /** The value, "" if none was set. */
    public String getValue() {
        String text = has(qualifier) ? textOf(qualifier) : null;
        return text == null ? "" : text;
    }
}
