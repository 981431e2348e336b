/*
 * Defines the client request timeout alert as constructor arguments to ConfigurableAlert, with no
 * logic of its own.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a client's requests time out.
 */
public class ClientTimeoutAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "client.rpc_timeouts";

    public ClientTimeoutAlert(MetricSource context) {
        // Same alert type and labels as the client connection alert, applied to the counter
        // /client/rpc/timeouts.
        super(context, IDENTIFIER,
                "Alert when a client's requests time out.",
                "Check the network between the client and the services.",
                "Requests of client %(client-uuid)s on %(hostname)s time out.",
                AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/rpc/timeouts", new String[] {"client-uuid", "hostname"});
    }
}
