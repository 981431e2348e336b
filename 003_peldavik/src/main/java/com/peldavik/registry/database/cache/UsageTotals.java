/*
 * Holds thirteen usage figures for one consumer and keeps them in step with incoming reports. Both
 * applyUsage overloads feed deltaTo, which compares the new figures with the held ones. It returns
 * null when all match; otherwise it adds the per-field difference to these totals and returns it
 * as a UsageDelta. drainDelta gives the negative of the held figures, add and sum accumulate the
 * totals of several consumers, and toProto writes the figures back in the stored record form.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$Usage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Usage;
import com.peldavik.registry.accounting.DeviceFileStats;

import java.util.Collection;
import java.util.function.Function;

/**
 * Usage totals of one consumer, keyed by the consumer's bytes (null for the total of a volume or
 * the system). Applying a reported usage replaces the totals and returns the difference.
 */
public class UsageTotals implements DeviceFileStats {
    /**
     * Constructor reference with the shape Map.computeIfAbsent expects, so a lookup by consumer
     * bytes can create all-zero totals for that key.
     */
    static final Function<ByteString, UsageTotals> factory = UsageTotals::new;

    /**
     * Every delta built here, including the one in add, carries this key rather than the other
     * consumer's key.
     */
    final ByteString volumeKey;
    /**
     * The only int figure. The metadata-service overload of applyUsage always sets it to 1, so a
     * sum over volumes counts how many volumes it covers.
     */
    int volumeCount;
    long fileCount;
    long errorCount;
    long directoryCount;
    long specialFileCount;
    long deleteAfterRetentionFileCount;
    long logicalBytes;
    long hddPhysicalBytes;
    long hddAllocatedBytes;
    long ssdPhysicalBytes;
    long ssdAllocatedBytes;
    long nvmePhysicalBytes;
    long nvmeAllocatedBytes;

    UsageTotals(ByteString volumeKey) {
        this.volumeKey = volumeKey;
    }

    public ByteString getBytes() {
        return volumeKey;
    }

    /** The difference to the given figures, null if there is none. */
    private UsageDelta deltaTo(int volumes, long files, long errors, long directories, long specialFiles,
            long retention, long logical, long hddPhysical, long hddAllocated, long ssdPhysical,
            long ssdAllocated, long nvmePhysical, long nvmeAllocated) {
        // Each field is the new figure minus the held one. Example: held files 10 and logical
        // bytes 4096, new files 12 and logical bytes 1024, gives files +2 and logical bytes -3072.
        UsageDelta delta = new UsageDelta(volumeKey, volumes - volumeCount, files - fileCount,
                errors - errorCount, directories - directoryCount, specialFiles - specialFileCount,
                retention - deleteAfterRetentionFileCount, logical - logicalBytes,
                hddPhysical - hddPhysicalBytes, hddAllocated - hddAllocatedBytes,
                ssdPhysical - ssdPhysicalBytes, ssdAllocated - ssdAllocatedBytes,
                nvmePhysical - nvmePhysicalBytes, nvmeAllocated - nvmeAllocatedBytes);
        // All thirteen figures must match for the call to count as unchanged.
        if (volumes == volumeCount && files == fileCount && errors == errorCount && directories == directoryCount
                && specialFiles == specialFileCount && retention == deleteAfterRetentionFileCount
                && logical == logicalBytes && hddPhysical == hddPhysicalBytes && hddAllocated == hddAllocatedBytes
                && ssdPhysical == ssdPhysicalBytes && ssdAllocated == ssdAllocatedBytes
                && nvmePhysical == nvmePhysicalBytes && nvmeAllocated == nvmeAllocatedBytes) {
            // Nothing is applied on this path, so an identical report leaves the totals untouched
            // and callers can treat null as no change.
            return null;
        }
        // Applied only once some figure differs; by the class contract the totals then equal the
        // given figures.
        delta.addTo(this);
        return delta;
    }

    /** Takes over a stored usage; null counts as no usage. */
    UsageDelta applyUsage(ACCOUNTINGDATAMODEL$Usage usage) {
        if (usage == null) {
            // The default instance reads as zero in every field. Null therefore drains non-empty
            // totals, and on empty totals it returns null.
            usage = ACCOUNTINGDATAMODEL$Usage.getDefaultInstance();
        }
        return deltaTo(usage.getVolumeCount(), usage.getFileCount(), usage.getErrorCount(),
                usage.getDirectoryCount(), usage.getSpecialFilesCount(), usage.getDeleteAfterRetentionFileCount(),
                usage.getLogicalBytes(), usage.getHddPhysicalBytes(), usage.getHddAllocatedBytes(),
                usage.getSsdPhysicalBytes(), usage.getSsdAllocatedBytes(), usage.getNvmePhysicalBytes(),
                usage.getNvmeAllocatedBytes());
    }

    /** Takes over a usage a metadata service reported for one volume. */
    UsageDelta applyUsage(MRCMANAGEMENT$VolumeUsage$Usage usage) {
        // A per-volume report always counts one volume. On fresh totals, a first report of 10
        // files gives volumes +1 and files +10; repeating the same report returns null.
        return deltaTo(1, usage.getFileCount(), usage.getErrorCount(), usage.getDirectoryCount(),
                usage.getSpecialFilesCount(), usage.getDeleteAfterRetentionFileCount(), usage.getLogicalBytes(),
                usage.getHddPhysicalBytes(), usage.getHddAllocatedBytes(), usage.getSsdPhysicalBytes(),
                usage.getSsdAllocatedBytes(), usage.getNvmePhysicalBytes(), usage.getNvmeAllocatedBytes());
    }

