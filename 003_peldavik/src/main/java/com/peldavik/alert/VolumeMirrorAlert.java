/*
 * Declares the alert volume.mirror_disconnected on metric /volume/async_replication/disconnected.
 * All of its settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a mirrored volume lost the connection to its source.
 */
public class VolumeMirrorAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.mirror_disconnected";

    /**
     * Passes ANY_GAUGE_VALUE_GREATER_ZERO_ALERT as the type and volume-uuid as the only tag, which
     * %(volume-uuid)s in the message template refers to.
     */
    public VolumeMirrorAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a mirrored volume lost the connection to its source.",
                "Check the network connection and the remote registry of the mirror source.",
                "Mirrored volume %(volume-uuid)s is disconnected from its source.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/volume/async_replication/disconnected", new String[] {"volume-uuid"});
    }
}
