/*
 * Defines the duplicate device id alert through constant arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when two devices report the same device id.
 */
public class ClusterHealthAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "system.duplicate_device_id";

    public ClusterHealthAlert(MetricSource context) {
        // Uses GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT on /registry/duplicate_device_id with
        // device-id as the only label, which is also the message's only placeholder.
        super(context, IDENTIFIER,
                "Alert when two devices report the same device id.",
                "Remove the copied device or reformat one of them.",
                "Device id %(device-id)s is used by more than one device.",
                AlertType.GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/duplicate_device_id", new String[] {"device-id"});
    }
}
