package com.peldavik.registry.database;

import com.peldavik.db.log.LogSequenceNumber;

/**
 * Runs once a write has committed, with the sequence number of the commit.
 */
public interface Callback {
    void handle(LogSequenceNumber lsn);
}
