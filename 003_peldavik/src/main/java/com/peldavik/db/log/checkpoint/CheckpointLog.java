package com.peldavik.db.log.checkpoint;

import com.peldavik.checkpoint.CheckpointCompletion;
import com.peldavik.db.log.LogSequenceNumber;

/**
 * Records created checkpoints. Once a checkpoint at an LSN is recorded, the log entries up to that
 * LSN are no longer needed to restore the database.
 */
public interface CheckpointLog {
    void append(String databaseIdentifier, LogSequenceNumber lsn, CheckpointCompletion completion);
}