    /** The delta that takes this usage out of any sum it was added to. */
    UsageDelta drainDelta() {
        // Follows the deltaTo convention: null means there is nothing to take out.
        if (isEmpty()) {
            return null;
        }
        // Builds the negated figures without changing these totals; for example fileCount 7
        // becomes files -7.
        return new UsageDelta(volumeKey, -volumeCount, -fileCount, -errorCount, -directoryCount,
                -specialFileCount, -deleteAfterRetentionFileCount, -logicalBytes, -hddPhysicalBytes,
                -hddAllocatedBytes, -ssdPhysicalBytes, -ssdAllocatedBytes, -nvmePhysicalBytes, -nvmeAllocatedBytes);
    }

    /** Adds another consumer's usage to this one. */
    void add(UsageTotals other) {
        // The other consumer's figures become a delta that is added to this one; the other totals
        // are not modified.
        new UsageDelta(volumeKey, other.volumeCount, other.fileCount, other.errorCount, other.directoryCount,
                other.specialFileCount, other.deleteAfterRetentionFileCount, other.logicalBytes,
                other.hddPhysicalBytes, other.hddAllocatedBytes, other.ssdPhysicalBytes, other.ssdAllocatedBytes,
                other.nvmePhysicalBytes, other.nvmeAllocatedBytes).addTo(this);
    }

    /** The sum of the given usages. */
    public static UsageTotals sum(Collection<? extends DeviceFileStats> usages) {
        // A null key marks a grand total. An empty collection yields all-zero totals.
        UsageTotals total = new UsageTotals(null);
        for (DeviceFileStats usage : usages) {
            // Each element must be a UsageTotals; any other DeviceFileStats implementation fails
            // this cast.
            total.add((UsageTotals) usage);
        }
        return total;
    }

    /** The totals of a stored usage. */
    public static UsageTotals of(ByteString key, ACCOUNTINGDATAMODEL$Usage usage) {
        UsageTotals totals = new UsageTotals(key);
        // The returned delta is discarded because the totals start at zero. A null usage gives
        // all-zero totals.
        totals.applyUsage(usage);
        return totals;
    }

    public boolean isEmpty() {
        // Only all-zero figures count as empty, so totals holding any negative figure are not
        // empty.
        return volumeCount == 0 && fileCount == 0 && errorCount == 0 && directoryCount == 0
                && specialFileCount == 0 && deleteAfterRetentionFileCount == 0 && logicalBytes == 0
                && hddPhysicalBytes == 0 && hddAllocatedBytes == 0 && ssdPhysicalBytes == 0
                && ssdAllocatedBytes == 0 && nvmePhysicalBytes == 0 && nvmeAllocatedBytes == 0;
    }

    public int getVolumeCount() {
        return volumeCount;
    }

    @Override
    public long getFileCount() {
        return fileCount;
    }

    @Override
    public long getDirectoryCount() {
        return directoryCount;
    }

    @Override
    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public long getLogicalBytes() {
        return logicalBytes;
    }

    @Override
    public long getHddPhysicalBytes() {
        return hddPhysicalBytes;
    }

    @Override
    public long getHddAllocatedBytes() {
        return hddAllocatedBytes;
    }

    @Override
    public long getSsdPhysicalBytes() {
        return ssdPhysicalBytes;
    }

    @Override
    public long getSsdAllocatedBytes() {
        return ssdAllocatedBytes;
    }

    @Override
    public long getNvmePhysicalBytes() {
        return nvmePhysicalBytes;
    }

    @Override
    public long getNvmeAllocatedBytes() {
        return nvmeAllocatedBytes;
    }

    @Override
    public ACCOUNTINGDATAMODEL$Usage toProto() {
        // Sets all thirteen figures that applyUsage reads, so passing the result to of with the
        // same key gives equal totals.
        return ACCOUNTINGDATAMODEL$Usage.newBuilder()
                .setVolumeCount(volumeCount)
                .setFileCount(fileCount)
                .setErrorCount(errorCount)
                .setDirectoryCount(directoryCount)
                .setSpecialFilesCount(specialFileCount)
                .setDeleteAfterRetentionFileCount(deleteAfterRetentionFileCount)
                .setLogicalBytes(logicalBytes)
                .setHddPhysicalBytes(hddPhysicalBytes)
                .setHddAllocatedBytes(hddAllocatedBytes)
                .setSsdPhysicalBytes(ssdPhysicalBytes)
                .setSsdAllocatedBytes(ssdAllocatedBytes)
                .setNvmePhysicalBytes(nvmePhysicalBytes)
                .setNvmeAllocatedBytes(nvmeAllocatedBytes)
                .build();
    }

    @Override
    public String toString() {
        // Lists the figures meant for reading; the special-file count, the retention count and the
        // key are not part of the text.
        return "Volumes: " + volumeCount + "\nFiles: " + fileCount + "\nDirectories: " + directoryCount
                + "\nFiles with errors: " + errorCount + "\nLogical bytes: " + logicalBytes
                + "\nHDD physical/allocated bytes: " + hddPhysicalBytes + "/" + hddAllocatedBytes
                + "\nSSD physical/allocated bytes: " + ssdPhysicalBytes + "/" + ssdAllocatedBytes
                + "\nNVMe physical/allocated bytes: " + nvmePhysicalBytes + "/" + nvmeAllocatedBytes + "\n";
    }
}
