package com.peldavik.storage.database;

import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;

/**
 * An index a volume keeps in memory beside its database, built from the database's records: it
 * is loaded from the database, kept current with every applied record and saved back.
 */
public interface VolumeIndex {
    /** Marks the index as not trustworthy until it is activated again. */
    void resetState();

    void activate(boolean includeInternalIndices);

    /** The ids of the database indexes whose records the index follows. */
    int[] getDefaultFlags();

    /** Drops the in-memory content. */
    void clear();

    void load(DatabaseTransaction tx);

    void save(DatabaseTransaction tx);

    /** Applies a record of one of the followed indexes, written at currentLsn. */
    void apply(LogSequenceNumber currentLsn, int indexId, DbRecordEntry entry) throws ErrorResponseException;
}
