package com.peldavik.metadata.accounting;

import java.util.Collection;

/** Receives the log entries of a volume database replayed from a log position. */
public interface ReplicaEntryListener {

    /**
     * One log entry: its sequence number distance to the previous one, its key and the changes
     * (records) it made.
     */
    void onEntries(int seqnoDelta, byte[] key, Collection delta);
}
