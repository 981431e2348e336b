package com.peldavik.db.replication;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.log.batch.LogBatch;

import java.util.List;

/**
 * Sends a written log batch to its backup replicas, one buffer list per target. It reports the
 * outcome through LogBatch.onReplSuccess or onReplError.
 */
public interface ReplicationTransport {
    void send(LogBatch batch, ReplicationTargets targets, List<List<ReusableBuffer>> buffers);
}
