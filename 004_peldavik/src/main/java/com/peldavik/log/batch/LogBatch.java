package com.peldavik.log.batch;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.entry.TriggerCheckpointEntry;
import com.peldavik.db.replication.ReplicationTargets;
import com.peldavik.db.storage.LogBatchStorage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.future.AbstractFutureResult;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** A batch of one or more log entries that are written to the transaction log and replicated
  * together.
  *
  * Entries can be added while the batch is writable. Once the batch is sealed, no more entries
  * can be added. The batch completes when both the local write and the replication have finished,
  * successfully or with an error. */
public class LogBatch {
    /**
     * Each of these three gauges goes up once per batch in seal(). The log-write and replication
     * gauges go down once in the matching on*Success or on*Error call. The batch gauge goes down
     * once, when the completion listener is called.
     */
    private static final Metric pendingFlushedBatchesMetric =
            new Metric("/db/storage/pending_flushed_batches", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of batches that got flushed and have pending log write and " +
                            "replication");

    private static final Metric pendingFlushedBatchLogWritesMetric =
            new Metric("/db/storage/pending_flushed_batch_log_writes", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of pending flushed batch log writes awaiting scheduling or " +
                            "completion");

    private static final Metric pendingFlushedBatchReplicationsMetric =
            new Metric("/db/storage/pending_flushed_batch_replications", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of pending flushed batch replications awaiting scheduling or " +
                            "completion");

    final String dbName;
    private final LogWriter logWriter;
    private final LsnTracker lsnTracker;
    private final BatchExecutor executor;
    private final Entry completionListener;
    private final List<PendingEntry> entries;
    private final long creationTimeNanos;

    private LogSequenceNumber firstLsn;
    private LogSequenceNumber lastLsn;
    private LogSequenceNumber firstSourceLsn; // may be null
    private LogSequenceNumber lastSourceLsn; // may be null
    private long sizeInBytes; // buffer sizes (= log entry sizes) for this batch
    private boolean triggerCheckpoint;
    private int entryCount;
    private LogBatchStorage storage;
    private AbstractFutureResult flushCallback;

    private ReplicationTargets replicateTo;
    /**
     * Taken only from the entry at index 0, and only if that entry has a source LSN. A batch built
     * with setBuffer keeps -1. firstSourceLsn, in contrast, comes from the first entry that has a
     * source LSN.
     */
    private long firstSourceLsnValue; // source LSN value of the first entry, -1 if it has none

    private boolean sealed; // true if no more entries can be added
    private boolean completed; // true if all entries completed successfully or with error

    private volatile boolean writeSuccess; // true if local replica saved itself
    private volatile boolean replSuccess; // true if remote members replicated themselves
    private volatile RPC$RPCHeader$ErrorResponse replError; // set to non-null if there was an error
    private volatile RPC$RPCHeader$ErrorResponse writeError; // set to non-null if there was an error

    /**
     * 0 until maybeComplete first finds both sides done. The atomic switch to 1 lets exactly one
     * of the two finishing threads call the completion listener.
     */
    private volatile int resultReturned; // use convention that 0 == false and non-zero == true
    private static final AtomicIntegerFieldUpdater
            resultReturnedUpdater = AtomicIntegerFieldUpdater.newUpdater(LogBatch.class,
            "resultReturned");

    /**
     * The batch starts writable and empty. The creation time is used only by elapsedMicros.
     */
    LogBatch(String dbName, LogWriter logWriter, BatchExecutor executor, LsnTracker lsnTracker,
             Entry completionListener) {
        assert dbName != null;
        assert logWriter != null;
        this.dbName = dbName;
        this.logWriter = logWriter;
        this.executor = executor;
        this.lsnTracker = lsnTracker;
        this.completionListener = completionListener;
        this.firstSourceLsnValue = -1;
        this.creationTimeNanos = System.nanoTime();
        entries = new ArrayList<>();
    }

