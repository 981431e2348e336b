/*
 * Declares the alert service.queue_full on metric /service/rpc/queue_full. All of its settings go
 * to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a service rejects requests because its queues are full.
 */
public class ServiceOverloadAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "service.queue_full";

    /**
     * The message fills %(service-uuid)s and %(hostname)s, the two tag names passed last, so both
     * lists must change together.
     */
    public ServiceOverloadAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a service rejects requests because its queues are full.",
                "Check the load on the service.",
                "Service %(service-uuid)s on %(hostname)s rejects requests, its queues are full.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/service/rpc/queue_full", new String[] {"service-uuid", "hostname"});
    }
}
