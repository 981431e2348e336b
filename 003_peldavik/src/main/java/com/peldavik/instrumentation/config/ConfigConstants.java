package com.peldavik.instrumentation.config;

import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/** Settings of the configurable alerts. */
public final class ConfigConstants {
    /** Client metrics older than this no longer raise alerts. */
    public static final TimeConstant CLIENT_METRIC_MAX_AGE =
            new TimeConstant("monitoring.clientMetricMaxAge", 15, TimeUnit.MINUTES);

    private ConfigConstants() {
    }
}