    /** Adds a log entry to this batch for writing and replication. */
    public void addEntry(LogEntry logEntry, boolean triggerCheckpoint,
                         ReplicationTargets replicateTo, AbstractFutureResult result) {
        // Preconditions: same database, targets equal to those of earlier entries, no checkpoint
        // entry added yet, and the batch not sealed.
        assert dbName.equals(logEntry.getName()) : "Wrong batch when adding " + logEntry + " to "
                + this;
        assert !this.triggerCheckpoint : "duplicate checkpoint triggering: " + logEntry.getLsn();
        assert entries.isEmpty() || sameTargets(this.replicateTo, replicateTo) :
                "Neither or both must be replicated. Batch " + this + ", to add " + logEntry + " " +
                        replicateTo;
        assert !this.triggerCheckpoint : "Unexpected two checkpoints in same batch " + this;
        assert !sealed : this;

        // Once a checkpoint entry is added, canAdd and canMerge return false and a further
        // addEntry trips the assertions above. A checkpoint entry is therefore always the last
        // entry of its batch.
        this.triggerCheckpoint = triggerCheckpoint;

        if (triggerCheckpoint) {
            // When triggerCheckpoint is true the entry must be a TriggerCheckpointEntry, otherwise
            // this cast throws.
            flushCallback = ((TriggerCheckpointEntry) logEntry).getFlushCallback();
        }

        this.replicateTo = replicateTo;
        if (entries.isEmpty()) {
            firstLsn = logEntry.getLsn();
            if (logEntry.hasSourceLsn()) {
                firstSourceLsnValue = logEntry.getSourceLsnValue();
            }
        }
        // LSNs must not decrease. Equal LSNs are allowed.
        assert lastLsn == null || logEntry.getLsn().isAtOrAfter(lastLsn) :
                lastLsn + " " + logEntry;
        lastLsn = logEntry.getLsn();

        if (logEntry.getSourceLsn() != null) {
            if (firstSourceLsn == null) {
                firstSourceLsn = logEntry.getSourceLsn();
            }
            lastSourceLsn = logEntry.getSourceLsn();
        }

        // The caller's OperationContext is kept so that completeEntries can set each result inside
        // the context it came from.
        entries.add(new PendingEntry(logEntry, logEntry.getBuffers(), OperationContext.current(),
                result));
        entryCount++;
        // Sum of entry sizes. For example, entries of 64 and 200 bytes give 264.
        sizeInBytes += logEntry.getSize();
    }

    /**
     * Does not check whether the batch is sealed. Targets match only if both are null or both are
     * equal. An empty batch still has null targets, so here it accepts only entries without
     * targets.
     */
    public boolean canAdd(LogEntry logEntry, ReplicationTargets replicateTo) {
        if (!dbName.equals(logEntry.getName())) {
            return false;
        }

        if (!sameTargets(this.replicateTo, replicateTo)) {
            return false;
        }

        if (this.triggerCheckpoint) {
            return false;
        }

        return true;
    }

    /**
     * Batches can merge only if they share the same writer instance, compared by identity, and
     * equal targets, and this batch holds no checkpoint entry.
     */
    public boolean canMerge(LogBatch otherLogBatch) {
        assert dbName.equals(otherLogBatch.dbName) : this + " " + otherLogBatch;

        if (!sameTargets(this.replicateTo, otherLogBatch.replicateTo)) {
            return false;
        }

        if (this.logWriter != otherLogBatch.getLogWriter()) {
            return false;
        }

        if (this.triggerCheckpoint) {
            return false;
        }

        return true;
    }

    /**
     * Null-safe equality. Null matches only null.
     */
    private static boolean sameTargets(ReplicationTargets x1, ReplicationTargets x2) {
        return (x1 == null && x2 == null) || (x1 != null && x2 != null && x1.equals(x2));
    }

    /** This method can be used in place of addEntry to construct a batch of log entries from
      * a single buffer.
      *
      * You must not add log entries to the batch by calling addEntry if the buffer is set first.
      *
      * @param buffer a buffer containing the serialized log entries of the batch
      * @param firstLsn the LSN of the first entry in the batch
      * @param lastLsn the LSN of the last entry in the batch (may equal firstLsn)
      * @param firstSourceLsn the first source LSN in the batch or null if there is no source LSN
      * @param lastSourceLsn the last source LSN in the batch or null if there is no source LSN
      * @param result the result that is completed together with the batch */
    public void setBuffer(ReusableBuffer buffer, LogSequenceNumber firstLsn,
                          LogSequenceNumber lastLsn, LogSequenceNumber firstSourceLsn,
                          LogSequenceNumber lastSourceLsn, AbstractFutureResult result) {

        assert entries.isEmpty() && sizeInBytes == 0 : "could not set buffer w/ firstLSN " +
                firstLsn + " and last LSN " + lastLsn + " because log batch already contains data:" +
                " " + this;
        assert !sealed : this;

        // A null logEntry marks the opaque buffer. getEntries skips it, and getFirstEntry and
        // getLastEntry return null. entryCount stays 0, while getEntryCountForLog returns 1.
        entries.add(new PendingEntry(null, Collections.singletonList(buffer.createViewBuffer()),
                OperationContext.current(), result));

        sizeInBytes = buffer.remaining();
        this.firstLsn = firstLsn;
        this.lastLsn = lastLsn;
        this.firstSourceLsn = firstSourceLsn;
        this.lastSourceLsn = lastSourceLsn;
        triggerCheckpoint = false;
        // Without targets, BatchReplicator reports replication success at once.
        replicateTo = null;
    }

