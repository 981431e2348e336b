/*
 * Declares the alert db.replica_backlog_dropped on metric
 * /db/replication/replica_backlog_dropped_all. All of its settings go to ConfigurableAlert through
 * the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a database replica dropped its backlog and must catch up.
 */
public class VolumeReplicationAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "db.replica_backlog_dropped";

    /**
     * Tagged by service-uuid and db, and the message template fills both of them, through %(db)s
     * and %(service-uuid)s.
     */
    public VolumeReplicationAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a database replica dropped its backlog and must catch up.",
                "Check the replica's device and network.",
                "The replica of database %(db)s on service %(service-uuid)s dropped its backlog.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/replication/replica_backlog_dropped_all", new String[] {"service-uuid", "db"});
    }
}
