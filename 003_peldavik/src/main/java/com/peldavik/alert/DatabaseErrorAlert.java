/*
 * Defines the failed database checkpoint alert purely through ConfigurableAlert arguments.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when database checkpoints fail.
 */
public class DatabaseErrorAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "db.has_failed_checkpoints";

    public DatabaseErrorAlert(MetricSource context) {
        // Applies ANY_COUNTER_RATE_GREATER_ZERO_ALERT to /db/checkpointer/failed_checkpoint_tasks;
        // the labels list service-uuid before db, the reverse of their order in the message.
        super(context, IDENTIFIER,
                "Alert when database checkpoints fail.",
                "Check the free space and health of the database's device.",
                "Checkpoints of database %(db)s on service %(service-uuid)s fail.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/checkpointer/failed_checkpoint_tasks", new String[] {"service-uuid", "db"});
    }
}
