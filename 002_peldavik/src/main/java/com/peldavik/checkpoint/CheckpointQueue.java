package com.peldavik.checkpoint;

import com.google.common.collect.ArrayListMultimap;
import com.peldavik.db.MetricKeys;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.monitoring.metrics.GaugeMetric2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * A queue of pending {@link CheckpointTask}s, organized by database.
 *
 * @see Checkpointer
 */
public class CheckpointQueue {

  /**
   * Number of enqueued checkpoints to create.
   *
   * <p>The metric is keyed by database name and instance id.
   */
  public final static GaugeMetric2 enqueuedCountMetric =
          new GaugeMetric2(
                  "/db/checkpointer/enqueued_checkpoint_count",
                  Metrics$MetricDescription$Unit.NO_UNIT,
                  "The number of enqueued checkpoints to create.");

  /**
   * Lists of pending tasks, keyed by database name. Tasks are LSN-increasing, i.e. the next LSN is
   * always larger than the previous ones.
   */
  private final ArrayListMultimap<String, CheckpointTask> pending;

  /**
   * Ordered list of databases with pending tasks. (Contains duplicates.)
   *
   * <p>Inserts are appended to the end, retrieving the first task means pop the queue and retrieve
   * the first pending task for the database.
   *
   * <p>Canceled tasks just remain in the list.
   */
  private final List<String> readyOrder;

  /**
   * Marked databases where no tasks must be picked up from the queue.
   */
  private final Set<String> lockedDatabases;

  private final String instanceId;

  public CheckpointQueue(String instanceId) {
    this.instanceId = instanceId;
    this.pending = ArrayListMultimap.create();
    this.readyOrder = new LinkedList<>();

    this.lockedDatabases = new HashSet<>();
  }

  private void setMetric(String databaseName, int size) {
    String key = MetricKeys.key(databaseName, this.instanceId);
    enqueuedCountMetric.set(key, size);
  }

  /**
   * Tries to enqueue a task in the queue.
   *
   * <p>This fails if the queue of the task's database is locked.
   *
   * <p>When successful in enqueuing, signals whomever waiting in {@link #take()} with {@link
   * #notifyAll()}.
   *
   * @return true iff the enqueue was successful, false if the database is locked.
   */
  synchronized boolean enqueue(CheckpointTask task) {
    if (lockedDatabases.contains(task.getDatabaseName())) {
      return false;
    }

    // pending.get returns a live view, so adding to it also adds the key to the multimap.
    List<CheckpointTask> list = pending.get(task.getDatabaseName());

    // Invariant: LSNs must be increasing in the list for each database.
    assert list.isEmpty() || list.get(list.size() - 1).getLsn().compareTo(task.getLsn()) < 0 :
        "unexpected LSN for enqueued task: " + task.getLsn() +
            ", last enqueued LSN: " + list.get(list.size() - 1).getLsn();

    list.add(task);
    // There is one readyOrder entry per enqueue or requeue, so each entry lets take hand out at
    // most one task.
    readyOrder.add(task.getDatabaseName());
    // Wakes take and awaitCheckpoints.
    notifyAll();
    setMetric(task.getDatabaseName(), list.size());
    return true;
  }

  /**
   * Removes a task from the pending list.
   *
   * <p>The task in question is not necessarily the first task in the enqueued list.
   *
   * @param task A task that was retrieved from the queue earlier.
   */
  synchronized void remove(CheckpointTask task) {
    List<CheckpointTask> list = pending.get(task.getDatabaseName());
    if (list.isEmpty()) {
      return;
    }
    // Removes by equals, which CheckpointTask does not override, so only this same instance is
    // removed.
    list.remove(task);
    // Empty lists are not removed here.
    notifyAll();
    setMetric(task.getDatabaseName(), list.size());
  }

  /**
   * Requeues a failed task to the end of the readyOrder list.
   *
   * @param task a failed task to put back into the pending list.
   * @return true iff the task was requeued, false when the database's queue is locked.
   */
  synchronized boolean requeue(CheckpointTask task) {
    if (lockedDatabases.contains(task.getDatabaseName())) {
      // A locked database has no pending tasks.
      assert pending.get(task.getDatabaseName()).isEmpty() :
          "unexpected list of pending tasks: " + pending.get(task.getDatabaseName());
      return false;
    }
    // The failed task was never removed from pending, so it stays its database's head and take
    // returns it again.
    task.reset();
    readyOrder.add(task.getDatabaseName());
    notifyAll();
    return true;
  }

  /**
   * Returns the first item (chronologically) in the queue, in order.
   *
   * <p>Waits until some checkpoint jobs are waiting in the queue.
   *
   * @return the first checkpoint job in the queue.
   */
  synchronized CheckpointTask take() throws InterruptedException {
    while (true) {
      while (readyOrder.isEmpty()) {
        wait();
      }
      // An entry whose database has no pending task, because it was removed or locked, is dropped
      // and the next entry is tried.
      String dbName = readyOrder.remove(0);
      List<CheckpointTask> list = pending.get(dbName);
      if (!list.isEmpty()) {
        // The task stays in pending until remove, so containsTask and awaitCheckpoints still see
        // it while it runs.
        return list.get(0);
      }
    }
  }

  /**
   * Locked the database: All pending tasks for the database are unscheduled; and new pending tasks
   * cannot be added.
   */
  synchronized List<CheckpointTask> lockDatabase(String databaseName) {
    // Must not be called twice without unlockDatabase in between; this is checked only by an
    // assertion.
    boolean added = lockedDatabases.add(databaseName);
    assert added : "queue for database " + databaseName + " is already locked";
    // The caller gets the removed tasks and must notify their callbacks; take skips their leftover
    // readyOrder entries.
    List<CheckpointTask> removed = pending.removeAll(databaseName);
    // Wakes awaitCheckpoints callers, which no longer find the database pending.
    notifyAll();
    setMetric(databaseName, 0);
    return removed;
  }

  synchronized void unlockDatabase(String databaseName) {
    boolean removed = lockedDatabases.remove(databaseName);
    assert removed : "queue for database " + databaseName + " is already unlocked";
  }

  synchronized boolean hasNoPending(String databaseName) {
    return !pending.containsKey(databaseName);
  }

  synchronized boolean containsTask(String databaseName, LogSequenceNumber lsn) {
    for (CheckpointTask task : pending.get(databaseName)) {
      if (task.getLsn().equals(lsn)) {
        return true;
      }
    }
    return false;
  }

  @SneakyThrows
  public synchronized void awaitCheckpoints(String databaseName) {
    // Woken by remove and lockDatabase. An interrupt keeps the thread's interrupt flag set and
    // surfaces as INTERNAL_SERVER_ERROR.
    while (pending.containsKey(databaseName)) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ErrorResponseException(
            RPC$ErrorType.INTERNAL_SERVER_ERROR,
            "Thread was interrupted while waiting for checkpoints for %s",
            databaseName);
      }
    }
  }

  ArrayListMultimap<String, CheckpointTask> getPending() {
    return pending;
  }

  List<String> getReadyOrder() {
    return readyOrder;
  }

  @Override
  public synchronized String toString() {
    return "pending: " + pending + ", locked: " + lockedDatabases;
  }

  /**
   * Removes the metric associated for the given database.
   */
  public static void clearMetric(String instanceId, String databaseName) {
    String key = MetricKeys.key(databaseName, instanceId);
    enqueuedCountMetric.remove(key);
  }
}
