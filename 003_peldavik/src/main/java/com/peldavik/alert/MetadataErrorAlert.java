/*
 * Declares the alert db.update_too_large on metric /db/update/frame_size_too_large. All of its
 * settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when database updates are rejected for their size.
 */
public class MetadataErrorAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "db.update_too_large";

    /**
     * Both template placeholders, %(db)s and %(service-uuid)s, name tags in the final array, so
     * the two lists must change together.
     */
    public MetadataErrorAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when database updates are rejected for their size.",
                "Check the clients writing very large metadata.",
                "Database %(db)s on service %(service-uuid)s rejects updates that are too large.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/update/frame_size_too_large", new String[] {"service-uuid", "db"});
    }
}
