/*
 * Holds log entries for one database that could not be applied yet, in arrival order. addEntry
 * appends entries, evicts the oldest once the limit is reached, and resets the whole backlog when
 * the new entry does not fit after the last one. applyAll, either called directly or queued
 * through applyAsync as an ApplyDrainHandler, applies entries from the head until one cannot be
 * applied. removeUpTo drops entries already covered by a given version. Each mutation refreshes
 * the size and summary gauges, and dropped entries are released with free().
 */
package com.peldavik.replication;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.db.ReplicaKeys;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.ReplicaApplier;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.monitoring.metrics.MetricFamily;
import com.peldavik.monitoring.metrics.StringMetric;

import java.util.LinkedList;

public class ReplicaBacklog {

  /**
   * The limit is read once per backlog in the constructor, so later changes affect only backlogs
   * created afterwards.
   */
  private static final IntegerConstant outOfOrderBacklogLimit =
      new IntegerConstant("db.replication.outOfOrderBacklogLimit", 2000 * 1000);

  private final static MetricFamily backlogMetric = new MetricFamily(
      "/db/replication/replica_backlog", "Backlog for log entries that could not be processed yet");

  public final static GaugeMetric backlogSizeMetric =
      new GaugeMetric("/db/replication/replica_backlog_size", NO_UNIT,
          "Number of entries in backlog");

  private final static Metric duplicatesReceivedMetric =
      new Metric("/db/replication/replica_backlog_duplicates_received", NO_UNIT,
          "Number of entries that have been received more than once");

  private final static Metric droppedAllMetric =
      new Metric("/db/replication/replica_backlog_dropped_all", NO_UNIT,
          "Number of times backlog has been dropped");

  private final static Metric entriesAppliedMetric =
      new Metric("/db/replication/replica_backlog_entries_applied", NO_UNIT,
          "Number of times a backlogged entry has been applied to the database");

  private final String databaseName;
  private final String backlogKey;
  private final LinkedList<LogEntry> entries;
  /**
   * Maximum number of held entries; reaching it evicts from the head.
   */
  private final int backlogLimit;

  private final Counter2 backlogSizeGauge;
  private final StringMetric backlogGauge;
  private final Counter2 droppedCounter;
  final Counter2 appliedCounter;

  public ReplicaBacklog(DatabaseInfo db, String logDir) {
    this.databaseName = db.getName();
    this.backlogKey = ReplicaKeys.metricKey(databaseName, logDir);
    this.entries = new LinkedList<LogEntry>();
    this.backlogLimit = outOfOrderBacklogLimit.get();
    this.backlogSizeGauge = backlogSizeMetric.forKey(backlogKey);
    this.backlogGauge = backlogMetric.forKey(backlogKey);
    this.droppedCounter = droppedAllMetric.forKey(backlogKey);
    this.appliedCounter = entriesAppliedMetric.forKey(backlogKey);
  }

  public synchronized void addEntry(LogEntry entry) {
    assert entry.getName().equals(databaseName);
    assert entry.isSerialized() : entry;

    //drop oldest entry
    if (entries.size() >= backlogLimit) {
      LogEntry old = entries.removeFirst();
      old.free();
    }

    // check if this entry has a known sequence number, drop all previous if not
    if (!entries.isEmpty() && !entry.isAtOrBefore(entries.getLast().getLsn())) {
      free();
    }

    entries.add(entry);
    backlogGauge.set(toString());
    backlogSizeGauge.set(entries.size());
  }

  /**
   * The drain runs later on the database's own serial executor; if the executor cannot be obtained
   * or the submit throws, no drain is queued.
   */
  public void applyAsync(DatabaseInfo db, ReplicaApplier applier) {
    try {
      SerialExecutor exec = db.getExecutor();
      exec.submit(new ApplyDrainHandler(this, exec, db, applier));
    } catch (ErrorResponseException exc) {
    }
  }

