/*
 * Defines the forced file system shutdown alert as a fixed set of arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel shuts down a device's file system.
 */
public class DeviceCrashAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.fs_forced_shutdown";

    public DeviceCrashAlert(MetricSource context) {
        // Watches the kernel counter /device/kernel/xfs_do_force_shutdown with
        // ANY_COUNTER_RATE_GREATER_ZERO_ALERT, keyed by device-id and hostname as the message
        // template expects.
        super(context, IDENTIFIER,
                "Alert when the kernel shuts down a device's file system.",
                "Repair the file system or replace the device.",
                "The file system of device %(device-id)s on %(hostname)s was shut down by the kernel.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/xfs_do_force_shutdown", new String[] {"device-id", "hostname"});
    }
}
