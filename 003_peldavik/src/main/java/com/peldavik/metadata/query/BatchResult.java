package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;

/**
 * The outcome of one batch of a query's index scan: where the next batch starts (null: the scan
 * is complete), how many entries were looked at and how many of them the filter dropped.
 */
public class BatchResult {

    public final ByteString nextKey;
    public final int processedEntries;
    public final int skippedEntries;
    /** The cursor the client passes with its next request; null when the scan is complete. */
    public final ByteString continuationCursor;
    /** Entries visited that the processor did not see (it counts the others). */
    public final int visitedCount;

    public BatchResult(ByteString nextKey, int processedEntries, int skippedEntries) {
        this.nextKey = nextKey;
        this.processedEntries = processedEntries;
        this.skippedEntries = skippedEntries;
        this.continuationCursor = nextKey;
        this.visitedCount = skippedEntries;
    }
}
