package com.peldavik.monitoring.settings;

import com.peldavik.monitoring.metrics.MetricRegistry;

/** The settings this process publishes as metrics, e.g. the configured registry address. */
public final class SettingsManager {

    private SettingsManager() {
    }

    public static MetricRegistry getCurrent() {
        return MetricRegistry.getInstance();
    }
}
