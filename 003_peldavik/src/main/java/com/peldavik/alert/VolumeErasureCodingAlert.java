/*
 * Declares the alert volume.erasure_coding_degraded on metric /volume/erasure_coding/degraded. All
 * of its settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when erasure coded files of a volume lack coding fragments.
 */
public class VolumeErasureCodingAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "volume.erasure_coding_degraded";

    /**
     * Passes ANY_GAUGE_VALUE_GREATER_ZERO_ALERT as the type and volume-uuid as the single tag,
     * which the %(volume-uuid)s placeholder in the message names.
     */
    public VolumeErasureCodingAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when erasure coded files of a volume lack coding fragments.",
                "Check that enough devices are available.",
                "Volume %(volume-uuid)s has erasure coded files missing fragments.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/volume/erasure_coding/degraded", new String[] {"volume-uuid"});
    }
}
