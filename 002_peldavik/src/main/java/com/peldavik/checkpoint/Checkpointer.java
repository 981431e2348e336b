/*
 * Writes checkpoints for databases on one dedicated executor thread and refreshes all known
 * databases from a separate scheduled thread. createCheckpoint and enqueueInMemoryCheckpoint build
 * a CheckpointTask and put it into the shared CheckpointQueue; runLoop takes tasks one at a time,
 * removes them on success, or requeues them and pauses for a retry delay on failure.
 * abortCheckpoints locks a database in the queue and cancels its tasks, and unlockDatabase reopens
 * it. start must run before tasks are created, because each task captures the replicator and
 * listener that start sets; shutdown sets stopped and interrupts both threads.
 */
package com.peldavik.checkpoint;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.MetricKeys;
import com.peldavik.db.database.Database;
import com.peldavik.db.database.DatabaseCatalog;
import com.peldavik.db.database.DatabaseHandle;
import com.peldavik.db.database.DatabaseListener;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.checkpoint.CheckpointLog;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicationListener;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SystemInfo;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.GaugeMetric2;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Compression;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Creates checkpoints for databases.
 *
 * @see CheckpointFiles
 */
public class Checkpointer {
  /**
   * Compression name for each checkpoint header; CheckpointTask upper-cases it and looks it up in
   * the Compression enum.
   */
  public static final StringConstant COMPRESSION =
      new StringConstant(
          "db.checkpointer.compression", DBDATAMODEL$CheckpointHeader$Compression.NONE.name());

  /** Period for {@link #scheduler} to refresh the known databases. */
  private static final TimeConstant AUTO_CHECKPOINT_PERIOD =
      new TimeConstant("db.checkpointer.autoCheckpointCheckingPeriod", 5, TimeUnit.SECONDS);

  /** Delay before the first refresh of the known databases. */
  private static final TimeConstant AUTO_CHECKPOINT_DELAY =
      new TimeConstant("db.checkpointer.autoCheckpointInitialDelay", 1, TimeUnit.MINUTES);

  /**
   * Pause on the checkpointer thread after a failed task is requeued, before the next take.
   */
  private static final TimeConstant RETRY_DELAY =
      new TimeConstant("db.checkpointer.failedCheckpointRetryDelay", 5, TimeUnit.SECONDS);

  /** Number of consecutive failed checkpoint tasks. Reset on success. */
  public final static GaugeMetric2 failedTasksMetric =
      new GaugeMetric2("/db/checkpointer/failed_checkpoint_tasks",
          Metrics$MetricDescription$Unit.NO_UNIT, "Number of consecutive failed checkpoint tasks. Reset on success.");

  private final CheckpointFiles catalog;
  /**
   * Single thread that only runs runLoop, so at most one checkpoint of this instance is written at
   * any time.
   */
  private final ExecutorService executor;
  /**
   * Single thread on which updateDatabases runs.
   */
  private final ScheduledExecutorService scheduler;

  private final CheckpointQueue queue;

  private final String instanceId;
  /**
   * A flag controlling the main loop of the checkpointer: when this becomes true, the checkpointer
   * should terminate.
   *
   * <p>Volatile is required to propagate the change to the thread handling the task queue.
   */
  private volatile boolean stopped;

  /** Once started, created checkpoints are appended to this log. */
  private CheckpointLog replicator;

  /**
   * Catalog of known databases. This is used in the timers to refresh the databases.
   */
  private DatabaseCatalog databases;

  /**
   * Holder of listeners that are notified about checkpoint creations, for communication with
   * replicas.
   */
  private ReplicationListener listener;

