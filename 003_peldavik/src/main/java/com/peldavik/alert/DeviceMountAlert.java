/*
 * Defines the alert for file systems unmounted after errors entirely through constant arguments to
 * ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel unmounts a device's file system after errors.
 */
public class DeviceMountAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.unmounted_on_error";

    public DeviceMountAlert(MetricSource context) {
        // Watches the kernel counter /device/kernel/unmount_fs_error with
        // ANY_COUNTER_RATE_GREATER_ZERO_ALERT; the labels device-id and hostname are the keys
        // filled into the message template.
        super(context, IDENTIFIER,
                "Alert when the kernel unmounts a device's file system after errors.",
                "Check the kernel log of the host and the device's health; remount or replace the device.",
                "The file system of device %(device-id)s on %(hostname)s was unmounted after errors.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/unmount_fs_error", new String[] {"device-id", "hostname"});
    }
}
