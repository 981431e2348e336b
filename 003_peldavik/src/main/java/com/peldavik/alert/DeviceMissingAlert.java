/*
 * Defines the duplicate file system uuid alert purely as fixed arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when two devices carry the same file system uuid.
 */
public class DeviceMissingAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.duplicate_filesystem_uuid";

    public DeviceMissingAlert(MetricSource context) {
        // Reads the gauge /device/duplicate_filesystem_uuid with
        // ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; device-id and hostname serve both as labels and as
        // the message's placeholders.
        super(context, IDENTIFIER,
                "Alert when two devices carry the same file system uuid.",
                "Reformat the copied device.",
                "Device %(device-id)s on %(hostname)s carries the file system uuid of another device.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/duplicate_filesystem_uuid", new String[] {"device-id", "hostname"});
    }
}
