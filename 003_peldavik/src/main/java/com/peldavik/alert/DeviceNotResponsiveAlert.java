/*
 * Defines the device command timeout alert through fixed arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device's commands time out.
 */
public class DeviceNotResponsiveAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.command_timeouts";

    public DeviceNotResponsiveAlert(MetricSource context) {
        // Applies ANY_COUNTER_RATE_GREATER_ZERO_ALERT to the counter
        // /device/smart/command_timeout; device-id and hostname are, in that order, the labels and
        // the message's placeholders.
        super(context, IDENTIFIER,
                "Alert when a device's commands time out.",
                "Check the device's cabling and health.",
                "Commands of device %(device-id)s on %(hostname)s time out.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/smart/command_timeout", new String[] {"device-id", "hostname"});
    }
}
