/*
 * Declares the alert service.rpc_errors on metric /service/rpc/errors. All of its settings go to
 * ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a service answers requests with errors.
 */
public class ServiceRpcErrorsAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "service.rpc_errors";

    /**
     * Uses the same tags as the queue-full alert; the template placeholders %(service-uuid)s and
     * %(hostname)s each name one of them.
     */
    public ServiceRpcErrorsAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a service answers requests with errors.",
                "Check the log of the service.",
                "Service %(service-uuid)s on %(hostname)s answers requests with errors.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/service/rpc/errors", new String[] {"service-uuid", "hostname"});
    }
}
