/*
 * Log entry filter that accepts a sequence number only when the wrapped snapshot index holds it as
 * a checkpoint LSN. It rejects every range regardless of its arguments and accepts a single entry
 * type.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.replication.LogEntryFilter;
import com.peldavik.replication.database.Volume;
import com.peldavik.db.log.LogSequenceNumber;

public class VolumeEntryFilter implements LogEntryFilter {
    private final Volume database;
    private final VolumeSnapshotIndex delegate;

    public VolumeEntryFilter(Volume database, VolumeSnapshotIndex delegate) {
        this.database = database;
        this.delegate = delegate;
    }

    @Override
    public boolean accepts(LogSequenceNumber logSequence) {
        return this.delegate.containsCheckpointLsn(logSequence);
    }

    @Override
    public boolean acceptsRange(LogSequenceNumber logSequence, LogSequenceNumber checkpointLsn) {
        return false;
    }

    static boolean isBefore(LogSequenceNumber a,
                            LogSequenceNumber b)
    {
        // True when b orders strictly before a; for equal sequence numbers it returns false.
        return b.compareTo(a) < 0;
    }

    @Override
    public boolean acceptsEntryType(int entryType) {
        return entryType == 5;
    }
}
