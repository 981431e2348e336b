/*
 * Describes the failed maintenance task alert and creates FailedTaskRule instances bound to the
 * shared MetricSource. evaluate only delegates to runChecks on the instance.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FailedTaskAlert implements Sensor {

    public static final String FAILED_TASK_ID = "task.failed_task";

    private final MetricSource context;

    public FailedTaskAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public String getIdentifier() {
        return FAILED_TASK_ID;
    }

    @Override
    public String getDescription() {
        return "Alert when there are failed maintenance tasks.";
    }

    @Override
    public String getSuggestedAction() {
        // %(task-type)s and %(task-id)s match the two keys of the task_failed metric that
        // FailedTaskRule reads, and the message uses both of them as well.
        return "Check %(task-type)s task %(task-id)s. Cancel the task to confirm.";
    }

    @Override
    public String getMessage() {
        return "%(task-type)s task %(task-id)s is incomplete due to errors.";
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FailedTaskRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }


}
