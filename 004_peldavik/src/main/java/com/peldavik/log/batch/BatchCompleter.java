package com.peldavik.log.batch;

import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.replication.ReplicationTargets;
import com.peldavik.db.replication.ReplicationTransport;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.future.AbstractFutureResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the log batches of one database: it seals each batch, writes it to the log, hands it to
 * replication and, once both are done, advances the log's LSN and completes the batch's entries.
 */
public class BatchCompleter {
    private final String dbName;
    private final LogWriter writer;
    private final BatchExecutor executor;
    private final LsnTracker lsnTracker;
    private final BatchReplicator replicator;

    public BatchCompleter(String dbName, LogWriter writer, BatchExecutor executor, LsnTracker lsnTracker,
            ReplicationTransport transport) {
        this.dbName = dbName;
        this.writer = writer;
        this.executor = executor;
        this.lsnTracker = lsnTracker;
        this.replicator = new BatchReplicator(this);
        replicator.setTransport(transport);
    }

    /**
     * Writes the entry, which must have its LSN, as a batch of its own and starts its replication.
     * The result completes once the batch is written and replicated; the caller frees the returned
     * batch after that.
     */
    public LogBatch write(LogEntry entry, boolean triggerCheckpoint, ReplicationTargets targets,
            AbstractFutureResult result) {
        LogBatch batch = new LogBatch(dbName, writer, executor, lsnTracker, this::onComplete);
        batch.addEntry(entry, triggerCheckpoint, targets, result);
        batch.seal();
        List<ReusableBuffer> buffers = new ArrayList<>();
        batch.collectBuffers(buffers);
        try {
            writer.write(buffers);
            batch.onWriteSuccess();
        } catch (ErrorResponseException e) {
            batch.onWriteError(e.getErrorResponse());
        }
        replicator.replicate(batch);
        return batch;
    }

    /** Called for every batch once its replication has been started or skipped. */
    public void complete(LogBatch batch) {
        // Batches complete through onComplete once both the write and the replication are done.
    }

    private void onComplete(LogBatch batch, boolean local, RPC$RPCHeader$ErrorResponse writeError,
            RPC$RPCHeader$ErrorResponse replError) {
        RPC$RPCHeader$ErrorResponse error = writeError != null ? writeError : replError;
        if (error == null) {
            try {
                batch.updateLsn();
            } catch (ErrorResponseException e) {
                error = e.getErrorResponse();
            }
        }
        batch.completeEntries(error);
    }
}
