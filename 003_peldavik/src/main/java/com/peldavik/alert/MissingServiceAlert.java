/*
 * Declares the alert system.missing_service on metric /registry/service/missing. All of its
 * settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a registered service has not been seen.
 */
public class MissingServiceAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "system.missing_service";

    /**
     * Passes GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT as the type and service-uuid as the only tag,
     * which the message template uses.
     */
    public MissingServiceAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a registered service has not been seen.",
                "Start the service or deregister it.",
                "Service %(service-uuid)s is missing.",
                AlertType.GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/service/missing", new String[] {"service-uuid"});
    }
}
