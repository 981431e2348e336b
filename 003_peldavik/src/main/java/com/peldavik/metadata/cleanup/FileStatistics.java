/*
 * Accumulates per-file counters in package-access fields with no setters, so same-package code
 * fills them by direct assignment, and converts them into volume cleanup statistics.
 */
package com.peldavik.metadata.cleanup;

public class FileStatistics {
    long id;
    int totalCount;
    int deviceCount;
    int linkCount;
    int missingCount;
    int incompleteCount;
    int orphanCount;
    int underlayCount;
    int discardedCount;
    int unlinkedCount;
    int repairedCount;
    int fileCount;

    /**
     * An id of 0 is read as never set, so a record for file id 0 cannot be told apart from an
     * unset one.
     */
    public boolean isUnset() {
        return id == 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public int getIncompleteCount() {
        return incompleteCount;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public int getMissingCount() {
        return missingCount;
    }

    public int getOrphanCount() {
        return orphanCount;
    }

    public int getUnderlayCount() {
        return underlayCount;
    }

    public int getDiscardedCount() {
        return discardedCount;
    }

    public int getRepairedCount() {
        return repairedCount;
    }

    public int getUnlinkedCount() {
        return unlinkedCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getId() {
        return id;
    }

    /** As the file id index cleanup reports it; the next page starts after the last file id, an empty page ends it. */
    public VolumeCleanupStats toCleanupStats() {
        // Copies eight counters into differently named fields, e.g. missingCount into
        // singleLinkRepairedCount and deviceCount into removedCount; underlay, discarded and
        // unlinked counts are not carried over.
        VolumeCleanupStats stats = new VolumeCleanupStats();
        stats.processedCount = totalCount;
        stats.linkCount = linkCount;
        stats.singleLinkRepairedCount = missingCount;
        stats.tombstoneRemainsCount = repairedCount;
        stats.incompleteCount = incompleteCount;
        stats.orphanedCount = orphanCount;
        stats.removedCount = deviceCount;
        stats.fileLayoutCorrectedCount = fileCount;
        // With id 41 and totalCount 3 the continuation is 42; a totalCount of 0 yields null
        // whatever the id.
        stats.continuation = totalCount == 0 ? null : id + 1;
        return stats;
    }
}
