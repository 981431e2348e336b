/*
 * Declares the mirroring error alert solely through the arguments it passes to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when mirroring a volume fails.
 */
public class AsyncReplicationErrorAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.mirror_errors";

    public AsyncReplicationErrorAlert(MetricSource context) {
        // Uses ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /volume/async_replication/errors; the single
        // label volume-uuid is the key that the message's %(volume-uuid)s placeholder refers to.
        super(context, IDENTIFIER,
                "Alert when mirroring a volume fails.",
                "Check the mirror source and the network.",
                "Mirroring of volume %(volume-uuid)s fails.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/volume/async_replication/errors", new String[] {"volume-uuid"});
    }
}
