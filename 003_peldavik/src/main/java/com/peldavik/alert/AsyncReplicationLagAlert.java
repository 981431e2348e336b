/*
 * Defines the mirror lag alert only by the fixed values its constructor hands to
 * ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a mirrored volume lags behind its source.
 */
public class AsyncReplicationLagAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.mirror_lagging";

    public AsyncReplicationLagAlert(MetricSource context) {
        // Unlike the mirroring error alert, this one reads a gauge,
        // /volume/async_replication/lagging, with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT; volume-uuid
        // is both the label and the message placeholder.
        super(context, IDENTIFIER,
                "Alert when a mirrored volume lags behind its source.",
                "Check the network bandwidth to the mirror source.",
                "Mirrored volume %(volume-uuid)s lags behind its source.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/volume/async_replication/lagging", new String[] {"volume-uuid"});
    }
}
