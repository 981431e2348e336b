package com.peldavik.db.transaction;

import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;

/** Produces the index fields to write with a commit, once its LSN is known. */
public interface EntryProducer {
    /** The {@link com.peldavik.db.core.IndexField}s to write at lsn. */
    Collection createEntries(LogSequenceNumber lsn);
}
