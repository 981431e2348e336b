/*
 * Declares the alert volume.under_replicated_files on metric
 * /registry/volume/under_replicated_files. All of its settings go to ConfigurableAlert through the
 * constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when files of a volume have fewer replicas than configured.
 */
public class UnderReplicatedFilesAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.under_replicated_files";

    /**
     * volume-uuid is the single tag and the only placeholder in the message, so renaming one means
     * renaming the other.
     */
    public UnderReplicatedFilesAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when files of a volume have fewer replicas than configured.",
                "Check that enough devices are available.",
                "Volume %(volume-uuid)s has files with too few replicas.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/volume/under_replicated_files", new String[] {"volume-uuid"});
    }
}
