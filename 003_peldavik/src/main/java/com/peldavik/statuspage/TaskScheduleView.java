/*
 * Declares accessors for a millisecond timestamp and three collections of maintenance task
 * descriptions: runnable, rescheduled and rejected.
 */
package com.peldavik.statuspage;

import com.peldavik.registry.database.maintenance.MaintenanceTaskDescription;

import java.util.Collection;

/**
 * The outcome of the task scheduler's last pass.
 */
public interface TaskScheduleView {

  long getLastUpdateMs();

  Collection<MaintenanceTaskDescription> getRunnableTasks();

  Collection<MaintenanceTaskDescription> getRescheduledTasks();

  Collection<MaintenanceTaskDescription> getRejectedTaskDescriptions();
}
