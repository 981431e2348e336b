/*
 * Declares the alert maintenance.task_timeouts on metric /maintenance/task_timeouts. All of its
 * settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when maintenance tasks time out.
 */
public class TaskTimeoutAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "maintenance.task_timeouts";

    /**
     * service-uuid is the only tag, and the one placeholder in the message template,
     * %(service-uuid)s, must keep matching it.
     */
    public TaskTimeoutAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when maintenance tasks time out.",
                "Check the service running the tasks.",
                "Maintenance tasks on service %(service-uuid)s time out.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/maintenance/task_timeouts", new String[] {"service-uuid"});
    }
}
