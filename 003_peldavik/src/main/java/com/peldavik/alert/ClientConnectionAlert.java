/*
 * Defines the client connection error alert as a fixed set of ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a client fails to connect to services.
 */
public class ClientConnectionAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "client.connection_errors";

    public ClientConnectionAlert(MetricSource context) {
        // Uses ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT on /client/connection_errors; the labels
        // client-uuid and hostname match the message's two placeholders in the same order.
        super(context, IDENTIFIER,
                "Alert when a client fails to connect to services.",
                "Check the network between the client and the services.",
                "Client %(client-uuid)s on %(hostname)s fails to connect.",
                AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/connection_errors", new String[] {"client-uuid", "hostname"});
    }
}
