package com.peldavik.instrumentation.metrics;

/** A running time measurement. */
public interface LatencyMeasurement {

    /** Ends the measurement, records it and returns the elapsed time (-1 if nothing is measured). */
    long stop();
}
