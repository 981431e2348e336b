/*
 * Tracks dispatched copy jobs in two indexes, one by file id and one by worker location. A gauge
 * labelled with the copy id prefix is raised and lowered as jobs enter and leave the id index.
 * Methods that change both indexes are synchronized so that the two stay consistent, while the
 * reads on the id index use only the concurrent map. Releasing a job detaches it from its location
 * but keeps it in the id index; removing a job drops it from both indexes.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.monitoring.metrics.LabeledGauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class DispatchedCopyTasks {
  private static final LabeledGauge dispatchedCopyTasks =
          new LabeledGauge("/copyworker_dispatcher/copy_id_prefix/dispatched_copytasks",
                                                  Metrics$MetricDescription$Unit.NO_UNIT,
                  "Number of currently dispatched copytasks.");
  private final Multimap<ServiceUuid, CopyJob> tasksByLocation;
  private final ConcurrentMap<Long, CopyJob> tasksById;
  private final String copyIdPrefix;

  public DispatchedCopyTasks(String copyIdPrefix) {
    this.copyIdPrefix = copyIdPrefix;
    this.tasksByLocation = ArrayListMultimap.create();
    this.tasksById = Maps.newConcurrentMap();
    this.dispatchedCopyTasks.set(this.copyIdPrefix, 0.0);
  }

  public synchronized void clear() {
    this.tasksById.clear();
    this.tasksByLocation.clear();
    this.dispatchedCopyTasks.remove(new String[]{copyIdPrefix});
  }

  public synchronized void dispatch(CopyJob task) {
    // Duplicates are caught only when assertions are enabled; dispatchIfAbsent handles a job that
    // may already be present.
    assert !this.tasksById.containsKey(task.fileId) : ("already dispatched: " + task);
    this.tasksById.put(task.fileId, task);
    this.tasksByLocation.put(task.worker, task);
    this.dispatchedCopyTasks.increment(copyIdPrefix, 1.0);
  }

  public synchronized boolean tryDispatch(CopyJob task) {
    return dispatchIfAbsent(task) == null;
  }

  public synchronized CopyJob dispatchIfAbsent(CopyJob task) {
    // The id index decides: if a job with this file id exists, the location index and the gauge
    // stay unchanged and the existing job is returned.
    CopyJob old = this.tasksById.putIfAbsent(task.fileId, task);
    if (old == null) {
      this.tasksByLocation.put(task.worker, task);
      this.dispatchedCopyTasks.increment(copyIdPrefix, 1.0);
      return null;
    } else {
      return old;
    }
  }

  public synchronized void reassignTask(CopyJob task, ServiceUuid newLocation) {
    // The job is removed under its old worker before the field changes; otherwise a stale entry
    // would remain under the old key.
    this.tasksByLocation.remove(task.worker, task);
    task.worker = newLocation;
    task.lastChangeMillis = System.currentTimeMillis();
    this.tasksByLocation.put(task.worker, task);
  }

  public synchronized void releaseTask(CopyJob task) {
    // The job stays in the id index, so it still counts toward the gauge and blocks another
    // dispatch of the same file id.
    this.tasksByLocation.remove(task.worker, task);
    task.worker = null;
    task.attached = false;
    task.lastChangeMillis = System.currentTimeMillis();
  }

  public synchronized void removeTask(CopyJob task) {
    this.tasksByLocation.remove(task.worker, task);
    // The gauge is lowered only when a job was actually removed, so removing the same job twice
    // lowers it just once.
    if (this.tasksById.remove(Long.valueOf(task.fileId)) != null) {
      this.dispatchedCopyTasks.decrement(copyIdPrefix, 1.0);
    }
  }

  public boolean isEmpty() {
    return this.tasksById.isEmpty();
  }

  public int getTaskCount() {
    return this.tasksById.size();
  }

  public CopyJob getTask(long id) {
    return this.tasksById.get(id);
  }

  public Iterator taskEntries() {
    return this.tasksById.entrySet().iterator();
  }

  public boolean containsTask(long id) {
    return this.tasksById.containsKey(id);
  }

  /**
   * @return a snapshot of the current locations.
   */
  public synchronized Set<ServiceUuid> getLocations() {
    return new HashSet<>(this.tasksByLocation.keySet());
  }

  /**
   * @return A snapshot of the current active tasks for the given location.
   */
  public synchronized List<CopyJob> getTasksAtLocation(ServiceUuid location) {
    // The result is a new list, so later changes to the index do not affect it.
    return this.tasksByLocation.get(location).stream().filter(new ActiveTaskPredicate(this)).collect(Collectors.toList());
  }

  /** @return a list of locations that have the least number of tasks assigned to them. */
  public synchronized List leastLoadedLocations(List locations) {
    // With no dispatched jobs, every location has zero load and the input list is returned as is;
    // otherwise, counts A=2, B=1, C=1 give [B, C].
    if (this.tasksById.isEmpty()) {
      return locations;
    }
    ArrayList<ServiceUuid> result = new ArrayList<>();
    int min = Integer.MAX_VALUE;
    for (ServiceUuid location : (List<ServiceUuid>) locations) {
      int count = this.tasksByLocation.get(location).size();
      if (count < min) {
        min = count;
        result.clear();
        result.add(location);
      } else if (count == min) {
        result.add(location);
      }
    }
    return result;
  }

  ConcurrentMap getTasksById(){
    return this.tasksById;
  }
}