  /**
   * Returns true only if the loop ends with an empty backlog after applying at least one entry;
   * STATE_MISSING or a failed LSN read returns false, even after earlier entries were applied.
   */
  public boolean applyAll(DatabaseInfo db, ReplicaApplier applier) {
    LogEntry entry;
    boolean appliedOne = false;
    while ((entry = first()) != null) {
      assert entry.getName().equals(databaseName);
      final LogSequenceNumber lastApplied;
      final LogSequenceNumber target;
      try {
        // Read on every pass because applying an entry moves the database's last applied LSN.
        lastApplied = db.getLastAppliedLsn();
        target = db.getTargetLsn();
      } catch (ErrorResponseException exc) {
        return false;
      }
      // Each apply gets a fresh BacklogFlushCallback, which counts the entry in the applied metric
      // once the applier reports success.
      ApplyResult result =
          applier.apply(db, entry, lastApplied, target, -1, new BacklogFlushCallback(this));
      assert result != ApplyResult.CONFLICTING : entry;
      switch (result) {
        case OK:
          appliedOne = true;
          // An applied entry is removed from the backlog but not freed here.
          boolean removed = removeEntry(entry);
          assert removed;
          break;
        case OBSOLETE:
          // Freed only if this call actually removed it, so an entry already removed elsewhere is
          // not freed twice; e.g. entries [obsolete, ok, missing] free the first, remove the
          // second, then return false.
          if (removeEntry(entry)) {
            entry.free();
          }
          break;
        // The entry stays at the head so a later drain can retry it.
        case STATE_MISSING:
          return false;
        default:
          throw new UnsupportedOperationException("Unsupported result: " + result);
      }
    }
    return appliedOne;
  }

  /**
   * Drops entries from the head while their LSN is at or below version, e.g. version 7 with
   * entries 5, 7 and 9 drops two. It stops early if another thread already removed the head entry.
   * Each call to first and removeEntry locks separately.
   */
  public int removeUpTo(LogSequenceNumber version) {
    LogEntry entry;
    int dropped = 0;
    while ((entry = first()) != null && version.compareTo(entry.getLsn()) >= 0
        && removeEntry(entry)) {
      dropped++;
      entry.free();
    }
    return dropped;
  }

  /**
   * Increments the dropped counter on every call, even when the backlog is already empty.
   */
  public synchronized void free() {
    for (LogEntry entry : entries) {
      entry.free();
    }
    entries.clear();
    backlogGauge.set(toString());
    backlogSizeGauge.set(0L);
    droppedCounter.increment();
  }

  public synchronized void clear() {
    free();
    clearMetrics();
  }

  public synchronized void clearMetrics() {
    backlogMetric.remove(backlogKey);
    backlogSizeMetric.remove(backlogKey);
    duplicatesReceivedMetric.remove(backlogKey);
    droppedAllMetric.remove(backlogKey);
    entriesAppliedMetric.remove(backlogKey);
  }

  public synchronized boolean isEmpty() {
    return entries.isEmpty();
  }

  public synchronized int size() {
    return entries.size();
  }

  public synchronized LogEntry first() {
    return entries.isEmpty() ? null : entries.getFirst();
  }

  public synchronized LogSequenceNumber firstVersion() {
    return entries.isEmpty() ? null : entries.getFirst().getLsn();
  }

  /**
   * A range test against the first and last entries, not a membership test: with LSNs 5 and 9
   * held, an entry with LSN 7 counts as contained.
   */
  public synchronized boolean contains(LogEntry entry) {
    if (entries.isEmpty()) {
      return false;
    }
    return entries.getFirst().compareLsn(entry) <= 0 && entries.getLast().compareLsn(entry) >= 0;
  }

  public synchronized boolean containsVersion(LogSequenceNumber version) {
    if (entries.isEmpty()) {
      return false;
    }
    // Same range test as contains, for a bare version.
    return entries.getFirst().getLsn().compareTo(version) <= 0
        && entries.getLast().getLsn().compareTo(version) >= 0;
  }

  @Override
  public synchronized String toString() {
    return entries.size() == 0 ? "empty" :
        "[first: " + entries.getFirst().getLsn() + ", last: "
            + entries.getLast().getLsn() + ", count: " + entries.size() + "]";
  }

  /**
   * Removal uses equals on the list; the gauges are refreshed whether or not anything was removed.
   */
  private synchronized boolean removeEntry(LogEntry entry) {
    boolean removed = entries.remove(entry);
    backlogGauge.set(toString());
    backlogSizeGauge.set(entries.size());
    return removed;
  }
}
