/*
 * Defines the exclusive access timeout alert solely by the arguments handed to ConfigurableAlert;
 * it is keyed per database, not per device.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when database operations time out waiting for exclusive access.
 */
public class DeviceLoadAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "db.barrier_timeouts";

    public DeviceLoadAlert(MetricSource context) {
        // Applies ANY_COUNTER_RATE_GREATER_ZERO_ALERT to /db/barrier/timed_out_exclusive_access,
        // labelled by service-uuid and db.
        super(context, IDENTIFIER,
                "Alert when database operations time out waiting for exclusive access.",
                "Check the load on the service.",
                "Database %(db)s on service %(service-uuid)s times out waiting for exclusive access.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/barrier/timed_out_exclusive_access", new String[] {"service-uuid", "db"});
    }
}
