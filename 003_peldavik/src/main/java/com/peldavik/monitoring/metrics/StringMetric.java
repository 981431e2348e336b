package com.peldavik.monitoring.metrics;

/** A text value, e.g. a configured address or an LSN. */
public class StringMetric extends AbstractMetric {

    public StringMetric(String name, String description) {
        super(name, null, description, null);
    }

    /** The value of {@code of} for its labels plus the given ones. */
    public StringMetric(AbstractMetric of, String... labels) {
        super(of, labels);
    }

    public void set(String value) {
        setText(qualifier, value);
    }

    public void set(String label, String value) {
        setText(labels(label), value);
    }

}
