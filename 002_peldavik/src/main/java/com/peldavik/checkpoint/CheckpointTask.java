/*
 * Holds one checkpoint of a database at a given LSN and writes it when the checkpointer thread
 * calls createCheckpoint. That call records the running thread under lock and returns early if
 * already cancelled; otherwise doCheckpoint writes the data file and header through the catalog,
 * updates the stored LSN, marks the checkpoint materialized, updates metrics and appends to the
 * checkpoint log. Two monitors are in use: lock guards cancelled and runningThread, while the
 * object's own monitor guards finished. interruptIfRunning, called from another thread, interrupts
 * a running write and blocks until markFinished runs; reset clears all three so a requeued task
 * can run again.
 */
package com.peldavik.checkpoint;

import com.google.protobuf.TextFormat;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.db.MetricKeys;
import com.peldavik.db.database.Database;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.db.database.DatabaseStructure;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.checkpoint.CheckpointLog;
import com.peldavik.db.replication.ReplicationListener;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.callback.CallbackWrapper;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.monitoring.metrics.GaugeMetric2;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Compression;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Version;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.SizeFormatter;

import lombok.SneakyThrows;

public class CheckpointTask {
  /**
   * When true, maybeGc requests a full JVM collection both before and after each checkpoint write.
   */
  private static final BooleanConstant reclaimMemory =
      new BooleanConstant("db.checkpointer.reclaimCheckpointMemory", true);

  /** Number of checkpoints created */
  public static final Counter2 checkpointCountMetric =
      new Counter2(
          "/db/checkpointer/checkpoint_count",
          Metrics$MetricDescription$Unit.NO_UNIT,
          "Number of checkpoints created");

  private static final GaugeMetric2 lastDurationMetric =
      new GaugeMetric2(
          "/db/checkpointer/last_checkpoint_duration",
          Metrics$MetricDescription$Unit.MILLISECONDS,
          "Last checkpoint's duration in milliseconds");
  private static final GaugeMetric totalDurationMetric =
      new GaugeMetric(
          "/db/checkpointer/total_checkpoint_duration",
          Metrics$MetricDescription$Unit.MILLISECONDS,
          "Sum of all checkpoints' durations in milliseconds");

  private static final StringMetric latestLsnMetric =
      new StringMetric("/db/checkpointer/latest_checkpoint_lsn", "LSN of latest checkpoint");

  /**
   * Appears in every log prefix and, combined with the database name, in every metric key.
   */
  final String instanceId;
  private final ReplicationListener listener;
  private final CheckpointFiles catalog;
  private final CheckpointLog replicator;
  private final Database database;
  final LogSequenceNumber lsn;
  private final LogSequenceNumber sourceLsn;
  private final Callback callback;
  private final DatabaseState databaseState;
  /**
   * Guarded by this object's monitor, not by lock; markFinished sets it and awaitFinished waits
   * for it.
   */
  private boolean finished;

  /**
   * Monitor for cancelled and runningThread, distinct from the object's own monitor that guards
   * finished.
   */
  private final Object lock;
  // Has to be protected by lock:
  private boolean cancelled;
  /**
   * Thread currently inside createCheckpoint, or null; it is read and written under lock together
   * with cancelled, so interruptIfRunning sees both values from the same moment.
   */
  private volatile Thread runningThread;

  CheckpointTask(
      String instanceId,
      ReplicationListener listener,
      CheckpointFiles catalog,
      CheckpointLog replicator,
      Database database,
      LogSequenceNumber lsn,
      LogSequenceNumber sourceLsn,
      DatabaseState databaseState,
      Callback callback) {
    this.instanceId = instanceId;
    this.listener = listener;
    this.catalog = catalog;
    this.replicator = replicator;
    this.database = database;
    this.lsn = lsn;
    this.sourceLsn = sourceLsn;
    this.databaseState = databaseState;
    // A null callback stays null, which is why every caller of getCallback checks for null before
    // notifying.
    this.callback = callback != null ? new CallbackWrapper(callback) : null;
    this.lock = new Object();
  }

  @Override
  public synchronized String toString() {
    return "CheckpointTask(db=" + getDatabaseName() + ", LSN=" + getLsn() + ", done=" + finished + ")";
  }

