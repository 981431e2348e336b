package com.peldavik.registry.database.maintenance;

/**
 * One line of the task schedule status page: a task with its type, priority, target, state and,
 * when set, the reason it was last scheduled, canceled or preempted.
 */
public class MaintenanceTaskDescription {
    private final String text;

    public MaintenanceTaskDescription(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
