/*
 * Defines the nearly-full device alert by constants handed to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device is nearly full.
 */
public class DeviceNearlyFullAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.nearly_full";

    public DeviceNearlyFullAlert(MetricSource context) {
        // Reads the gauge /device/nearly_full with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, keyed by
        // device-id and hostname; its remedy text matches that of the considered-full alert.
        super(context, IDENTIFIER,
                "Alert when a device is nearly full.",
                "Add capacity or rebalance data to other devices.",
                "Device %(device-id)s on %(hostname)s is nearly full.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/nearly_full", new String[] {"device-id", "hostname"});
    }
}
