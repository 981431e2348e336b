package com.peldavik.db.core;

import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;

/**
 * Visits the records of the update entries of a database log; a true result ends the scan.
 */
public interface EntryFilter {
    /**
     * @param last       LSN of the entry holding the record
     * @param seqnoDelta number of entries between the scan start and this entry
     * @param key        the record's key
     * @param value      the record's value, null for a delete
     * @param delta      the annotations of the record (e.g. accounting deltas); never null
     */
    boolean visit(LogSequenceNumber last, int seqnoDelta, byte[] key, byte[] value, Collection delta);

    /** Visits one field of the entry at lsn; the field carries no annotations. */
    default boolean matches(LogSequenceNumber lsn, int indexId, byte[] key, byte[] value, long version) {
        return visit(lsn, 0, key, value, Collections.emptyList());
    }
}
