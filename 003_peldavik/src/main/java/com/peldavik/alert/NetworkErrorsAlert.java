/*
 * Declares the alert network.rpc_connection_errors on metric /network/rpc/connection_errors. All
 * of its settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a service's RPC connections fail.
 */
public class NetworkErrorsAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "network.rpc_connection_errors";

    /**
     * The message uses both tags, %(service-uuid)s and %(hostname)s, so each must stay in the tag
     * array passed last.
     */
    public NetworkErrorsAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a service's RPC connections fail.",
                "Check the network between the services.",
                "RPC connections of service %(service-uuid)s on %(hostname)s fail.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/network/rpc/connection_errors", new String[] {"service-uuid", "hostname"});
    }
}
