/*
 * Declares the alert nfs.errors on metric /nfs/errors. All of its settings go to ConfigurableAlert
 * through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the NFS proxy fails requests.
 */
public class NfsProxyAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "nfs.errors";

    /**
     * service-uuid is the only tag, and the single placeholder in the message template refers to
     * it.
     */
    public NfsProxyAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when the NFS proxy fails requests.",
                "Check the log of the NFS proxy.",
                "NFS proxy %(service-uuid)s fails requests.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/nfs/errors", new String[] {"service-uuid"});
    }
}
