/*
 * Defines the stalled device alert solely via ConfigurableAlert constructor arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device stalls the writes of its databases.
 */
public class DeviceDegradedAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.stalled";

    public DeviceDegradedAlert(MetricSource context) {
        // Reads /db/storage/stalled_device as a gauge with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; it
        // is labelled by device-id alone, with no hostname, matching the message's one
        // placeholder.
        super(context, IDENTIFIER,
                "Alert when a device stalls the writes of its databases.",
                "Check the device's health and load.",
                "Device %(device-id)s stalls database writes.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/db/storage/stalled_device", new String[] {"device-id"});
    }
}
