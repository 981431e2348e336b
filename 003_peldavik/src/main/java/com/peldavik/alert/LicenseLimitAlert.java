/*
 * Defines the license limit alert by constant arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the system uses more than its license allows.
 */
public class LicenseLimitAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "system.license_limit_exceeded";

    public LicenseLimitAlert(MetricSource context) {
        // Reads /license/limit_exceeded with GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT and labels it
        // by service-uuid, though the message has no placeholder to fill.
        super(context, IDENTIFIER,
                "Alert when the system uses more than its license allows.",
                "Extend the license or reduce the usage.",
                "The system exceeds its license.",
                AlertType.GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT, "/license/limit_exceeded", new String[] {"service-uuid"});
    }
}
