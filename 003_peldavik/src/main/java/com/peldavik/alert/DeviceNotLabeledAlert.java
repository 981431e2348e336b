/*
 * Defines the unlabeled device alert only through ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device has no label.
 */
public class DeviceNotLabeledAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.unlabeled";

    public DeviceNotLabeledAlert(MetricSource context) {
        // Reads the gauge /device/unlabeled with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; the labels
        // device-id and hostname fill the message's placeholders in the same order.
        super(context, IDENTIFIER,
                "Alert when a device has no label.",
                "Label the device.",
                "Device %(device-id)s on %(hostname)s has no label.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/unlabeled", new String[] {"device-id", "hostname"});
    }
}
