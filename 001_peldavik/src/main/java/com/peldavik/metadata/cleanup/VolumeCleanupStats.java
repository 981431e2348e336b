/*
 * Mutable tally of one page of the file id index cleanup. All counters start at zero and are
 * package-private, so code in this package adds to them as entries are handled. Readers get the
 * processed count, the sum of the corrections and the continuation.
 */
package com.peldavik.metadata.cleanup;

/**
 * Counts of one page of the file id index cleanup, and where the next page starts (null once the
 * whole index was scanned).
 */
public class VolumeCleanupStats {
    long processedCount;
    long keptCount;
    long tombstoneRemainsCount;
    long removedCount;
    long orphanedCount;
    long missingLinkCount;
    long linkCount;
    long concurrentlyDeletedCount;
    long incompleteCount;
    long singleLinkRepairedCount;
    long fileLayoutCorrectedCount;
    long addedMissingLayoutCount;
    long errorIndexCorrectedCount;
    /**
     * Boxed so that null can mark the end of the scan; a primitive long would always hold a
     * number.
     */
    Long continuation;

    public long getProcessedCount() {
        return processedCount;
    }

    /** Entries changed or removed by this page. */
    public long getCorrectedCount() {
        // Only counts that change or remove entries are summed. Kept, tombstone, missing link,
        // link, concurrently deleted and incomplete entries are left out. For example, removed 2,
        // orphaned 1 and layouts corrected 4 give 7.
        return removedCount + orphanedCount + singleLinkRepairedCount + fileLayoutCorrectedCount
                + addedMissingLayoutCount + errorIndexCorrectedCount;
    }

    public Long getContinuation() {
        return continuation;
    }

    @Override
    public String toString() {
        // Prints all thirteen counters but not the continuation.
        return "processed " + processedCount + ", kept " + keptCount + ", removed " + removedCount + ", orphaned "
                + orphanedCount + ", missing links " + missingLinkCount + ", links " + linkCount
                + ", tombstones " + tombstoneRemainsCount + ", concurrently deleted " + concurrentlyDeletedCount
                + ", incomplete " + incompleteCount + ", single links repaired " + singleLinkRepairedCount
                + ", layouts corrected " + fileLayoutCorrectedCount + ", layouts added " + addedMissingLayoutCount
                + ", error index corrected " + errorIndexCorrectedCount;
    }
}
