/*
 * Turns each buffer of log entries from a mirror's source into one ordered apply. It parses the
 * buffer, skips entries at or before the current position and passes the newer journal entries to
 * the LogEntrySender. currentLsn moves to the last new entry only after the sender reports
 * success. The position, the applied count and the log puller are volatile, so describe and
 * getCurrentLsn read current values. A buffer and its parsed entries belong to enqueueBuffer from
 * the call on, and each exit path frees them.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.log.batch.LogBatchIterator;
import com.peldavik.metadata.mirror.cancel.CancellationToken;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stream side of a mirror subscription: reads the log entries of each buffer received from the
 * source, skips those at or before the current position, hands the journal entries to the entry
 * sender and advances the position once they are applied.
 */
class ChangeStreamProcessor {

    private final MirrorSubscription subscription;
    private final LogEntrySender entrySender;
    private final CancellationToken token;
    private final ReplicaRequestFactory entryFactory;
    private volatile CheckpointFetcher logPuller;
    /**
     * Stays at NONE until reinitialize supplies a start position. After that it only moves forward
     * as buffers complete.
     */
    private volatile LogSequenceNumber currentLsn = LogSequenceNumber.NONE;
    private volatile long appliedEntries;

    ChangeStreamProcessor(MirrorSubscription subscription, DatabaseInfo sourceDatabase, LogEntrySender entrySender,
                          CancellationToken token, ReplicaRequestFactory requestFactory,
                          LocalRequestScheduler taskQueue) {
        this.subscription = subscription;
        this.entrySender = entrySender;
        this.token = token;
        this.entryFactory = requestFactory instanceof ReplicaRequestFactory ? requestFactory : null;
    }

    void setLogPuller(CheckpointFetcher logPuller) {
        this.logPuller = logPuller;
    }

    /** The stream continues from start: entries at or before it count as applied. */
    void reinitialize(LogSequenceNumber start) {
        // A null start keeps the current position, so the stream resumes where it already stood.
        if (start != null) {
            currentLsn = start;
        }
    }

    LogSequenceNumber getCurrentLsn() {
        return currentLsn;
    }

    /** Takes ownership of the buffer; callback succeeds with the new position or fails with an error. */
    void enqueueBuffer(final ReusableBuffer buffer, final ResultHandler callback) {
        // When the subscription is cancelled, the buffer is freed unread and the callback fails
        // with CANCELLED, carrying the token's reason.
        if (token.isCancelled()) {
            BufferPool.free(buffer);
            callback.fail(RpcChecks.getErrorResponse(RPC$ErrorType.CANCELLED, "%s", token.getReason()));
            return;
        }
        // read holds every parsed entry, skipped ones included, so that all of them can be freed.
        // entries holds only the new journal entries to apply.
        final List<LogEntry> read = new ArrayList<>();
        final List<JournalEntry> entries = new ArrayList<>();
        // last moves within the buffer too, so duplicates inside one buffer are skipped as well.
        // Example: with currentLsn at 10 and entries 9, 10, 11, 11, 12, entries 9 and 10 are
        // skipped, the first 11 is kept, the second 11 is skipped and 12 is kept, so end becomes
        // 12.
        LogSequenceNumber last = currentLsn;
        try {
            LogBatchIterator it = new LogBatchIterator(subscription.getDatabaseName(), buffer, buffer.position(),
                                                       entryFactory);
            while (it.hasNext()) {
                LogEntry entry = it.next();
                read.add(entry);
                if (entry.getLsn().isAtOrBefore(last)) {
                    continue; // applied already
                }
                // Non-journal entries still advance last, so they count as applied without being
                // sent.
                last = entry.getLsn();
                if (entry instanceof JournalEntry) {
                    entries.add((JournalEntry) entry);
                }
            }
        } catch (RuntimeException e) {
            free(read, buffer);
            // The cause is unwrapped one level so the message shows the underlying error.
            // currentLsn stays unchanged, so a later buffer is measured against the old position.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            callback.fail(RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR,
                    "could not read log entries from %s: %s", subscription.getSourceId(), cause));
            return;
        }
        final LogSequenceNumber end = last;
        // With nothing to apply, for example a buffer holding only entries already applied, the
        // position moves to end at once without calling the sender.
        if (entries.isEmpty()) {
            free(read, buffer);
            currentLsn = end;
            callback.succeed(end);
            return;
        }
        // The guard makes sure the buffer is freed and the callback completed only once, even if
        // the sender reports more than one outcome.
        final AtomicBoolean done = new AtomicBoolean();
        entrySender.sendEntries(subscription.getDatabaseName(), entries, new ResultHandler() {
            @Override
            public void handleResult(Object result) {
                if (done.compareAndSet(false, true)) {
                    free(read, buffer);
                    // The position moves only after a successful apply. After a failure the same
                    // entries still count as new on a later buffer.
                    currentLsn = end;
                    appliedEntries += entries.size();
                    callback.succeed(end);
                }
            }

            @Override
            public void accept(Object error) {
                if (done.compareAndSet(false, true)) {
                    free(read, buffer);
                    callback.fail(error);
                }
            }
        });
    }

    /**
     * The parsed entries are freed before the buffer they were read from.
     */
    private static void free(List<LogEntry> entries, ReusableBuffer buffer) {
        for (LogEntry entry : entries) {
            entry.free();
        }
        BufferPool.free(buffer);
    }

    String describe() {
        return "position " + currentLsn + ", applied entries " + appliedEntries
                + (logPuller == null ? ", no log puller" : "")
                + (token.isCancelled() ? ", cancelled: " + token.getReason() : "");
    }
}