  /**
   * Creates both threads' executors and the queue but starts nothing; thread names join the
   * prefix, a role tag, instanceId and a counter.
   */
  public Checkpointer(
      CheckpointFiles catalog, String instanceId, String threadNamePrefix) {
    this.catalog = catalog;
    this.instanceId = instanceId;
    executor =
        Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                .setNameFormat(threadNamePrefix + "Dbcpexec-" + instanceId + "-%d")
                .build());
    scheduler =
        Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                .setNameFormat(threadNamePrefix + "Dbcpschd-" + instanceId + "-%d")
                .build());
    queue = new CheckpointQueue(instanceId);
  }

  public void start(
      CheckpointLog replicator, DatabaseCatalog catalog, ReplicationListener listener) {
    this.replicator = replicator;
    this.databases = catalog;
    this.listener = listener;

    // The loop task occupies the executor thread for as long as runLoop runs.
    executor.execute(new CheckpointLoopTask(this));

    // With the defaults the first refresh runs one minute after start and each later one five
    // seconds after the previous one finished, since a fixed delay counts from the end of a run.
    scheduler.scheduleWithFixedDelay(
        new CheckpointSchedulerTask(this),
        AUTO_CHECKPOINT_DELAY.getInMs(),
        AUTO_CHECKPOINT_PERIOD.getInMs(),
        TimeUnit.MILLISECONDS);
  }

  /** A task that continuously takes new checkpoint jobs from the front of the queue. */
  void runLoop() {
    Set cores = SystemInfo.getInstance().getCpuCores();
    // A pinning failure is only logged; the loop then runs unpinned.
    if (!CpuPinning.pinToCoreCollection(cores)) {
      Logging.logMessage(
          Logging.LEVEL_INFO, this, "(d:%s): Could not pin checkpointer to cores %s", instanceId, cores);
    }

    // stopped is checked once per task; the interrupt from shutdown wakes take or the retry sleep
    // so this check is reached.
    while (!stopped) {
      CheckpointTask task;
      try {
        // take returns the head task but leaves it in the pending list, where it stays until
        // remove or lockDatabase; hasPendingTasks and awaitCheckpoints observe that list.
        task = queue.take();
      } catch (InterruptedException ex) {
        // The checkpointer was stopped.
        assert stopped;
        // Goes back to the stopped check, which ends the loop.
        continue;
      }

      RPC$RPCHeader$ErrorResponse errorResponse = null;
      try {
        task.createCheckpoint();
      } catch (ErrorResponseException ex) {
        errorResponse = ex.getErrorResponse();
      }

      // On success the task is removed from the queue first, waking awaitCheckpoints, then marked
      // finished, releasing interruptIfRunning, and only then is its callback told.
      if (errorResponse == null) {
        // Task was successful.
        failedTasksMetric.reset(MetricKeys.key(task.getDatabaseName(), instanceId));
        queue.remove(task);
        task.markFinished();
        if (task.getCallback() != null) {
          task.getCallback().onSuccess(task.getLsn());
        }

      } else {
        // Checkpoint creation failed: the task is put back at the end of the queue and retried
        // after a delay.
        failedTasksMetric.add(MetricKeys.key(task.getDatabaseName(), instanceId), 1.0);
        // requeue leaves the task at the head of its database's pending list and appends the
        // database name to readyOrder again, so this task is retried before later LSNs of that
        // database; it returns false for a locked database.
        if (!stopped && queue.requeue(task)) {
          Logging.logMessage(
              Logging.LEVEL_WARN,
              this,
              "(d:%s) Retrying checkpoint for database %s with LSN %s "
                  + "in %d seconds, as it did not finish successfully: %s",
              instanceId,
              task.getDatabaseName(),
              task.getLsn(),
              RETRY_DELAY.getInS(),
              errorResponse);
          try {
            // The sleep runs on the only checkpointer thread, so it delays tasks of every
            // database, not just the failing one.
            Thread.sleep(RETRY_DELAY.getInMs());
          } catch (InterruptedException e) {
            Logging.logMessage(
                Logging.LEVEL_INFO, this, "Aborting waiting for checkpoint retry because checkpointer was stopped");
            // Only the shutdownNow interrupt is expected here; the loop then exits at its next
            // stopped check.
            assert stopped;
          }
          // Failed task requeued.
          continue;
        }
        // Stopped, or the database's queue is locked: give up on the task.
        failedTasksMetric.reset(MetricKeys.key(task.getDatabaseName(), instanceId));
        // Marked finished before the failure callback, as on the success path.
        task.markFinished();
        if (task.getCallback() != null) {
          task.getCallback().onFailure(errorResponse);
        }
      }
    }
  }

  /**
   * Captures the database state now and queues it; returns once queued, not once written. A null
   * sourceLsn defaults to the database's latest LSN, listeners are applied to the state before the
   * needsCheckpoint test, and a state needing no checkpoint queues nothing. The task has no
   * callback, so write failures show only in logs and metrics.
   */
  public void createCheckpoint(
      Database database, LogSequenceNumber lsn, ReplicaSet replicaSet, LogSequenceNumber sourceLsn)
      throws ErrorResponseException {
    if (sourceLsn == null) {
      sourceLsn = database.getLatestLsn();
    }

    DatabaseState databaseState = database.getDatabaseState();

    for (DatabaseListener listener : (Collection<DatabaseListener>) database.getListeners()) {
      listener.apply(databaseState);
    }

    // A given replica set must match the one already stored in the captured state.
    assert replicaSet == null || databaseState.getReplicaSet().equals(replicaSet.toProto()) :
        database.getName() + " " + lsn + " " + replicaSet
            + " vs " + databaseState.getReplicaSet();

    if (!databaseState.needsCheckpoint()) {
      return;
    }

    CheckpointTask task =
        new CheckpointTask(
            instanceId, listener, catalog, replicator, database, lsn, sourceLsn, databaseState, null);
    // Enqueue fails only for a locked database, which is reported here as IO_ERROR.
    if (!queue.enqueue(task)) {
      throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
          "Could not enqueue checkpoint task " + task + " because database is currently being terminated.");
    }
  }

  /**
   * Builds a checkpoint from the state carried by the journal entry, not the live database state;
   * returns null when, after the listeners ran, no checkpoint is needed. Nothing is queued until
   * enqueueInMemoryCheckpoint is called.
   */
  public InMemoryCheckpoint createInMemoryCheckpoint(JournalEntry updateEntry) {
    assert updateEntry.isValid() : updateEntry;

    assert updateEntry.getLsn() != null : updateEntry;

    // databases is set in start, so this requires start to have run.
    Database database = databases.getDatabase(updateEntry.getDatabaseName());
    LogSequenceNumber sourceLsn = updateEntry.getSourceLsn() != null
        ? updateEntry.getSourceLsn()
        : database.getLatestLsn();

    DatabaseState databaseState = updateEntry.getState();
    assert databaseState != null : updateEntry;

    for (DatabaseListener listener : (Collection<DatabaseListener>) database.getListeners()) {
      listener.apply(databaseState);
    }

    if (!databaseState.needsCheckpoint()) {
      return null;
    }

    return new InMemoryCheckpoint(database, databaseState, updateEntry.getLsn(), sourceLsn);
  }

  public void enqueueInMemoryCheckpoint(InMemoryCheckpoint inMemoryCheckpoint, Callback callback) {
    assert inMemoryCheckpoint != null : "Missing inMemoryCheckpoint.";

    CheckpointTask task = new CheckpointTask(
        instanceId,
        listener,
        catalog,
        replicator,
        inMemoryCheckpoint.getDatabase(),
        inMemoryCheckpoint.getLsn(),
        inMemoryCheckpoint.getSourceLsn(),
        inMemoryCheckpoint.getState(),
        callback);

    // Unlike createCheckpoint, a locked database is reported through the callback; with a null
    // callback the task is dropped without notice.
    if (!queue.enqueue(task) && callback != null) {
      callback.onFailure(RpcChecks.getErrorResponse(
          RPC$ErrorType.IO_ERROR,
          "Could not enqueue checkpoint task "
              + task
              + " because database is currently being terminated."));
    }
  }

  public boolean hasPendingTasks(String databaseName) {
    return !queue.hasNoPending(databaseName);
  }

  /**
   * Logs only when something is pending, then blocks on the queue's monitor until no task for the
   * database remains; an interrupt surfaces as INTERNAL_SERVER_ERROR.
   */
  public void awaitCheckpoints(String databaseName) {
    if (!queue.hasNoPending(databaseName)) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "(d:%s) Waiting for scheduled checkpoints of %s", instanceId, databaseName);
    }
    queue.awaitCheckpoints(databaseName);
  }

  public boolean containsCheckpoint(String databaseName, LogSequenceNumber lsn) {
    // Checks queued tasks only, not checkpoints already written to the catalog.
    return queue.containsTask(databaseName, lsn);
  }

  public void shutdown() {
    // Set before shutdownNow interrupts the threads, so the assertions in runLoop's interrupt
    // handlers hold.
    stopped = true;
    executor.shutdownNow();
    scheduler.shutdownNow();
  }

  /**
   * Prepares a database for being closed. Any pending checkpoints will be canceled, and new
   * checkpointing request are rejected until {@link #unlockDatabase(String)} is called.
   */
  public void abortCheckpoints(final String databaseName) {
    // The queue asserts the database was not locked already, so each call must be followed by
    // unlockDatabase before the next one.
    List<CheckpointTask> removed = queue.lockDatabase(databaseName);
    if (!removed.isEmpty()) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "(d:%s) Aborting %d pending checkpoints for database %s", instanceId, removed.size(), databaseName);
    }
    for (CheckpointTask task : removed) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "(d:%s) Aborting pending checkpoint with LSN %s before closing database %s.",
          instanceId,
          task.getLsn(),
          databaseName);

      // For a running task this blocks until runLoop marks it finished.
      boolean wasRunning = task.interruptIfRunning();
      // A task that was running has already had its callback invoked by the loop.
      if (!wasRunning && task.getCallback() != null) {
        task.getCallback()
            .onFailure(
                RpcChecks.getErrorResponse(
                    RPC$ErrorType.IO_ERROR,
                    "database " + databaseName + " closed"));
      }

      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "(d:%s) Pending checkpoint with LSN %s for database %s was aborted (was already running: %s)",
          instanceId,
          task.getLsn(),
          databaseName,
          wasRunning);
    }
    if (!removed.isEmpty()) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) %d pending checkpoints finished or were aborted",
          instanceId, removed.size(), databaseName);
    }
  }

  /** Any pending tasks for the database will be processed, and new ones will be accepted. */
  public void unlockDatabase(final String databaseName) {
    // Asserts the database was locked; tasks rejected while it was locked are not restored.
    queue.unlockDatabase(databaseName);
  }

  /**
   * Invokes {@link Database#refresh} for all known databases.
   *
   * <p>This is done periodically.
   */
  void updateDatabases() {
    // Runs on the scheduler thread; every handle is cast to Database, so the catalog must hold
    // only Database instances.
    for (DatabaseHandle handle : (Collection<DatabaseHandle>) databases.getDatabases().values()) {
      ((Database) handle).refresh();
    }
  }

  CheckpointQueue getQueue() {
    return queue;
  }

  /**
   * Sets the failure metric for the given database to 0.
   */
  public void resetFailureCount(final String databaseName) {
    failedTasksMetric.reset(MetricKeys.key(databaseName, this.instanceId));
  }
}
