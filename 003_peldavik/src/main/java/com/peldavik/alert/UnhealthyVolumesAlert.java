/*
 * Declares the alert volume.unhealthy on metric /registry/volume/unhealthy. All of its settings go
 * to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a volume has no primary replica or replicas out of sync.
 */
public class UnhealthyVolumesAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.unhealthy";

    /**
     * Passes ANY_GAUGE_VALUE_GREATER_ZERO_ALERT as the type and volume-uuid as the single tag,
     * which %(volume-uuid)s in the message names.
     */
    public UnhealthyVolumesAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a volume has no primary replica or replicas out of sync.",
                "Check the services holding the volume's replicas.",
                "Volume %(volume-uuid)s is unhealthy.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/volume/unhealthy", new String[] {"volume-uuid"});
    }
}
