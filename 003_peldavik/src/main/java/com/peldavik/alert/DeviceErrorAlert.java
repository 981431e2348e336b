/*
 * Defines the kernel buffer I/O error alert purely as constructor arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel reports buffer I/O errors on a device.
 */
public class DeviceErrorAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.buffer_io_errors";

    public DeviceErrorAlert(MetricSource context) {
        // Applies ANY_COUNTER_RATE_GREATER_ZERO_ALERT to /device/kernel/buffer_io_error, with
        // device-id and hostname as labels, the same keys the message template names.
        super(context, IDENTIFIER,
                "Alert when the kernel reports buffer I/O errors on a device.",
                "Check the device's health and replace it if it is defective.",
                "The kernel reports I/O errors on device %(device-id)s on %(hostname)s.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/buffer_io_error", new String[] {"device-id", "hostname"});
    }
}
