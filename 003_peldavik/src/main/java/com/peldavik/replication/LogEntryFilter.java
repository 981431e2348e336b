package com.peldavik.replication;

import com.peldavik.db.log.LogSequenceNumber;

/** Selects the log entries a replication stream passes on. */
public interface LogEntryFilter {
    boolean accepts(LogSequenceNumber lsn);

    /** True if all entries from lsn up to checkpointLsn are passed on. */
    boolean acceptsRange(LogSequenceNumber lsn, LogSequenceNumber checkpointLsn);

    /** True if entries of the type (the number of its record field) are passed on. */
    boolean acceptsEntryType(int entryType);
}
