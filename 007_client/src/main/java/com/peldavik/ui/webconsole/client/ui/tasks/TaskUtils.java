/*
 * Turns a task's scheduling reason into a lower-case phrase for display, with a generic fallback
 * for reasons that have no fixed text.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.SchedulingReason;

/**
 * Texts for task data.
 */
public class TaskUtils {
  private TaskUtils() {
  }

  /**
   * The reason must not be null, because a Java switch on a null enum throws a
   * NullPointerException.
   */
  public static String convertSchedulingReasonToHumanReadable(SchedulingReason reason) {
    switch (reason) {
      case ALL_SUBTASKS_TERMINATED:
        return "all subtasks have terminated";
      case NOT_IN_MAINTENANCE_WINDOW:
        return "waiting for the maintenance window";
      case HAS_HIGHER_PRIORITY_TASK:
        return "a task with higher priority runs first";
      case NUMBER_OF_TASKS_LIMIT:
        return "the limit of concurrently running tasks is reached";
      case NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT:
        return "too many devices are inaccessible";
      case PRECONDITION_VIOLATION:
        return "a precondition of the task is not met";
      case USER_ACTION:
        return "changed by a user";
      default:
        // Any other constant falls back to its name with underscores turned into spaces, so a
        // constant named SOME_REASON would read "some reason".
        return reason.name().toLowerCase().replace('_', ' ');
    }
  }
}
