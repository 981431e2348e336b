/*
 * Defines the overdue scrub alert entirely through the constants its constructor passes to
 * ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device has not been scrubbed for too long.
 */
public class DeviceNotScrubbedAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.not_scrubbed";

    public DeviceNotScrubbedAlert(MetricSource context) {
        // Reads the gauge /device/scrub_overdue with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, labelled
        // by device-id and hostname, the keys of the message template's placeholders.
        super(context, IDENTIFIER,
                "Alert when a device has not been scrubbed for too long.",
                "Check that scrub tasks can run and finish on the device.",
                "Device %(device-id)s on %(hostname)s has not been scrubbed for too long.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/scrub_overdue", new String[] {"device-id", "hostname"});
    }
}
