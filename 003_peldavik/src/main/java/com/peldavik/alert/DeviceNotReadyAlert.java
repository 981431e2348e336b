/*
 * Defines the failed pre-mount file system check alert as a fixed set of ConfigurableAlert
 * arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the file system check of a device fails before mounting.
 */
public class DeviceNotReadyAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.fsck_error";

    public DeviceNotReadyAlert(MetricSource context) {
        // The check outcome is read as the gauge /device/fsck_error with
        // ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, labelled by device-id and hostname as the message
        // template expects.
        super(context, IDENTIFIER,
                "Alert when the file system check of a device fails before mounting.",
                "Repair the file system of the device or replace it.",
                "The file system check of device %(device-id)s on %(hostname)s failed.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/fsck_error", new String[] {"device-id", "hostname"});
    }
}
