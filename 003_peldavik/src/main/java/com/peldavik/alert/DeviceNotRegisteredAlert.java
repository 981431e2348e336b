/*
 * Defines the alert for a device registered by more than one service purely by constant
 * ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device is registered by more than one service.
 */
public class DeviceNotRegisteredAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.duplicate_registration";

    public DeviceNotRegisteredAlert(MetricSource context) {
        // Reads the registry gauge /registry/duplicate_device_registrations with
        // ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; device-id is the only label, matching the single
        // message placeholder.
        super(context, IDENTIFIER,
                "Alert when a device is registered by more than one service.",
                "Make sure each device is mounted on one host only.",
                "Device %(device-id)s is registered by more than one service.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/duplicate_device_registrations", new String[] {"device-id"});
    }
}
