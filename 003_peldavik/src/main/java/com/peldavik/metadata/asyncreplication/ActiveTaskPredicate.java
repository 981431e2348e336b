/*
 * Keeps only copy jobs whose attached flag is set, so listing a location's tasks leaves out jobs
 * that were released.
 */
package com.peldavik.metadata.asyncreplication;

import java.util.function.Predicate;

class ActiveTaskPredicate implements Predicate<CopyJob> {
  final DispatchedCopyTasks owner;

  ActiveTaskPredicate(DispatchedCopyTasks owner) {
    this.owner = owner;
  }

  public boolean isActive(CopyJob task) {
    return task.attached;
  }

  @Override
  public boolean test(CopyJob task) {
    return this.isActive(task);
  }
}
