/*
 * Defines the low-space database log alert by fixed values passed to ConfigurableAlert, with no
 * state or overrides.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when database logs are dropped for lack of disk space.
 */
public class DatabaseSizeAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "db.retention_low_on_space";

    public DatabaseSizeAlert(MetricSource context) {
        // Uses ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /db/retention/low_disk_space_conditions,
        // labelled only by service-uuid, the single key the message template uses.
        super(context, IDENTIFIER,
                "Alert when database logs are dropped for lack of disk space.",
                "Free space on the devices of the service.",
                "Service %(service-uuid)s runs low on space for database logs.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/retention/low_disk_space_conditions", new String[] {"service-uuid"});
    }
}
