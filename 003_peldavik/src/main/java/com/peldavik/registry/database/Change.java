package com.peldavik.registry.database;

import com.peldavik.db.log.LogSequenceNumber;

/**
 * Queued on a transaction and run once the transaction has committed, with the sequence number
 * the commit got.
 */
public interface Change {
    void onCommit(LogSequenceNumber logSequenceNumber);
}