    public long getFirstSourceLsnValue() {
        return firstSourceLsnValue;
    }

    /** This is available only for checkpoint log batches. */
    public AbstractFutureResult takeFlushCallback() {
        // Hands out the callback once. Later calls return null, and completeEntries no longer
        // reports errors to it.
        AbstractFutureResult cb = flushCallback;
        flushCallback = null;
        return cb;
    }

    /** Returns the number of log entries added via addEntry. */
    public int getEntryCount() {
        return entryCount;
    }

    /** Retrieve the first entry in the batch. Returns null if this batch contains a single
      * opaque buffer. */
    public LogEntry getFirstEntry() {
        assert entries.size() > 0;
        return entries.get(0).logEntry;
    }

    /** Retrieve the last entry in the batch. Returns null if this batch contains a single
     * opaque buffer. */
    public LogEntry getLastEntry() {
        assert entries.size() > 0;
        return entries.get(entries.size() - 1).logEntry;
    }

    /** Adds the buffers of all log entries to the given list. */
    public void collectBuffers(List<ReusableBuffer> list) {
        for (PendingEntry e : entries) {
            list.addAll(e.buffers);
        }
    }

    /** Creates a list of view buffers that hold all the data of this batch. */
    public List<ReusableBuffer> copyBuffers() {
        List<ReusableBuffer> res = new ArrayList<>();
        for (PendingEntry e : entries) {
            for (ReusableBuffer b : e.buffers) {
                res.add(b.createViewBuffer());
            }
        }
        return res;
    }

    /**
     * Returns every entry buffer to the pool and frees each log entry. The buffers and entries
     * must not be used afterwards.
     */
    public void free() {
        for (PendingEntry e : entries) {
            BufferPool.free(e.buffers);
            if (e.logEntry != null) {
                e.logEntry.free();
            }
        }
    }

    /** Returns the name of the database to which this LogBatch belongs. */
    public String getDbName() {
        return dbName;
    }

