package com.peldavik.instrumentation.metrics;

/**
 * A running latency measurement of a LatencyMetric. The label handed to record/finish/... names
 * what was timed: "op=<label>" unless it is a "name=value" label already.
 */
public interface LatencyTimer extends LatencyMeasurement {

    /** (Re)starts the measurement. */
    void start();

    /** Records the time since start under the given label and returns it. */
    long record(String label);
    /** Records the time under the label, marked as failed ("result=failure"). */
    default long recordFailure(String label) {
        return record(label == null ? "result=failure" : operationLabel(label) + ",result=failure");
    }

    /** The time since start, -1 if nothing is measured. */
    default long elapsed() {
        return -1;
    }

    static String operationLabel(String label) {
        return label == null || label.contains("=") ? label : "op=" + label;
    }
}