  /**
   * Performs a checkpoint.
   *
   * <p>If the task was cancelled, the callback is notified right away. Otherwise the checkpoint is
   * written to the catalog and appended to the checkpoint log, and the replication listener is
   * notified if the database is replicated.
   */
  void createCheckpoint() throws ErrorResponseException {
    // A null or zero source LSN selects the shorter message that omits the source LSN.
    if (sourceLsn == null || sourceLsn.equals(LogSequenceNumber.ZERO)) {
      Logging.logMessage(
          Logging.LEVEL_DEBUG,
          this,
          "(d:%s) Starting checkpoint creation for database %s with LSN %s (replica set %s).",
          instanceId,
          database.getName(),
          lsn,
          databaseState.getReplicaSet() == null
              ? null
              : TextFormat.shortDebugString(databaseState.getReplicaSet()));
    } else {
      Logging.logMessage(
          Logging.LEVEL_DEBUG,
          this,
          "(d:%s) Starting checkpoint creation for database %s with LSN %s and source LSN %s "
              + "(replica set %s)",
          instanceId,
          database.getName(),
          lsn,
          sourceLsn,
          databaseState.getReplicaSet() == null
              ? null
              : TextFormat.shortDebugString(databaseState.getReplicaSet()));
    }

    // Registering the thread and checking cancelled in one lock block means interruptIfRunning
    // either sees this thread and interrupts it, or has already set cancelled and the task returns
    // here without writing anything.
    synchronized (lock) {
      runningThread = Thread.currentThread();
      if (cancelled) {
        if (callback != null) {
          // A cancelled task reports its LSN as success, not as failure.
          callback.onSuccess(lsn);
        }
        return;
      }
    }

    maybeGc();
    try {
      doCheckpoint();
    } finally {
      synchronized (lock) {
        runningThread = null;
      }
    }
    maybeGc();

    // Reached only when doCheckpoint returned normally, so replicas are never told about a
    // checkpoint whose write failed.
    if (listener != null && listener.isReplicated(database.getName())) {
      listener.onCheckpointCreated(database.getName(), lsn);
    }
  }

  Callback getCallback() {
    return callback;
  }

  private static void maybeGc() {
    if (reclaimMemory.get()) {
      System.gc();
    }
  }

