/*
 * Carries signed adjustments to one entity's usage counters and applies them to UsageTotals. The
 * counters cover volumes, files, errors, directories, special files, delete-after-retention files
 * and logical bytes, plus physical and allocated bytes for each of the HDD, SSD and NVMe tiers.
 * applyToMap finds or creates the entity's totals in a shared map, adds the deltas through addTo,
 * and removes the entry when UsageTotals reports it empty. addTo can also be called directly on a
 * totals object, including one for no entity, and checks after each addition that the counter did
 * not go negative. toString renders only the nonzero deltas.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.util.SizeFormatter;

import java.util.Map;

/**
 * Usage delta for an entity, applied to cached usage totals.
 */
class UsageDelta {
    /**
     * Null stands for usage that is not kept per entity; addTo accepts a null entity, but
     * applyToMap asserts it is non-null.
     */
    final ByteString entity;
    /**
     * This field is an int, while every other delta is a long.
     */
    private final int volumeDelta;
    private final long fileCountDelta;
    private final long errorCountDelta;
    private final long directoryCountDelta;
    private final long specialFilesCountDelta;
    private final long deleteAfterRetentionCountDelta;
    private final long logicalSizeDelta;

    /**
     * Per-tier byte deltas; the constructor takes each tier's physical value before its allocated
     * one.
     */
    private final long hddPhysicalDelta;
    private final long hddAllocatedDelta;
    private final long ssdPhysicalDelta;
    private final long ssdAllocatedDelta;
    private final long nvmePhysicalDelta;
    private final long nvmeAllocatedDelta;

    /**
     * Stores every argument as given, with no checks. It has thirteen adjacent numeric parameters,
     * so swapping two of them still compiles; callers must keep exactly this order.
     */
    UsageDelta(ByteString entity, int volumeDelta, long fileCountDelta, long errorCountDelta,
               long directoryCountDelta, long specialFilesCountDelta, long deleteAfterRetentionCountDelta,
               long logicalSizeDelta, long hddPhysicalDelta, long hddAllocatedDelta, long ssdPhysicalDelta,
               long ssdAllocatedDelta, long nvmePhysicalDelta, long nvmeAllocatedDelta) {
        this.entity = entity;
        this.volumeDelta = volumeDelta;
        this.fileCountDelta = fileCountDelta;
        this.errorCountDelta = errorCountDelta;
        this.directoryCountDelta = directoryCountDelta;
        this.specialFilesCountDelta = specialFilesCountDelta;
        this.deleteAfterRetentionCountDelta = deleteAfterRetentionCountDelta;
        this.logicalSizeDelta = logicalSizeDelta;
        this.hddPhysicalDelta = hddPhysicalDelta;
        this.hddAllocatedDelta = hddAllocatedDelta;
        this.ssdPhysicalDelta = ssdPhysicalDelta;
        this.ssdAllocatedDelta = ssdAllocatedDelta;
        this.nvmePhysicalDelta = nvmePhysicalDelta;
        this.nvmeAllocatedDelta = nvmeAllocatedDelta;
    }

