/*
 * Defines the unused device alert solely through ConfigurableAlert constructor arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a formatted device is not used by any service.
 */
public class DeviceNotUsedAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.not_used";

    public DeviceNotUsedAlert(MetricSource context) {
        // Reads the gauge /device/unused with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; the labels
        // device-id and hostname are the two keys the message template fills in.
        super(context, IDENTIFIER,
                "Alert when a formatted device is not used by any service.",
                "Add the device to a service or remove it.",
                "Device %(device-id)s on %(hostname)s is not used.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/unused", new String[] {"device-id", "hostname"});
    }
}
