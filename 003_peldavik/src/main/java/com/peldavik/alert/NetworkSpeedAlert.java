/*
 * Declares the alert network.link_speed_degraded on metric /network/link_speed_degraded. All of
 * its settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a network interface runs below its speed.
 */
public class NetworkSpeedAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "network.link_speed_degraded";

    /**
     * Tagged by hostname and interface rather than service-uuid; the message fills %(interface)s
     * and %(hostname)s from those two tags.
     */
    public NetworkSpeedAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a network interface runs below its speed.",
                "Check the cabling and the switch port.",
                "Interface %(interface)s on %(hostname)s runs below its speed.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/network/link_speed_degraded", new String[] {"hostname", "interface"});
    }
}
