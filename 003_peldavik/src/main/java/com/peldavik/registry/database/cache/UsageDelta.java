/*
 * Carries a signed set of per-volume usage changes (entity counts and byte totals split by HDD,
 * SSD and NVMe) and adds them into UsageTotals. applyToCache finds or creates the totals for
 * volumeKey in a map, adds the delta, and drops the entry once UsageTotals reports it empty. addTo
 * does the field-by-field addition and can also be called directly on a totals object held by the
 * caller.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;

import java.util.Map;

/**
 * Usage data that is added to the cached usage totals of a volume.
 *
 */
class UsageDelta {
    /**
     * Null stands for total usage rather than one volume. applyToCache rejects it, and addTo
     * labels it volume/system in assertion messages.
     */
    final ByteString volumeKey;
    /**
     * Values may be negative; only the resulting sums are checked, not the deltas themselves.
     */
    private final int volumeCount;
    private final long fileCount;
    private final long errorCount;
    private final long directoryCount;
    private final long specialFileCount;
    private final long deleteAfterRetentionFileCount;
    private final long logicalBytes;
    private final long hddPhysicalBytes;
    private final long hddAllocatedBytes;
    private final long ssdPhysicalBytes;
    private final long ssdAllocatedBytes;
    private final long nvmePhysicalBytes;
    private final long nvmeAllocatedBytes;

    /**
     * Stores the values as given without validation; signs are checked only once they are added to
     * totals.
     */
    UsageDelta(
            ByteString volumeKey,
            int volumeCount,
            long fileCount,
            long errorCount,
            long directoryCount,
            long specialFileCount,
            long deleteAfterRetentionFileCount,
            long logicalBytes,
            long hddPhysicalBytes,
            long hddAllocatedBytes,
            long ssdPhysicalBytes,
            long ssdAllocatedBytes,
            long nvmePhysicalBytes,
            long nvmeAllocatedBytes) {
        this.volumeKey = volumeKey;
        this.volumeCount = volumeCount;
        this.fileCount = fileCount;
        this.errorCount = errorCount;
        this.directoryCount = directoryCount;
        this.specialFileCount = specialFileCount;
        this.deleteAfterRetentionFileCount = deleteAfterRetentionFileCount;
        this.logicalBytes = logicalBytes;
        this.hddPhysicalBytes = hddPhysicalBytes;
        this.hddAllocatedBytes = hddAllocatedBytes;
        this.ssdPhysicalBytes = ssdPhysicalBytes;
        this.ssdAllocatedBytes = ssdAllocatedBytes;
        this.nvmePhysicalBytes = nvmePhysicalBytes;
        this.nvmeAllocatedBytes = nvmeAllocatedBytes;
    }

    /**
     * Add the usage contained in the object to the usage cache and removes totally empty (in case
     * of all entries being deleted) entries.
     *
     * @param cache the cache whose totals should be updated
     * @return true if the cache entry is not empty after the update
     */
    boolean applyToCache(Map<ByteString, UsageTotals> cache) {
        // A delta with a null key has to be applied through addTo on a totals object the caller
        // already holds.
        assert volumeKey != null : "Total usage is not cached separately.";
        // A volume seen for the first time gets a fresh entry from the factory, and the delta is
        // added into that entry.
        final UsageTotals totals =
                cache.computeIfAbsent(volumeKey, UsageTotals.factory);
        addTo(totals);
        // Empty totals are removed, so volumes whose usage has been cancelled out by later deltas
        // do not stay in the map.
        if (totals.isEmpty()) {
            cache.remove(totals.volumeKey);
            // False tells the caller that the volume no longer has a cached entry.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds each field in turn and checks that its sum is still non-negative. Nothing is rolled
     * back, so if an assertion fails, the fields above it have already changed. Example: a
     * fileCount total of 5 plus a delta of -2 becomes 3. A delta of -6 gives -1, which fails the
     * check when assertions are enabled and is stored as is otherwise. A sum of positive values
     * that overflows long wraps negative and is caught the same way.
     */
    void addTo(UsageTotals totals) {
        totals.volumeCount += volumeCount;
        // The message names the volume by its UTF-8 key, or by volume/system when volumeKey is
        // null.
        assert totals.volumeCount >= 0
                : "Invalid volume count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.fileCount += fileCount;
        assert totals.fileCount >= 0
                : "Invalid file count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.errorCount += errorCount;
        assert totals.errorCount >= 0
                : "Invalid error count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.directoryCount += directoryCount;
        assert totals.directoryCount >= 0
                : "Invalid directory count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.specialFileCount += specialFileCount;
        assert totals.specialFileCount >= 0
                : "Invalid special files count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.deleteAfterRetentionFileCount += deleteAfterRetentionFileCount;
        assert totals.deleteAfterRetentionFileCount >= 0
                : "Invalid delete after retention files count usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.logicalBytes += logicalBytes;
        assert totals.logicalBytes >= 0
                : "Invalid logical bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        // Each storage pair is added on its own; physical and allocated bytes are never compared
        // with each other.
        totals.hddPhysicalBytes += hddPhysicalBytes;
        assert totals.hddPhysicalBytes >= 0
                : "Invalid HDD physical bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.hddAllocatedBytes += hddAllocatedBytes;
        assert totals.hddAllocatedBytes >= 0
                : "Invalid HDD allocated bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.ssdPhysicalBytes += ssdPhysicalBytes;
        assert totals.ssdPhysicalBytes >= 0
                : "Invalid SSD physical bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.ssdAllocatedBytes += ssdAllocatedBytes;
        assert totals.ssdAllocatedBytes >= 0
                : "Invalid SSD allocated bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.nvmePhysicalBytes += nvmePhysicalBytes;
        assert totals.nvmePhysicalBytes >= 0
                : "Invalid NVMe physical bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
        totals.nvmeAllocatedBytes += nvmeAllocatedBytes;
        assert totals.nvmeAllocatedBytes >= 0
                : "Invalid NVMe allocated bytes usage data for "
                     + (volumeKey == null ? "volume/system" : volumeKey.toStringUtf8());
    }
}
