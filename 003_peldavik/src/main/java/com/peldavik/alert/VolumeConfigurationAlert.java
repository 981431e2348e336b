/*
 * Declares the alert volume.invalid_configuration on metric
 * /registry/volume/invalid_configuration. All of its settings go to ConfigurableAlert through the
 * constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a volume's configuration cannot be applied.
 */
public class VolumeConfigurationAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.invalid_configuration";

    /**
     * volume-uuid is the only tag, and %(volume-uuid)s in the message template refers to it, so
     * the two change together.
     */
    public VolumeConfigurationAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a volume's configuration cannot be applied.",
                "Review the volume configuration and correct it.",
                "The configuration of volume %(volume-uuid)s cannot be applied.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/volume/invalid_configuration", new String[] {"volume-uuid"});
    }
}
