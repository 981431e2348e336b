/*
 * Orders tasks by priority ascending, then newer submission before older, then by reversed key
 * order; TaskScheduler reverses it to put the highest priority first, then the oldest.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.core.model.TaskEntity;

import java.util.Comparator;

class TaskPriorityComparator implements Comparator<TaskEntity> {
  public int compareTasks(
      TaskEntity taskEntity1, TaskEntity taskEntity2) {
    int comparison = Integer.compare(taskEntity1.getTaskPriority(), taskEntity2.getTaskPriority());
    if (comparison != 0) {
      return comparison;
    }
    comparison = Long.compare(taskEntity1.getSubmissionTimeMs(), taskEntity2.getSubmissionTimeMs());
    if (comparison != 0) {
      // Reverse order. Older tasks first.
      return -comparison;
    }
    // This is negated like the time comparison, so after reversal the keys that compareKeys ranks
    // lower come first.
    return -taskEntity1.getKey().compareKeys(taskEntity2.getKey());
  }

  @Override
  public int compare(TaskEntity o1, TaskEntity o2) {
    return compareTasks(o1, o2);
  }
}