  @SneakyThrows
  private void doCheckpoint() {
    long start = System.currentTimeMillis();
    String databaseName = database.getName();

    // An already materialized checkpoint at this LSN returns before metrics, the stored LSN and
    // the checkpoint log are touched.
    if (catalog.hasMaterialized(databaseName, lsn)) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "(d:%s) Database %s already has materialized checkpoint %s that is to be created, "
              + "skipping creation",
          instanceId,
          databaseName,
          lsn);
      return;
    }

    // Before writing, the catalog LSN is moved one below the latest one: a latest LSN of (2, 8)
    // becomes (2, 7). A null or zero latest LSN leaves it unchanged.
    LogSequenceNumber delayedLsn = catalog.getLatestLsn(databaseName);
    if (delayedLsn != null && !delayedLsn.equals(LogSequenceNumber.ZERO)) {
      // Step back to the LSN preceding the latest one.
      LogSequenceNumber beforeLastLsn = new LogSequenceNumber(delayedLsn.getEpochNo(), delayedLsn.getSequenceNo() - 1);
      catalog.setLsn(databaseName, beforeLastLsn);
    }

    // database structure
    DatabaseStructure dbStructure = database.getStructure();
    assert dbStructure != null : "Database not initialized yet: " + database.getName();

    // checkpoint header
    DBDATAMODEL$CheckpointHeader$Compression compression =
        DBDATAMODEL$CheckpointHeader$Compression.valueOf(
            Checkpointer.COMPRESSION.get().toUpperCase());

    // Stays null if createCheckpointFile throws, and the finally block then has no file to delete.
    String checkpointPath = null;
    boolean checkpointSuccess = false;
    // The same version is passed to createCheckpointFile and written into the header, so both
    // agree.
    DBDATAMODEL$CheckpointHeader$Version version = catalog.getCurrentVersion();
    try {
      // checkpoint
      checkpointPath = catalog.createCheckpointFile(databaseName, lsn, version);
      catalog.writeData(checkpointPath, dbStructure, databaseState);
      // Set only once writeData has returned, so any exception from either call leaves it false.
      checkpointSuccess = true;
    } catch (ErrorResponseException err) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "(d:%s) Error during checkpoint creation %s for %s: %s", instanceId, databaseName, lsn, err);
      // Rethrown so runLoop treats the task as failed and requeues it.
      throw err;
    } finally {
      // On success the header follows the data; on failure a created but partly written file is
      // deleted and gets no header.
      if (checkpointSuccess) {
        DBDATAMODEL$CheckpointHeader$Builder header = DBDATAMODEL$CheckpointHeader.newBuilder()
                .setVersion(version)
                .setCompression(compression)
                .addAllComparator(dbStructure.getComparators());
        // Without a source LSN the header carries no lastSourceLsn field.
        if (sourceLsn != null) {
          header.setLastSourceLsn(sourceLsn.toProto());
        }
        if (databaseState.getOtherState() != null) {
          header.setOtherState(databaseState.getOtherState());
        }
        assert !header.hasChecksum() : header;

        catalog.writeHeader(checkpointPath, header.build());
      } else if (checkpointPath != null) {
        catalog.deleteFile(checkpointPath);
      }
    }

    // Reached only when the try block completed, because its exception propagates past the finally
    // block.
    catalog.markCheckpointed(databaseName, lsn, database);

    // Covers file creation, data and header writes and markCheckpointed, but not the LSN update
    // and log append that follow.
    long duration = System.currentTimeMillis() - start;
    checkpointCountMetric.increment(MetricKeys.key(database.getName(), instanceId));

    lastDurationMetric.set(MetricKeys.key(database.getName(), instanceId), duration);
    // The total accumulates across checkpoints per key, while the last-duration gauge is
    // overwritten each time.
    totalDurationMetric.add(MetricKeys.key(database.getName(), instanceId), duration);
    latestLsnMetric.set(MetricKeys.key(database.getName(), instanceId), lsn.toString());

    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "(d:%s) Checkpoint created for database %s (%s%s, %s) with %s in %s",
        instanceId,
        database.getName(),
        lsn,
        sourceLsn != null && !sourceLsn.equals(LogSequenceNumber.ZERO) ? ", source=" + sourceLsn : "",
        databaseState.getReplicaSet() != null
            ? (databaseState.getReplicaSet().getReplicaUuidsList()
            + " v=" + databaseState.getReplicaSet().getVersion())
            : "unreplicated",
        SizeFormatter.formatBinary(catalog.getSize(databaseName)),
        SizeFormatter.formatDuration(duration));

    // Store the LSN preceding the checkpoint's LSN.
    LogSequenceNumber updateLsn = new LogSequenceNumber(lsn.getEpochNo(), lsn.getSequenceNo() - 1);
    // For a checkpoint at LSN (4, 20) the catalog stores (4, 19).
    catalog.setLsn(databaseName, updateLsn);

    // Marked materialized only after the stored LSN has been updated.
    catalog.setMaterialized(databaseName, lsn);

    // Append the checkpoint to the checkpoint log.
    replicator.append(
        database.getIdentifier(), lsn, new CheckpointCompletion(this));
  }

  /**
   * Returns once markFinished has run; an interrupt during the wait is restored on return.
   */
  private synchronized void awaitFinished() {
    // An interrupt is remembered rather than ending the wait, so the caller always waits for
    // finished; the flag is restored once the wait is over.
    boolean interrupted = false;
    while (!finished) {
      try {
        wait();
      } catch (InterruptedException ex) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * runLoop calls this after success and after giving up on a task; it clears runningThread under
   * lock, then sets finished and wakes any thread blocked in awaitFinished.
   */
  void markFinished() {
    synchronized (lock) {
      // Clear any pending interrupt so that it does not propagate into the checkpointer thread.
      Thread.interrupted();
      runningThread = null;
    }
    synchronized (this) {
      finished = true;
      notifyAll();
    }
  }

  /**
   * Called by CheckpointQueue.requeue before the database is re-added to readyOrder, so the
   * retried run starts with finished and cancelled both false.
   */
  void reset() {
    synchronized (this) {
      finished = false;
    }
    synchronized (lock) {
      cancelled = false;
      runningThread = null;
    }
  }

  /**
   * Cancels the task, interrupts the checkpoint thread if running and waits for the task to be
   * marked as complete.
   * @return true iff the task was actually running before interrupting.
   */
  boolean interruptIfRunning() {
    synchronized (lock) {
      // Set even when nothing runs, so a task already handed out by take but not yet started
      // returns early from createCheckpoint.
      cancelled = true;
      if (runningThread == null) {
        return false;
      }
      runningThread.interrupt();
    }
    // Waits outside lock because markFinished must acquire lock before it sets finished; holding
    // it here would block that call.
    awaitFinished();
    return true;
  }

  String getDatabaseName() {
    return database.getName();
  }

  LogSequenceNumber getLsn() {
    return lsn;
  }
}
