package com.peldavik.monitoring.metrics;

/** Told the new size of a log file whenever it changes. */
public interface LogSizeListener {

    void onSizeChanged(long size);
}
