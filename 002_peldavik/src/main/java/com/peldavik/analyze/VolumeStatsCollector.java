/*
 * Tallies statistics over the regular files of a volume for the analysis report. accumulateFile
 * places each file in a multi-dimensional counter row keyed by size and age buckets, storage
 * placement and redundancy method, and adds its file count and logical and physical bytes there.
 * countFeatures then adds ACL, encryption and retention tallies to a single feature entry and
 * gathers extended attribute names. Every age is measured from one start time fixed at
 * construction.
 */
package com.peldavik.analyze;

import com.google.protobuf.ByteString;
import com.peldavik.common.chart.Bounds;
import com.peldavik.common.chart.CounterEntry;
import com.peldavik.common.chart.CounterKey;
import com.peldavik.common.chart.Counters;
import com.peldavik.common.chart.FileStatistic;
import com.peldavik.common.chart.HistogramType;
import com.peldavik.common.chart.RedundancyMethod;
import com.peldavik.common.chart.StatKey;
import com.peldavik.common.chart.StorageType;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord;

import java.util.Set;
import java.util.TreeSet;

public class VolumeStatsCollector {
    private final Counters fileStats;
    private final Counters featureStats;
    private final long startTimeSeconds;
    /**
     * Raw attribute name bytes, ordered by unsigned byte comparison, so a name seen on many files
     * is stored once.
     */
    private final Set xattrNames;

    public VolumeStatsCollector() {
        fileStats =new Counters(HistogramType.COUNT, StatKey.COUNT);
        featureStats = new Counters(0, FileStatistic.COUNT);
        // Taken once, so every age bucket and the retention expiry check in the whole scan compare
        // against the same instant.
        startTimeSeconds = Clock.currentTimeMillis() / 1000L;
        xattrNames = new TreeSet(ByteString.unsignedLexicographicalComparator());
    }

    public Counters getFileStats() {
        return fileStats;
    }

    long getStartTimeSeconds() {
        return startTimeSeconds;
    }

