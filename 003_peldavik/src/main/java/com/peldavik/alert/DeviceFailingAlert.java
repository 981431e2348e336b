/*
 * Defines the device critical warning alert through fixed ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device signals a critical warning.
 */
public class DeviceFailingAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.critical_warning";

    public DeviceFailingAlert(MetricSource context) {
        // Reads the gauge /device/smart/nvme_critical_warning with
        // ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, whose labels device-id and hostname feed the two
        // placeholders of the message template.
        super(context, IDENTIFIER,
                "Alert when a device signals a critical warning.",
                "Replace the device.",
                "Device %(device-id)s on %(hostname)s signals a critical warning.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/smart/nvme_critical_warning", new String[] {"device-id", "hostname"});
    }
}
