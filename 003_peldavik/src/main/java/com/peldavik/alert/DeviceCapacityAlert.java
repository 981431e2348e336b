/*
 * Defines the full-device alert entirely by constants handed to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device is considered full and takes no new data.
 */
public class DeviceCapacityAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.considered_full";

    public DeviceCapacityAlert(MetricSource context) {
        // Reads the gauge /device/considered_full with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT;
        // device-id and hostname are both the labels and, in that order, the message's
        // placeholders.
        super(context, IDENTIFIER,
                "Alert when a device is considered full and takes no new data.",
                "Add capacity or rebalance data to other devices.",
                "Device %(device-id)s on %(hostname)s is full.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/considered_full", new String[] {"device-id", "hostname"});
    }
}