    public void accumulateFile(FileMetadataRecord metadata) {
        // Directories and other non-file types return here, adding neither to file nor to feature
        // statistics.
        if (metadata.getType()  != FileType.FILE) {
            return;
        }
        // Each distinct combination of the bucket values set below selects one counter entry;
        // files sharing all of them add into the same entry.
        CounterKey row =fileStats.newKey();

        long fileSize = metadata.getPosixAttrs().getSize();
        row.set(HistogramType.SIZE_BYTES.getValue(), roundUpBucket(Bounds.SIZE_BYTES,
                fileSize));
        row.set(HistogramType.CRTIME_DAYS.getValue(), roundUpBucket(Bounds.CREATION_DAYS,
                daysSince(metadata.getPosixAttrs().getCrtime())));
        row.set(HistogramType.MTIME_DAYS.getValue(), roundUpBucket(Bounds.MODIFICATION_DAYS,
                daysSince(metadata.getPosixAttrs().getMtime())));
        row.set(HistogramType.ATIME_DAYS.getValue(), roundUpBucket(Bounds.MODIFICATION_DAYS,
                daysSince(metadata.getPosixAttrs().getAtime())));
        row.set(HistogramType.CTIME_DAYS.getValue(), roundUpBucket(Bounds.CREATION_DAYS,
                daysSince(metadata.getPosixAttrs().getCtime())));
        long physicalSize = 0;
        StorageType storageType = StorageType.EMPTY_FILE;
        // Each case overwrites the previous values, so with several records the last one decides
        // both placement and physical size; a file with no records stays EMPTY_FILE with zero
        // physical bytes.
        for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord sizeRecord : metadata.getSystemAttrs().getAllocatedSizeRecordList()) {
            switch (sizeRecord.getDeviceClass()) {
                case HDD:
                    physicalSize = sizeRecord.getPhysicalSizeInBytes();
                    storageType = StorageType.HDD;
                    break;
                case SSD:
                    physicalSize = sizeRecord.getPhysicalSizeInBytes();
                    storageType = StorageType.SSD;
                    break;
                case NVME:
                    physicalSize = sizeRecord.getPhysicalSizeInBytes();
                    storageType = StorageType.NVME;
                    break;
                default:
                    // Any other device class throws before counts are added, so such a file is not
                    // tallied.
                    throw new UnsupportedOperationException("Unsupported device class: " + sizeRecord.getDeviceClass());
            }
        }
        row.set(HistogramType.PLACEMENT.getValue(), storageType.ordinal());
        // Empty files leave the redundancy dimension unset and group only by the other buckets.
        if (storageType != StorageType.EMPTY_FILE) {
            row.set(HistogramType.REDUNDANCY_METHOD.getValue(), redundancyMethod(metadata));
        }
        CounterEntry total = fileStats.getEntry(row);
        total.counts[StatKey.FILE_COUNT.ordinal()] += 1;
        total.counts[StatKey.LOGICAL_BYTES.ordinal()] += fileSize;
        total.counts[StatKey.PHYSICAL_BYTES.ordinal()] += physicalSize;
        countFeatures(metadata);
    }

    private void countFeatures(FileMetadataRecord metadata) {
        // No dimension is set on this key, so every file adds to one shared feature entry.
        CounterEntry total = featureStats.getEntry(featureStats.newKey());

        if (metadata.getAcl() != null && metadata.getAcl().getEntriesCount() > 0) {
            total.counts[FileStatistic.FILES_WITH_ACLS.ordinal()] += 1;
        }

        for (GlobalTypes$XAttr attr : metadata.getXAttrs()) {
            xattrNames.add(attr.getNameBytes());
        }

        if (metadata.getEncryptionContext() != null) {
            total.counts[FileStatistic.ENCRYPTED_FILES.ordinal()] += 1;
        }

        if (metadata.getFileRetentionLock() != null) {
            // With bit 1 set, the retain-until timestamp picks one of three counters: 0 is not
            // set, a time before startTimeSeconds is expired, anything later is effective. Bit
            // 0x10 counts only when bit 1 is clear; bit 2 adds its own count either way.
            int flags = (int) metadata.getFileRetentionLock().getRetentionFlags();
            if ((flags & 1) != 0) {
                if (metadata.getFileRetentionLock().getRetentionTimestampS() == 0) {
                    total.counts[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET.ordinal()] += 1;
                } else if (metadata.getFileRetentionLock().getRetentionTimestampS() < startTimeSeconds) {
                    total.counts[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED.ordinal()] += 1;
                } else {
                    total.counts[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE.ordinal()] += 1;
                }
            } else if ((flags & 0x10) != 0) {
                total.counts[FileStatistic.FILES_WITH_RETENTION_LOCK_IMMUTABLE.ordinal()] += 1;
            }

            if ((flags & 2) != 0) {
                total.counts[FileStatistic.FILES_WITH_RETENTION_LOCK_DELETE_AFTER.ordinal()] += 1;
            }
        }
    }

    /**
     * Returns the first bound not below value; for an ascending array such as {1, 10, 100}, value
     * 5 gives 10, 100 gives 100 and 101 gives Long.MAX_VALUE as the open-ended top bucket.
     */
    private static long roundUpBucket(long[] bounds, long value) {
        for (int i = 0; i < bounds.length; i++) {
            long bound = bounds[i];
            if (value <= bound) {
                return bound;
            }
        }
        return Long.MAX_VALUE;
    }

    private long daysSince(long timestamp) {
        // Whole days, truncated toward zero: 90000 seconds before the start gives 1. A timestamp
        // after the start gives 0 or a negative count, which lands in the first bucket whose bound
        // is at least that value.
        return (startTimeSeconds - timestamp) / (60L * 60L * 24L);
    }

    private int redundancyMethod(FileMetadataRecord metadata) {
        // A mixed layout wins over everything else. Otherwise no coding means unreplicated at
        // replication factor 1 and replicated at any other factor, Reed-Solomon means EC, and any
        // other coding method means UNKNOWN.
        if (metadata.hasMixedLayout()) {
            return RedundancyMethod.MIXED.ordinal();
        }
        if (metadata.getStorageLayout().getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.NONE) {
            if (metadata.getStorageLayout().getReplicationFactor() == 1) {
                return RedundancyMethod.UNREPLICATED.ordinal();
            } else {
                return RedundancyMethod.REPLICATED.ordinal();
            }
        }
        if (metadata.getStorageLayout().getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            return RedundancyMethod.EC.ordinal();
        }
        return RedundancyMethod.UNKNOWN.ordinal();
    }

    public Counters getFeatureStats() {
        return featureStats;
    }

    public Set getXattrNames() {
        return xattrNames;
    }
}
