package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;

/** Scans one index of a volume for a query, a batch at a time. */
public interface IndexIterator {

    /**
     * Hands the entries that pass the filter to the processor, from the key (empty: the start)
     * on, at most about windowSize entries.
     */
    BatchResult iterate(QueryProcessor processor, QueryFilterMatcher filterMatcher, ByteString volumeId,
            int windowSize, ByteString lastKey);

    /** An estimate of the entries of the index (for progress reports). */
    long countEntries(ByteString volumeId);

    /** Lets the scan narrow itself by the filter; the filter matcher still checks every entry. */
    default void applyFilter(MRCQUERYRUNNER$QueryFilter filter) {
    }
}