    /**
     * Returns true when the entity still has an entry in the map after the delta is applied, and
     * false when the entry was removed because it became empty.
     */
    boolean applyToMap(Map<ByteString, UsageTotals> map) {
        // This check is enforced only when assertions are enabled.
        assert entity != null : "Total usage is not cached separately.";

        // When the entity has no totals yet, UsageTotals.CREATOR builds them, so a first delta is
        // added to the creator's starting values.
        final UsageTotals key = map.computeIfAbsent(entity, UsageTotals.CREATOR);
        addTo(key);
        // For example, totals holding fileCount 2 and nothing else, given a delta of -2 files, end
        // up empty; the entry is then removed and false is returned.
        if (key.isEmpty()) {
            // drop zero-filled entries
            map.remove(key.entity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds each delta in place, in field order, and asserts after each addition that the result is
     * not negative. For example, a fileCount of 3 plus a delta of -5 gives -2 and fails with the
     * file count message. Without assertions enabled, negative totals are kept as computed. The
     * messages label a null entity as volume/system.
     */
    void addTo(UsageTotals usage) {
        usage.volumeCount += volumeDelta;
        assert usage.volumeCount >= 0 :
                "Invalid volume count usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.fileCount += fileCountDelta;
        assert usage.fileCount >= 0 :
                "Invalid file count usage data for " +
                        (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.errorCount += errorCountDelta;
        assert usage.errorCount >= 0 :
                "Invalid error count usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.directoryCount += directoryCountDelta;
        assert usage.directoryCount >= 0 :
                "Invalid directory count usage data for " +
                        (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.specialFilesCount += specialFilesCountDelta;
        assert usage.specialFilesCount >= 0 :
                "Invalid special files count usage data for " +
                        (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.deleteAfterRetentionCount += deleteAfterRetentionCountDelta;
        assert usage.deleteAfterRetentionCount >= 0 :
                "Invalid delete after retention files count usage data for " +
                        (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.logicalSize += logicalSizeDelta;
        assert usage.logicalSize >= 0 :
                "Invalid logical bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.hddPhysical += hddPhysicalDelta;
        assert usage.hddPhysical >= 0 :
                "Invalid HDD physical bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.hddAllocated += hddAllocatedDelta;
        assert usage.hddAllocated >= 0 :
                "Invalid HDD allocated bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.ssdPhysical += ssdPhysicalDelta;
        assert usage.ssdPhysical >= 0 :
                "Invalid SSD physical bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.ssdAllocated += ssdAllocatedDelta;
        assert usage.ssdAllocated >= 0 :
                "Invalid SSD allocated bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        usage.nvmePhysical += nvmePhysicalDelta;
        assert usage.nvmePhysical >= 0 :
                "Invalid NVMe physical bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

        // addTo never removes anything, even when the totals end up empty; that pruning happens
        // only in applyToMap.
        usage.nvmeAllocated += nvmeAllocatedDelta;
        assert usage.nvmeAllocated >= 0 :
                "Invalid NVMe allocated bytes usage data for " +
                (entity == null ? "volume/system" : entity.toStringUtf8());

    }

    /**
     * Starts with the entity line, left blank for a null entity. It then shows either the single
     * word EMPTY, when all thirteen deltas are zero, or one line for each nonzero delta.
     */
    @Override
    public String toString()  {
        StringBuilder str = new StringBuilder();
        str.append("Entity: " + (entity == null ? "" : entity.toStringUtf8()) + "\n");
        if ((volumeDelta == 0) &&
            (fileCountDelta == 0) &&
            (errorCountDelta == 0) &&
            (directoryCountDelta == 0) &&
            (specialFilesCountDelta == 0) &&
            (deleteAfterRetentionCountDelta == 0) &&
            (logicalSizeDelta == 0) &&
            (hddPhysicalDelta == 0) &&
            (hddAllocatedDelta == 0) &&
            (ssdPhysicalDelta == 0) &&
            (ssdAllocatedDelta == 0) &&
            (nvmePhysicalDelta == 0) &&
            (nvmeAllocatedDelta == 0)) {
                str.append("EMPTY\n");
                return str.toString();
        }

        if (volumeDelta != 0) {
            str.append("Volume Count Delta: " + volumeDelta + "\n");
        }
        if (fileCountDelta != 0) {
            str.append("File Count Delta: " + fileCountDelta + "\n");
        }
        if (errorCountDelta != 0) {
            str.append("Error Count Delta: " + errorCountDelta + "\n");
        }
        if (directoryCountDelta != 0) {
            str.append("Directory Count Delta: " + directoryCountDelta + "\n");
        }
        if (specialFilesCountDelta != 0) {
            str.append("Special Files Count Delta: " + specialFilesCountDelta + "\n");
        }
        if (deleteAfterRetentionCountDelta != 0) {
            str.append("Delete after retention Files Count Delta: " +
                deleteAfterRetentionCountDelta + "\n");
        }
        if (logicalSizeDelta != 0) {
            // Byte-valued deltas go through SizeFormatter.formatBytes, while counts print as raw
            // numbers.
            str.append("Logical Size Delta: " + SizeFormatter.formatBytes(logicalSizeDelta) + "\n");
        }

        // Within each tier, allocated is printed before physical, which is the reverse of the
        // field and constructor order.
        if (hddAllocatedDelta != 0) {
            str.append("HDD Allocated Delta: " + SizeFormatter.formatBytes(hddAllocatedDelta) + "\n");
        }
        if (hddPhysicalDelta != 0) {
            str.append("HDD Physical Delta: " + SizeFormatter.formatBytes(hddPhysicalDelta) + "\n");
        }

        if (ssdAllocatedDelta != 0) {
            str.append("SSD Allocated Delta: " + SizeFormatter.formatBytes(ssdAllocatedDelta) + "\n");
        }
        if (ssdPhysicalDelta != 0) {
            str.append("SSD Physical Delta: " + SizeFormatter.formatBytes(ssdPhysicalDelta) + "\n");
        }

        if (nvmeAllocatedDelta != 0) {
            str.append("NVME Allocated Delta: " + SizeFormatter.formatBytes(nvmeAllocatedDelta) + "\n");
        }
        if (nvmePhysicalDelta != 0) {
            str.append("NVME Physical Delta: " + SizeFormatter.formatBytes(nvmePhysicalDelta) + "\n");
        }
        return str.toString();
    }
}
