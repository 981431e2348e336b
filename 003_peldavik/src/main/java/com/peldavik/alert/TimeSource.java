/*
 * Declares the alert server.ntp_not_synchronized on metric /server/ntp/status. All of its settings
 * go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a server's clock is not synchronized by NTP.
 */
public class TimeSource extends ConfigurableAlert {
    public static final String IDENTIFIER = "server.ntp_not_synchronized";

    /**
     * hostname is the only tag, and the %(hostname)s placeholder in the template refers to it; no
     * service-uuid is passed.
     */
    public TimeSource(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a server's clock is not synchronized by NTP.",
                "Configure and start NTP on the server.",
                "The clock of %(hostname)s is not synchronized.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/server/ntp/status", new String[] {"hostname"});
    }
}
