package com.peldavik.db.replication;

import com.peldavik.db.log.LogSequenceNumber;

/** Told about checkpoints so that replicas can be informed. */
public interface ReplicationListener {
    boolean isReplicated(String databaseName);

    void onCheckpointCreated(String databaseName, LogSequenceNumber lsn);
}
