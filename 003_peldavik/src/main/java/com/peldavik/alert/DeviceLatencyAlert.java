/*
 * Defines the stalled thread alert by constant arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when threads wait on a device for too long.
 */
public class DeviceLatencyAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.stalled_threads";

    public DeviceLatencyAlert(MetricSource context) {
        // Reads the gauge /db/storage/stalled_threads with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT;
        // unlike the stalled device alert on the neighbouring /db/storage path, it carries
        // hostname as well as device-id.
        super(context, IDENTIFIER,
                "Alert when threads wait on a device for too long.",
                "Check the device's latency and health.",
                "Threads wait on device %(device-id)s on %(hostname)s for too long.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/db/storage/stalled_threads", new String[] {"device-id", "hostname"});
    }
}
