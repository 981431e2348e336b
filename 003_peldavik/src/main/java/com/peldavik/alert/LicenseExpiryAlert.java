/*
 * Defines the expired license alert through fixed ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the license has expired.
 */
public class LicenseExpiryAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "system.license_expired";

    public LicenseExpiryAlert(MetricSource context) {
        // The only alert here using ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT, applied to
        // /license/days_left; it is labelled by service-uuid, which the message does not use.
        super(context, IDENTIFIER,
                "Alert when the license has expired.",
                "Install a new license.",
                "The license has expired.",
                AlertType.ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT, "/license/days_left", new String[] {"service-uuid"});
    }
}
