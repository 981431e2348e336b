package com.peldavik.log.batch;

import com.peldavik.db.replication.ReplicationTargets;
import com.peldavik.db.replication.ReplicationTransport;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.ArrayList;
import java.util.List;

/** Hands written batches to the replication transport and passes them on to the completer. */
public class BatchReplicator {
    private final BatchCompleter completer;
    private ReplicationTransport transport;

    public BatchReplicator(BatchCompleter completer) {
        this.completer = completer;
    }

    public void setTransport(ReplicationTransport transport) {
        this.transport = transport;
    }

    /** Schedules the batch for asynchronous replication. */
    void replicate(LogBatch batch) {
        ReplicationTargets targets = batch.getReplicationTargets();

        // A batch without targets skips the transport but still reaches the completer, with
        // replication already marked successful.
        if (targets == null) {
            // without replication targets, mark replication as successful immediately.
            batch.onReplSuccess();
            // all batches must be passed to the completer, even those that do not need replication
            completer.complete(batch);
            return;
        }

        int targetCount = (targets != null ? targets.size() : 0);

        // one copy of the buffers per replication target
        List<List<ReusableBuffer>> buffers = new ArrayList<>(targetCount);
        for (int i = 0; i < targetCount; i++) {
            buffers.add(batch.copyBuffers());
        }

        // The transport receives the batch together with its targets and the per-target buffer
        // lists.
        transport.send(batch, targets, buffers);

        // must be called after all buffers have been copied
        completer.complete(batch);
    }
}
