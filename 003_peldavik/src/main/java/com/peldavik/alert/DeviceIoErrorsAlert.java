/*
 * Defines the kernel write-back error alert entirely through the values its constructor passes to
 * ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel reports write-back errors on a device.
 */
public class DeviceIoErrorsAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.writeback_errors";

    public DeviceIoErrorsAlert(MetricSource context) {
        // Uses ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /device/kernel/writeback_error; the labels
        // device-id and hostname match the placeholders the message template fills.
        super(context, IDENTIFIER,
                "Alert when the kernel reports write-back errors on a device.",
                "Check the device's health and replace it if it is defective.",
                "The kernel reports write-back errors on device %(device-id)s on %(hostname)s.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/writeback_error", new String[] {"device-id", "hostname"});
    }
}