    /** @return the list of log entries for this batch (will be empty if the batch contains a single
     * opaque buffer). */
    public List<LogEntry> getEntries() {
        List<LogEntry> res = new ArrayList<>();
        for (PendingEntry e : entries) {
            if (e.logEntry != null) {
                res.add(e.logEntry);
            }
        }
        return res;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public LogWriter getLogWriter() {
        return logWriter;
    }

    public boolean hasReplicationTargets() {
        return replicateTo != null;
    }

    public ReplicationTargets getReplicationTargets() {
        return replicateTo;
    }

    public LogSequenceNumber getFirstLsn() {
        return firstLsn;
    }

    public LogSequenceNumber getLastLsn() {
        return lastLsn;
    }

    public LogSequenceNumber getFirstSourceLsn() {
        return firstSourceLsn;
    }

    public LogSequenceNumber getLastSourceLsn() {
        return lastSourceLsn;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public boolean isTriggerCheckpoint() {
        return triggerCheckpoint;
    }

    void setStorage(LogBatchStorage storage) {
        this.storage = storage;
    }

    LogBatchStorage getStorage() {
        return storage;
    }

    @Override
    public String toString() {
        return "LogBatch[db=" + dbName + ",count=" + entries.size() + ",sealed=" + sealed +
                ",sizeInBytes=" + sizeInBytes + ",firstLsn=" + firstLsn + ",lastLsn=" + lastLsn +
                ",firstSourceLsn=" + firstSourceLsn + ",lastSourceLsn=" + lastSourceLsn +
                ",triggerCheckpoint=" + triggerCheckpoint + ",replicateTo=" +
                replicateTo + "," + describeErrors() + "]";
    }

    private String describeErrors() {
        String s = "";
        if (writeError != null) {
            s = "writeError=" + RpcChecks.describe(writeError) + ",";
        }

        if (replError != null) {
            s += "replError=" + RpcChecks.describe(replError) + ",";
        }

        return s + "writeSuccess=" + writeSuccess + ",replSuccess=" + replSuccess;
    }

    /** Calls the result callback for all entries indicating success or failure. On failure, the
     * flush callback also receives the error. */
    public void completeEntries(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Must run only once. On success the flush callback must already have been taken through
        // takeFlushCallback.
        assert !completed;
        if (errorResponse == null) {
            assert flushCallback == null;
            for (PendingEntry e : entries) {
                AbstractFutureResult result = e.result;
                try (ContextScope ignored = OperationContext.activate(e.context)) {
                    result.setValue(null);
                }
            }
        } else {
            for (PendingEntry e : entries) {
                AbstractFutureResult result = e.result;
                try (ContextScope ignored = OperationContext.activate(e.context)) {
                    result.onError(errorResponse);
                }
            }
            if (flushCallback != null) {
                flushCallback.onError(errorResponse);
            }
        }
        completed = true;
    }

    /** Logs the message in the context of each entry of this batch that has one. */
    public void logEntries(String message) {
        for (PendingEntry e : entries) {
            if (e.context != null) {
                e.context.log(message);
            }
        }
    }

    /** Returns the number of pending entries in this batch. */
    public int getEntryCountForLog() {
        return entries.size();
    }

    public long elapsedMicros(long nowNanos) {
        // Example: created at 5,000,000 ns and now is 7,500,000 ns, which gives 2,500 µs.
        return (nowNanos - creationTimeNanos) / 1000;
    }

    public BatchExecutor getExecutor() {
        return executor;
    }

    /**
     * Called once when the batch is flushed. From here on, each of the write and replication sides
     * must report exactly once.
     */
    void seal() {
        sealed = true; // no log entries can be added after this point
        pendingFlushedBatchesMetric.increment();
        pendingFlushedBatchLogWritesMetric.increment();
        pendingFlushedBatchReplicationsMetric.increment();
    }

    /** Passes the LSN of the last log entry in this batch to the LSN tracker. */
    void updateLsn() throws ErrorResponseException {
        // Passes lastLsn, which is null if no entry or buffer was set.
        lsnTracker.update(lastLsn);
    }

    /** Returns true if the write operation on this batch has completed (successfully or with an
     * error). */
    public boolean isWriteDone() {
        return writeSuccess || writeError != null;
    }

    /** Must be called exactly once, after the corresponding log write has completed successfully */
    public void onWriteSuccess() {
        assert !writeSuccess && writeError == null : this;

        writeSuccess = true;
        pendingFlushedBatchLogWritesMetric.decrement();
        maybeComplete(true /* local */);
        // Runs after maybeComplete, and only on a successful write. A write error does not notify
        // the checkpoint listeners here.
        scheduleCheckpoint();
    }

    /** Must be called exactly once, after the corresponding replication operations have all
     * completed successfully. */
    public void onReplSuccess() {
        assert !replSuccess && replError == null : this;

        replSuccess = true;
        pendingFlushedBatchReplicationsMetric.decrement();
        maybeComplete(false /* remote */);
    }

    /** Must be called exactly once, if there was an error while writing */
    public void onWriteError(RPC$RPCHeader$ErrorResponse writeError) {
        assert !writeSuccess && this.writeError == null : this + ": " + writeError;
        this.writeError = writeError;
        pendingFlushedBatchLogWritesMetric.decrement();
        maybeComplete(true /* local */);
    }

    /** Must be called exactly once, if there was an error while replicating. */
    public void onReplError(RPC$RPCHeader$ErrorResponse replError) {
        assert !replSuccess && this.replError == null : this + ": " + replError;
        this.replError = replError;
        pendingFlushedBatchReplicationsMetric.decrement();
        maybeComplete(false /* remote */);
    }

    /** Called from any thread when an operation may have completed. Notifies the completion
     * listener once both the local write and the replication are done. */
    private void maybeComplete(boolean local) {
        // complete only after both local and remote operations are done
        if ((replError == null && !replSuccess) || (writeError == null && !writeSuccess)) {
            return;
        }

        // only one thread gets to call the callback, the other one returns
        if (resultReturnedUpdater.getAndSet(this, 1) == 0) {
            pendingFlushedBatchesMetric.decrement();
            completionListener.onComplete(this, local, writeError, replError);
        }
    }

    /** Notifies the executor's checkpoint listeners that the batch has been written to the local
     * storage. */
    private void scheduleCheckpoint() {
        Collection<CheckpointListener> listeners = executor.getListeners();

        // With no listeners, no task is handed to the executor.
        if (listeners.isEmpty()) {
            // avoid scheduling a task
            return;
        }

        executor.execute(new CheckpointTask(this, dbName, listeners));
    }
}
