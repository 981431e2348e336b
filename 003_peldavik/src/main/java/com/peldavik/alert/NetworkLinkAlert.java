/*
 * Declares the alert network.link_down on metric /kernel/link_down_error. All of its settings go
 * to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel reports network links going down.
 */
public class NetworkLinkAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "network.link_down";

    /**
     * Of the two tags passed, service-uuid and hostname, the message template uses only
     * %(hostname)s.
     */
    public NetworkLinkAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when the kernel reports network links going down.",
                "Check the cabling and the network interfaces of the host.",
                "Network links on %(hostname)s go down.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/kernel/link_down_error", new String[] {"service-uuid", "hostname"});
    }
}
