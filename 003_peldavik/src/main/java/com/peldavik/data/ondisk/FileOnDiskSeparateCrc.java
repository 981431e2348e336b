/*
 * Keeps a file's objects in one data file, where each object is preceded by a block-aligned area
 * of per-block entries (version, CRC, length, guarded by an LRC). A separate metadata file holds
 * the file metadata, the serialized object versions and the primary epoch. open() loads that
 * state, or rebuilds the versions through recoverMetadata after a non-graceful close. Writes and
 * truncates first raise and sync a dirty close condition; flushMetadata, finishEcClose, freeze,
 * setEcState and commitEcState record GRACEFUL_CLOSE after the versions are written.
 * FileSizeTracker holds the end of file that every response reports, and reads verify entries and
 * CRCs, retrying a short read once.
 */
package com.peldavik.data.ondisk;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.peldavik.bridge.CallErrorException;
import com.peldavik.bridge.DirectIoFile;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.EcStateSnapshot;
import com.peldavik.data.ondisk.truncate.TruncateLogSettings;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.Checksum;
import com.peldavik.foundation.ChecksumMismatchException;
import com.peldavik.foundation.CorruptedFileException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.GlobalTypes$DeviceClass;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedEcState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord$Builder;
import com.peldavik.proto.Storage$EcMetadata;
import com.peldavik.proto.Storage$FileVersionMetadata;
import com.peldavik.proto.Storage$FileVersionMetadata$Condition;
import com.peldavik.proto.Storage$FileVersionMetadata$CrcType;
import com.peldavik.proto.Storage$FleaseMetadata;
import com.peldavik.proto.Storage$TruncateOperation;
import com.peldavik.proto.Storage$EcMetadata$Builder;
import com.peldavik.proto.Storage$FileVersionMetadata$Builder;
import com.peldavik.proto.Storage$TruncateOperation$Builder;
import com.peldavik.rpc.RpcChecks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

/**
 * On-disk file representation that stores the block metadata (including the CRCs) in a separate
 * metadata area in front of the data of each object.
 */
public class FileOnDiskSeparateCrc implements FileOnDisk {

    /**
     * Counted with the file's metric tags when stored data fails its CRC check, when a read stays
     * short after its retry, or when block metadata fails its LRC check during version recovery,
     * retry detection or commit-id updates.
     */
    public static final Counter2 invalidDataCrcMetric =
            new Counter2(
                    "/osd/storage/invalid_data_crc", Metrics$MetricDescription$Unit.NO_UNIT,
                    "CRC errors while reading data");

    /**
     * Used as the truncate epoch of freshly reset metadata, as the write size when no buffer is
     * given, and to recognise a previously empty file in truncateExtend.
     */
    private static final long ZERO = 0L;

    // metrics

    private static final Counter2 shortReadsMetric =
            new Counter2(
                    "/osd/storage/short_reads", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Error when device returns less data than expected.");
    /**
     * Incremented before each IOException that is raised because the device accepted fewer bytes
     * than a data, padding or metadata write handed to it.
     */
    private static final Counter2 shortWritesMetric =
            new Counter2(
                    "/osd/storage/short_writes", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Error when device writes less data than requested.");
    /**
     * Initial target of errorMetric, so the missing-data-file case and read-side corruption count
     * here as long as no recovery has run on this instance.
     */
    private static final Counter2 corruptedOnDiskDataMetric =
            new Counter2(
                    "/osd/storage/corrupted_on_disk_data", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Errors caused by data (files) on the actual device being corrupted, e.g. deleted/truncated");
    /**
     * recoverMetadata switches errorMetric to this counter, so corruption found after a
     * non-graceful close is reported under this name instead.
     */
    private static final Counter2 potentialCorruptedOnDiskDataMetric =
            new Counter2(
                    "/osd/storage/potential_corrupted_on_disk_data", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Errors caused by data (files) on the actual device being corrupted, e.g. deleted/truncated");

    /**
     * One increment per syncInternal call, that is, per full data-file sync issued by syncFile,
     * freeze, commitEcState or a write with syncAfterWrite.
     */
    private static final Counter2 diskSyncMetric =
            new Counter2(
                    "/osd/storage/disk_sync", Metrics$MetricDescription$Unit.NO_UNIT, "Sync operations");
    /**
     * Counts syncRange calls from the sync policies in write(); failures of the full-object and
     * pressure policies are counted in syncRangeFailedMetric instead and are not rethrown.
     */
    private static final Counter2 syncRangeMetric =
            new Counter2(
                    "/osd/storage/sync_range", Metrics$MetricDescription$Unit.NO_UNIT, "sync_file_range operations");
    private static final Counter2 syncRangeFailedMetric =
            new Counter2(
                    "/osd/storage/sync_range_failed", Metrics$MetricDescription$Unit.NO_UNIT, "Failed sync_file_range operations");
    /**
     * Incremented once per writeBlocks call, not once per block, so it counts requests that needed
     * the per-block path.
     */
    private static final Counter2 individualBlockWritesMetric =
            new Counter2(
                    "/osd/storage/individual_block_writes", Metrics$MetricDescription$Unit.NO_UNIT, "Individual block write operations");
    /**
     * Incremented for each block CRC verified by readBlocks and for each highest-version block
     * checked by recoverObjectVersion.
     */
    private static final Counter2 readCrcComputationsMetric =
            new Counter2(
                    "/osd/storage/read_crc_computations", Metrics$MetricDescription$Unit.NO_UNIT, "CRC computations on read");
    /**
     * Incremented once per recoverMetadata run, whatever triggered it: a dirty close condition, a
     * missing data file, unreadable or mismatching object versions, or corrupted file metadata.
     */
    private static final Counter2 openAfterNongracefulCloseMetric =
            new Counter2(
                    "/osd/storage/open_after_nongraceful_close", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Open operations that require a rebuild of the object versions due to non-graceful close");
    /**
     * Counts full-object reads whose highest block version differs from the tracked object
     * version, in either direction.
     */
    private static final Counter2 readVersionInconsistentMetric =
            new Counter2(
                    "/osd/storage/read_version_inconsistent", Metrics$MetricDescription$Unit.NO_UNIT, "Number of inconsistent object/block versions read");
    /**
     * Counts reads whose highest block version exceeds the tracked object version; such a read
     * then reports the higher version.
     */
    private static final Counter2 readVersionOutdatedMetric =
            new Counter2(
                    "/osd/storage/read_version_outdated", Metrics$MetricDescription$Unit.NO_UNIT, "Number of outdated object versions in comparison to the max block versions on read");
    /**
     * Truncates with a stale epoch that do not repeat the current size and epoch, that is,
     * truncates already overtaken by a later one.
     */
    private static final Counter2 reorderedTruncatesMetric =
            new Counter2(
                    "/osd/storage/reordered_truncates", Metrics$MetricDescription$Unit.NO_UNIT, "Number of reorderings seen on concurrent truncate operations");
    /**
     * Truncates with a stale epoch whose epoch and size equal the current response; they are
     * answered without redoing the operation.
     */
    private static final Counter2 retriedTruncatesMetric =
            new Counter2(
                    "/osd/storage/retried_truncates", Metrics$MetricDescription$Unit.NO_UNIT, "Number of retried truncate operations");
    /**
     * EC writes accepted although their commit id equals the object's, because isRetriedEcWrite
     * found matching stored CRCs.
     */
    private static final Counter2 retriedEcWritesMetric =
            new Counter2(
                    "/data/storage/retried_ec_writes", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of retried EC write operations.");
    /**
     * Incremented on the first close-condition raise after flushMetadata(true) set
     * closeNotifyPending; that raise also clears the flag.
     */
    private static final Counter2 writeAfterNotifyCloseMetric =
            new Counter2(
                    "/osd/storage/write_after_notify_close", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Writes after notify close.");
    /**
     * Incremented when writeBlocks must copy a short last block into a separate buffer, because
     * the payload buffer's capacity cannot hold the zero padding up to a full block.
     */
    private static final Counter2 shortWriteMemcopyMetric =
            new Counter2(
                    "/osd/storage/short_write_memcopy", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of incidents where a data buffered required to be copied in order to make a "
                            + "short write a full block write.");

    /**
     * Records the full-object and page-cache-pressure sync policies of write(), tagged with
     * latencyTag.
     */
    private static final LatencyMetric syncRangeLatencyNondirect =
            new LatencyMetric(
                    "/osd/storage/sync_range_latency_nondirect",
                    "Latency of sync_file_range operations triggered by non-direct writes",
                    LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Records the trackedSync policy of write(), which syncs only the range touched by the write.
     */
    private static final LatencyMetric syncRangeLatencyDirect =
            new LatencyMetric(
                    "/osd/storage/sync_range_latency_direct",
                    "Latency of sync_range operations triggered by direct writes",
                    LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Recorded in open's finally block, so failed opens are measured too.
     */
    private static final LatencyMetric fileOpenLatency =
            new LatencyMetric(
                    "/osd/storage/file_open_latency",
                    "Latency of opens of file on disk", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Measures the metadata reads of readObjectMetadata, and of readBlocks when it reads metadata
     * separately from data at a non-zero offset.
     */
    private static final LatencyMetric deviceReadMetadataLatency =
            new LatencyMetric(
                    "/osd/storage/device_read_metadata_latency",
                    "Total latency of all device metadata read operations for a read request",
                    LatencyMetric.DEFAULT_BUCKETS);

    // Page cache pressure thresholds

    private static final IntegerConstant pageCacheDirtyOpsPerFile = new IntegerConstant(
            "osd.storage.page_cache_dirty_operations_per_file",
            110);

    /**
     * Pending-write limit for NVME and SSD devices; HDD devices use pageCacheDirtyOpsPerFile
     * (110). Once a write that falls to the pressure policy pushes pendingWrites above the limit,
     * write() syncs the whole data file and resets the counter.
     */
    private static final IntegerConstant pageCacheDirtyOpsPerFileSsd = new IntegerConstant(
            "osd.storage.page_cache_dirty_operations_per_file_ssd",
            20000
    );

    // The allocated size is refreshed after this many written bytes.

    static final LongConstant updateAllocatedSizeEveryNthByte = new LongConstant(
            "osd.storage.update_allocated_size_every_nth_byte",
            50L << 20
    );

    /**
     * write() refreshes the allocated size from the device when the bytes written since the last
     * refresh exceed updateAllocatedSizeEveryNthByte (50L << 20 = 52428800), or when more than
     * this many syncAfterWrite writes occurred; either refresh resets both counters.
     */
    private static final LongConstant updateAllocatedSizeEveryNthSync = new LongConstant(
            "osd.storage.update_allocated_size_every_nth_sync", 20L);

    /**
     * When true, a writable open fails with LogicalSizeMismatchException if the persisted logical
     * size differs from the size recomputed from the data file.
     */
    static final BooleanConstant logicalFileSizeCheck = new BooleanConstant(
            "data.onDiskFile.logicalFileSizeCheck", true);
    /**
     * For persistent-block-length files the size check in open applies only when the stored
     * modification timestamp is at or after this value; other files are checked regardless.
     */
    private static final TimeConstant earliestValidMTime =
            new TimeConstant("data.onDiskFile.earliestValidMTime",
                    1640991600L, TimeUnit.SECONDS);

    // open flags of the data file
    private static final int OPEN_READ_WRITE = 2;
    /**
     * Used only for writable opens that found no data file, so that the file gets created;
     * OPEN_READ_WRITE is used otherwise.
     */
    private static final int OPEN_CREATE_READ_WRITE = 66;

    /**
     * Sentinel for primaryEpoch meaning the value was not loaded yet; getPrimaryEpoch returns the
     * cached value only when it differs from this.
     */
    private static final long NO_EPOCH = -1L;

    // Fields

    /**
     * CRC of an all-zero block.
     */
    final int zeroCrc;
    /**
     * The constructor requires objectSize to be a positive multiple of blockSize, so
     * blocksPerObject() divides exactly; for example 131072 and 4096 give 32 blocks.
     */
    private final int objectSize;
    private final int blockSize;
    private final Storage$FileVersionMetadata$CrcType crcType;
    private final FILEDATAMODEL$OnDiskFormat$Extensions extensions;
    private final String fileName;
    private final String metadataFileName;
    /**
     * Tag passed to every latency record of this file.
     */
    private final String latencyTag;
    /**
     * Tags attached to the tagged counters, that is invalidDataCrcMetric and whichever counter
     * errorMetric points at.
     */
    private final String[] metricTags;
    /**
     * Cached file metadata.
     */
    volatile Storage$FileVersionMetadata fileMetadata;
    /**
     * The metadata file belonging to the data file.
     */
    private final MetadataFile metadataFile;
    /**
     * The data file.
     */
    final DirectIoFile dataFile;
    /**
     * The (constant) offset relative to the data file's beginning offset, at which first object data
     * is written.
     */
    final long dataOffset;
    /**
     * Tracks the file sizes.
     */
    private final FileSizeTracker sizeTracker;
    /**
     * Cached primary epoch value.
     */
    private volatile long primaryEpoch = NO_EPOCH;
    /**
     * When set, every block entry carries a logical length, data lengths must be block aligned
     * (checkAlignment), short last blocks are zero-padded to full blocks on disk, and
     * writeAndTruncate is allowed. The constructor caps blockSize at
     * BlockMetadata.MAX_PERSISTENT_BLOCK_SIZE for this mode.
     */
    private final boolean persistentBlockLength;
    /**
     * Current object versions.
     */
    volatile ObjectVersions objectVersions;
    /**
     * Current close condition of the file.
     */
    volatile Storage$FileVersionMetadata$Condition closeCondition;
    /**
     * Whether this file is in EC repair mode and allows for repair writes. If true, no non-repair
     * writes are accepted.
     */
    volatile boolean ecRepairMode;
    /**
     * Points at corruptedOnDiskDataMetric until recoverMetadata redirects it to
     * potentialCorruptedOnDiskDataMetric.
     */
    private volatile Counter2 errorMetric;
    /**
     * Counts writes that reached the page-cache-pressure policy since the last data sync; reset by
     * syncInternal and by the whole-file syncRange in write().
     */
    private final AtomicInteger pendingWrites;
    private final AtomicLong bytesSinceSync;
    /**
     * Bytes, as block count times blockSize, written since the last allocated-size refresh in
     * write().
     */
    private final AtomicLong bytesWritten;
    /**
     * Writes with syncAfterWrite since the last allocated-size refresh; reset together with
     * bytesWritten.
     */
    private final AtomicLong syncCounter;
    /**
     * Echoed in every response and used by write() to pick the page-cache threshold; any class
     * other than NVME, SSD or HDD makes that policy throw IllegalArgumentException.
     */
    private final GlobalTypes$DeviceClass deviceClass;
    /**
     * Set when the metadata was flushed for a close notification; a subsequent write is counted
     * as write after notify close.
     */
    private boolean closeNotifyPending;

    /**
     * Only validates the geometry and precomputes values; no file is opened, so open() must run
     * before any read or write. For example objectSize 10000 with blockSize 4096 fails the
     * multiple check, while 131072 with 4096 passes.
     */
    public FileOnDiskSeparateCrc(MetadataFile metadataFile, DirectIoFile dataFile,
            String metaDataFileName, int objectSize, int blockSize, Storage$FileVersionMetadata$CrcType crcType,
            FILEDATAMODEL$OnDiskFormat$Extensions extensions, GlobalTypes$DeviceClass deviceClass, String[] metricTags, String latencyTag,
            boolean persistentBlockLength, long dataOffset) {

        this.persistentBlockLength = persistentBlockLength;

        this.metadataFile = metadataFile;
        this.dataFile = dataFile;
        fileName = dataFile.getName();
        this.metadataFileName = metaDataFileName;
        this.deviceClass = deviceClass;
        // metadataFile and dataFile must not be the same file
        Preconditions.checkArgument(!dataFile.getName().toString().equals(metaDataFileName));

        Preconditions.checkArgument(objectSize > 0);
        Preconditions.checkArgument(blockSize > 0);
        Preconditions.checkArgument(objectSize % blockSize == 0);
        // Only these three CRC types are accepted, matching the cases handled by the CRC helpers;
        // computeCrcRange throws for any other.
        Preconditions.checkArgument(crcType == Storage$FileVersionMetadata$CrcType.JAVA_CRC32
                || crcType == Storage$FileVersionMetadata$CrcType.CRC_32_ISCSI
                || crcType == Storage$FileVersionMetadata$CrcType.CHECKSUMS_DISABLED);
        // Block lengths are stored in each entry in this mode, so the block size may not exceed
        // BlockMetadata.MAX_PERSISTENT_BLOCK_SIZE.
        Preconditions.checkArgument(!persistentBlockLength || blockSize <= BlockMetadata.MAX_PERSISTENT_BLOCK_SIZE,
                "Persist block length is not supported; the block size limit is greater 64K: " + blockSize);
        this.objectSize = objectSize;
        this.blockSize = blockSize;
        this.crcType = crcType;
        this.extensions = extensions;
        this.latencyTag = latencyTag;
        this.metricTags = metricTags;
        this.dataOffset = dataOffset;

        errorMetric = corruptedOnDiskDataMetric;

        pendingWrites = new AtomicInteger();
        bytesSinceSync = new AtomicLong();
        bytesWritten = new AtomicLong();
        syncCounter = new AtomicLong();

        // zeroCrc is the CRC of an all-zero block under the chosen algorithm; deallocation
        // requests must carry exactly this CRC, and truncateExtend gives it to a padding block it
        // turns back into data. With checksums disabled it is 0.
        if (crcType == Storage$FileVersionMetadata$CrcType.JAVA_CRC32) {
            zeroCrc = Checksum.zeroBlockCrc(this.blockSize);
        } else if (crcType == Storage$FileVersionMetadata$CrcType.CRC_32_ISCSI) {
            zeroCrc = NativeCrc.zeroCrc(this.blockSize);
        } else {
            assert crcType == Storage$FileVersionMetadata$CrcType.CHECKSUMS_DISABLED;
            zeroCrc = 0;
        }

        // The tracker receives the same geometry; the logical and allocated sizes of every
        // response come from it.
        sizeTracker = new FileSizeTracker(dataOffset, objectSize, blockSize, persistentBlockLength);
    }

    // file operations

    @Override
    public long open()
            throws LogicalSizeMismatchException,
            ErrorResponseException,
            IOException {
        // Opens for reading and writing, creating missing files.
        return open(false /* readOnly */);
    }

    /**
     * Opens the data and metadata file, creating them if needed.
     *
     * @return the size of the data file
     */
    @Override
    public long open(boolean readOnly)
            throws LogicalSizeMismatchException,
            ErrorResponseException,
            IOException {

        // Both stay -1 when a read-only open finds no data file; updateLogicalSize then clamps the
        // size to an empty file, and -1 is what open returns.
        long size = -1;
        long allocated = -1;
        // Started first so that the finally block records failed opens as well.
        final LatencyTimer timer = fileOpenLatency.startTimer();
        try {
            boolean fileNotFound = false;
            try {
                // An instance must be closed through closeFiles before it is opened again.
                assert !dataFile.isOpen();
                if (readOnly) {
                    // read-only
                    dataFile.open(0);
                } else {
                    dataFile.open(OPEN_READ_WRITE);
                }
                // Index 0 is the file length and index 1 the allocated size; both feed
                // updateLogicalSize.
                final long[] sizes = dataFile.getSizes();
                size = sizes[0];
                allocated = sizes[1];
            } catch  (FileNotFoundException e)  {
                // A missing data file is not an error yet; it only matters when the metadata file
                // already existed.
                fileNotFound = true;
            }

            boolean metadataCreated = false;
            if (readOnly) {
                metadataFile.openReadOnly();
            } else {
                // metadataCreated is true only when this call created the metadata file; a
                // read-only open never creates it.
                metadataCreated = metadataFile.openOrCreate();
            }
            // Metadata that existed while the data file did not means the data was lost; when both
            // are new this is simply a fresh file.
            final boolean fileMissing = !metadataCreated && fileNotFound;

            if (fileMissing) {
                errorMetric.add(metricTags, 1.0);
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Detected file with metadata (%s) but missing "
                        + "on disk data file (%s). This looks like the underlying file system or "
                        + "hardware device has lost/corrupted data.", metadataFileName, fileName);
            }

            // Writable opens create the data file now; read-only opens leave it unopened.
            if (!dataFile.isOpen() && !readOnly) {
                assert fileNotFound;
                dataFile.open(OPEN_CREATE_READ_WRITE);
            }

            // No file metadata yet: fresh metadata with DIRTY_WRITE and empty object versions is
            // written.
            if (!metadataFile.hasFileMetadata()) {
                resetMetadata();
            } else {
                try {
                    // A corrupted or checksum-failing metadata record is handled by the catch
                    // below.
                    fileMetadata = metadataFile.readFileMetadata();

                    // A stored size of 0 or less counts as unknown and is accepted; otherwise the
                    // stored and configured geometry must agree, since every offset computation
                    // depends on it.
                    RpcChecks.checkArgument(fileMetadata.getObjectSizeBytes() <= 0
                                    || fileMetadata.getObjectSizeBytes() == objectSize,
                            "invalid object size requested, on disk %d b vs. requested %d b",
                            new Object[]{fileMetadata.getObjectSizeBytes(), objectSize});
                    RpcChecks.checkArgument(fileMetadata.getBlockSizeBytes() <= 0
                                    || fileMetadata.getBlockSizeBytes() == blockSize,
                            "invalid object size requested, on disk %d b vs. requested %d b",
                            new Object[]{fileMetadata.getBlockSizeBytes(), blockSize});
                    // CRC type cannot be changed since it would impact the data already
                    // written to disk
                    assert fileMetadata.getCrcType() == crcType;

                    // Metadata without the close-condition field only has the legacy flag: true
                    // maps to GRACEFUL_CLOSE, false to DIRTY_TRUNCATE, which lets recoverMetadata
                    // also consider dropping the end-of-file object.
                    if (fileMetadata.hasFileCloseCondition()) {
                        closeCondition = fileMetadata.getFileCloseCondition();
                    } else {
                        closeCondition = fileMetadata.getOBSOLETEGracefulClose()
                                ? Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE
                                : Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE;
                    }

                    if (fileMissing || closeCondition != Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE) {
                        // Some non-graceful close occurred, we may have outdated
                        // object versions.
                        recoverMetadata(readOnly, closeCondition);
                        // Sizes are read again because recovery can truncate the data file.
                        final long[] sizes = dataFile.getSizes();
                        size = sizes[0];
                        allocated = sizes[1];
                        assert objectVersions != null;
                    } else {
                        // After a graceful close the persisted object versions are used, unless
                        // they cannot be read.
                        try {
                            objectVersions = new ObjectVersions(
                                    this.extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                                    metadataFile.readObjectVersions());
                        } catch (IOException e) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "(f:%s) Unable to read object versions, engaging ungraceful "
                                            + "close recovery: %s", fileName, e);
                        }
                        // getObjectCount derives the count from the data file length; for example
                        // a file holding three object strides gives 3, and persisted versions for
                        // only two objects trigger recovery.
                        if (objectVersions == null ||
                                (objectVersions.getObjectCount() != getObjectCount())) {
                            // Read of the object versions failed or the object count does not match.
                            recoverMetadata(readOnly, closeCondition);
                            final long[] sizes = dataFile.getSizes();
                            size = sizes[0];
                            allocated = sizes[1];
                        }
                    }
                } catch (CorruptedFileException | ChecksumMismatchException e) {
                    // metadata file is corrupted
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Corrupted metadata for file %s", fileName);
                    // Corrupted metadata: start over with fresh metadata, then rebuild the object
                    // versions from the block entries in the data file. Passing GRACEFUL_CLOSE
                    // keeps recovery from dropping the end-of-file object, and the sync makes the
                    // rebuilt metadata durable.
                    resetMetadata();
                    recoverMetadata(readOnly, Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE);
                    final long[] sizes = dataFile.getSizes();
                    size = sizes[0];
                    allocated = sizes[1];
                    metadataFile.sync();
                }
            }
            assert objectVersions != null;
            // Derives the tracked end of file (last object, last block, its size) from the
            // physical file length.
            updateLogicalSize(size, allocated);

            // The check needs a persisted logical size, which recoverMetadata clears, so recovered
            // files are not compared. Example: a stored 100000 bytes against 98304 bytes derived
            // from the layout throws, and the catch below closes both files.
            if (logicalFileSizeCheck.get() && !readOnly
                    && fileMetadata.hasLogicalFileSizeBytes()
                    && (fileMetadata.getLogicalFileSizeBytes() !=
                    sizeTracker.getLogicalFileSizeBytes())
                    && (!persistentBlockLength
                    || fileMetadata.getFileModificationTimestampMs()
                    >= earliestValidMTime.getInMs())) {
                throw new LogicalSizeMismatchException(fileMetadata.getLogicalFileSizeBytes(),
                        sizeTracker.getLogicalFileSizeBytes());
            }

            // Caches the epoch; on the first open primaryEpoch is still NO_EPOCH, so the value
            // comes from the metadata file.
            primaryEpoch = getPrimaryEpoch();

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "opened file:%s", fileName);
        } catch (Exception e) {
            // Any failure closes both files before rethrowing, so the instance can be opened
            // again.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Cannot open file %s: %s", fileName, e);
            closeFiles();
            throw e;
        } finally {
            timer.record(latencyTag);
        }
        // Returns the physical data file length, re-read after recovery, not the logical size.
        return size;
    }

    /**
     * Marks the EC metadata dirty before an EC write or truncate changes data. Non-EC files return
     * at once. The first check runs without the lock and is repeated inside it, because a
     * concurrent caller may have set the flag meanwhile.
     */
    private void ensureDirtyEcMetadata(boolean fsync) {
        if (extensions != FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            return;
        }

        if (!fileMetadata.getEcMetadata().getDirty()) {
            synchronized (this) {
                if (!fileMetadata.getEcMetadata().getDirty()) {
                    Storage$FileVersionMetadata$Builder newFileDataSize =
                            fileMetadata.toBuilder()
                                    .setEcMetadata(fileMetadata.getEcMetadata()
                                            .toBuilder()
                                            .setDirty(true));
                    // If the in-memory close condition ranks below DIRTY_WRITE it is raised as
                    // well, and the persisted one too where needed; the sync is then forced
                    // whatever the argument, so the dirty state is durable before data changes.
                    if (closeCondition.compareTo(Storage$FileVersionMetadata$Condition.DIRTY_WRITE) < 0) {
                        // not yet flagged dirty
                        if (fileMetadata.getFileCloseCondition().compareTo(Storage$FileVersionMetadata$Condition.DIRTY_WRITE) < 0) {
                            newFileDataSize.setFileCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE)
                                    .setOBSOLETEGracefulClose(false);
                        }
                        closeCondition = Storage$FileVersionMetadata$Condition.DIRTY_WRITE;
                        fsync = true;
                        // The first dirtying after a close notification is counted once.
                        if (closeNotifyPending) {
                            closeNotifyPending = false;
                            writeAfterNotifyCloseMetric.increment();
                        }
                    }
                    Storage$FileVersionMetadata newFileMetaData = newFileDataSize.build();
                    // The cache is replaced only after the write, so a failed write leaves the
                    // previous metadata in place.
                    metadataFile.writeFileMetadata(newFileMetaData);
                    if (fsync) {
                        metadataFile.sync();
                    }
                    fileMetadata = newFileMetaData;
                }
            }
            assert closeCondition.compareTo(Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE) > 0 :
                    "Ec dirty file must not be gracefully closed";
        }
    }

    /**
     * Raises the persisted and in-memory close condition to newCondition and never lowers it;
     * flushMetadata, finishEcClose, freeze, setEcState and commitEcState return to GRACEFUL_CLOSE,
     * and syncFile turns DIRTY_TRUNCATE into DIRTY_WRITE. The metadata file is synced before
     * returning, so the marker is durable before the caller changes data. When the persisted
     * condition already equals newCondition, only the in-memory value changes.
     */
    void raiseCloseCondition(Storage$FileVersionMetadata$Condition newCondition) {
        assert newCondition != Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE;
        if (closeCondition.compareTo(newCondition) < 0) {
            synchronized (this) {
                if (closeCondition.compareTo(newCondition) < 0) {
                    if (fileMetadata.getFileCloseCondition() != newCondition) {
                        Storage$FileVersionMetadata newFileMetaData =
                                fileMetadata.toBuilder()
                                        .setFileCloseCondition(newCondition)
                                        .setOBSOLETEGracefulClose(false)
                                        .build();
                        metadataFile.writeFileMetadata(newFileMetaData);
                        metadataFile.sync();
                        fileMetadata = newFileMetaData;
                    }
                    closeCondition = newCondition;
                    if (closeNotifyPending) {
                        closeNotifyPending = false;
                        writeAfterNotifyCloseMetric.increment();
                    }
                }
            }
        }
    }

    /**
     * Writes pending versions and the graceful-close marker, flags a close notification as
     * pending, refreshes the allocated size and reports the current size state.
     */
    @Override
    public GlobalTypes$OSDWriteResponse flush() {
        flushMetadata(true /* allowNotifyCloseAfterSync */);
        sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());
        return getResponse();
    }

    /**
     * Flush the metadata. The file metadata is left unchanged if ecRepairMode is true.
     *
     * @param allowNotifyCloseAfterSync whether to mark a close notification as pending
     */
    void flushMetadata(boolean allowNotifyCloseAfterSync) {
        // Nothing is written when the versions are clean and the condition is already
        // GRACEFUL_CLOSE. The object versions are written before the file metadata that records a
        // graceful close, so an interruption between the two leaves a dirty condition and the next
        // open recovers. The metadata file is not synced here.
        if (objectVersions.isDirty()
                || Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE.compareTo(closeCondition) < 0) {
            synchronized (this) {
                if (objectVersions.isDirty()
                        || Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE.compareTo(closeCondition) < 0) {
                    metadataFile.writeObjectVersions(objectVersions.serialize());
                    Storage$FileVersionMetadata newFileMetaData;
                    // In repair mode only the versions are written and the persisted dirty
                    // condition stays; the in-memory condition still becomes GRACEFUL_CLOSE below,
                    // so a later raiseCloseCondition writes only if the persisted condition
                    // differs.
                    if (ecRepairMode) {
                        // explicit repair mode stays visible, otherwise we do not change anything
                        assert extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS :
                                "EC repair mode is not allowed for non-EC files.";
                        assert !fileMetadata.getOBSOLETEGracefulClose()
                                || fileMetadata.getFileCloseCondition() != Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE :
                                "Files in EC repair mode must not be marked as gracefully closed.";
                        newFileMetaData = null;
                    } else {
                        assert !fileMetadata.getOBSOLETEGracefulClose()
                                || fileMetadata.getFileCloseCondition() != Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE :
                                "The file wasn't properly marked as dirty.";
                        // The logical size stored here is what open compares against on the next
                        // writable open.
                        newFileMetaData =
                                fileMetadata.toBuilder()
                                        .setFileCloseCondition(Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE)
                                        .setFileModificationTimestampMs(TimeSync.getSyncedTimeMillis())
                                        .setLogicalFileSizeBytes(sizeTracker.getLogicalFileSizeBytes())
                                        // Legacy attribute is still used for compatibility reasons.
                                        .setOBSOLETEGracefulClose(true)
                                        .build();
                    }
                    if (newFileMetaData != null) {
                        metadataFile.writeFileMetadata(newFileMetaData);
                        fileMetadata = newFileMetaData;
                    }
                    closeCondition = Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE;

                    // Only flush() passes true; close() and the internal EC flushes do not, so the
                    // metric counts writes arriving after a flush().
                    if (allowNotifyCloseAfterSync) {
                        closeNotifyPending = true;
                    }
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this, "flushed metadata file: %s",
                                metadataFileName);
                    }
                }

            }
        }
    }

    /**
     * Ends an EC operation: writes the object versions, stores GRACEFUL_CLOSE with the current
     * logical size and leaves repair mode. A builder from commitEcState carries its commit-id
     * changes along; null starts from the cached metadata. The modification timestamp is refreshed
     * only when the file was dirty, and nothing is synced here.
     */
    private synchronized void finishEcClose(Storage$FileVersionMetadata$Builder newFileMetaData) {
        assert extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS;

        metadataFile.writeObjectVersions(objectVersions.serialize());

        if (newFileMetaData == null) {
            newFileMetaData = fileMetadata.toBuilder();
        }
        newFileMetaData.setFileCloseCondition(Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE)
                .setLogicalFileSizeBytes(sizeTracker.getLogicalFileSizeBytes())
                // Legacy attribute is still used for compatibility reasons.
                .setOBSOLETEGracefulClose(true);
        if (Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE.compareTo(closeCondition) < 0) {
            newFileMetaData.setFileModificationTimestampMs(TimeSync.getSyncedTimeMillis());
        }

        Storage$FileVersionMetadata buildFileMetaData = newFileMetaData.build();
        metadataFile.writeFileMetadata(buildFileMetaData);
        fileMetadata = buildFileMetaData;
        closeCondition = Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE;
        ecRepairMode = false;
    }

    /**
     * Resets the metadata file to a clean and empty state, persists it and updates the cached
     * file metadata and object versions.
     */
    private synchronized void resetMetadata() {
        // Called for files without metadata and for corrupted metadata. The new record says
        // DIRTY_WRITE, so a first session that ends without a flush makes the next open run
        // recovery. The creation timestamp uses local time, unlike the synced time of modification
        // stamps. Nothing is synced here; the corruption path in open syncs afterwards.
        final Storage$FileVersionMetadata$Builder newFileMetaData =
                Storage$FileVersionMetadata.newBuilder()
                        .setBlockSizeBytes(blockSize)
                        .setObjectSizeBytes(objectSize)
                        .setCrcType(crcType)
                        .setTruncateEpoch(ZERO)
                        .setFileCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE)
                        // Legacy attribute is still used for compatibility reasons.
                        .setOBSOLETEGracefulClose(false)
                        .setFileCreateTimestampMs(TimeSync.getLocalTimeMillis());
        ObjectVersions newVersions;
        // EC files start with default EC metadata and commit-id tracking in ObjectVersions; all
        // other extensions track versions only.
        switch (extensions) {
            case EC_COMMIT_IDS:
                newFileMetaData.setEcMetadata(Storage$EcMetadata.getDefaultInstance());
                newVersions = new ObjectVersions(true);
                break;
            default:
                newVersions = new ObjectVersions(false);
                break;
        }

        Storage$FileVersionMetadata buildFileMetaData = newFileMetaData.build();
        metadataFile.writeFileMetadata(buildFileMetaData);
        fileMetadata = buildFileMetaData;
        objectVersions = newVersions;
        closeCondition = Storage$FileVersionMetadata$Condition.DIRTY_WRITE;
    }

    /**
     * Flushes without flagging a close notification; the finally block clears the size tracker and
     * closes both files even if the flush throws.
     */
    @Override
    public void close() {
        try {
            flushMetadata(false);
        } finally {
            sizeTracker.clear();
            closeFiles();
        }
    }

    /**
     * Closes all files associated with this file object.
     */
    @Override
    public void closeFiles() {
        // Each file is closed in its own try block, so a failed metadata close still lets the data
        // file close; failures are logged and never rethrown. open's failure path calls this when
        // the data file may not be open, hence the isOpen check.
        try {
            if (metadataFile != null) {
                metadataFile.close();
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_WARN, this, t,
                    "Closing metadata file %s failed", fileName);
        }

        try {
            if (dataFile != null && dataFile.isOpen()) {
                dataFile.close();
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_WARN, this, t,
                    "Closing data file %s failed", fileName);
        }
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "closed file:%s", fileName);
        }
    }

    /**
     * Used for opening a file in cases where the file was not closed in a controlled manner.
     * Recomputes the object versions and discards corrupted object data.
     *
     * @param readOnly whether to not persist any changes
     * @param fileCloseCondition indicates if file was closed while performing a major operation
     *         such as a truncate
     */
    void recoverMetadata(boolean readOnly, Storage$FileVersionMetadata$Condition fileCloseCondition) {
        // Rebuilds the object versions from the block entries in the data file; from here on,
        // corruption found on this instance counts as potential corruption.
        errorMetric = potentialCorruptedOnDiskDataMetric;
        // we may have outdated metadata, need to recompute object versions

        openAfterNongracefulCloseMetric.increment();

        Storage$EcMetadata$Builder newEcState = null;
        boolean ecFile;
        switch (extensions) {
            case EC_COMMIT_IDS:
                // EC files enter repair mode: non-repair writes, truncates and commits are refused
                // until finishEcClose or setEcState clears the flag.
                ecRepairMode = true;
                ecFile = true;
                break;
            default:
                ecFile = false;
                break;
        }
        // Versions are null only when open could not read them; another read is attempted and,
        // failing that, recovery starts from empty versions.
        if (objectVersions == null) {
            try {
                objectVersions = new ObjectVersions(ecFile, metadataFile.readObjectVersions());
            } catch (IOException e) {
                // No readable object versions, start empty.
                objectVersions = new ObjectVersions(ecFile);
            }
        }

        // layout[0] is the last object number (-1 for none) and layout[1] the bytes of that object
        // present in the file; see computeObjectLayout.
        final long layout[] = computeObjectLayout();
        final long lastObject = layout[0];
        final long objectCount = lastObject + 1;
        final long versionCount = objectVersions.getObjectCount();
        if (versionCount != objectCount) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Mismatch of metadata object count "
                            + "%d in comparison to data file object count %d f:%s.",
                    versionCount, objectCount, fileName);
        }
        // Versions of objects beyond the data file are dropped; if no object remains in an EC
        // file, its commit id is reset to 0 and marked clean.
        if (versionCount > objectCount) {
            // Delete all versions for objects that do not exist on disk.
            objectVersions.truncateTo(lastObject);
            if (ecFile && lastObject < 0) {
                // Reset the commit id if no object is left.
                newEcState = Storage$EcMetadata.newBuilder().setCommitId(0).setDirty(false);
            }
        }

        // Recomputed EC objects get the stored file commit id plus one, for example 7 becomes 8,
        // so they rank above any commit id the file recorded.
        if (ecFile) {
            // Recomputed versions get the next commit id.
            final long deltaCommitId = fileMetadata.getEcMetadata().getCommitId() + 1;

            for (int i = 0; i < objectCount; ++i) {
                assert lastObject >= 0 : "There should be no objects to iterate for " + fileName;

                final long oldMetadataObjectVersion = objectVersions.getVersion(i);
                // With objectVersionFromMeta true, unreadable metadata throws IOException, while
                // invalid entries or a CRC mismatch on the highest-version block yield 0.
                final long realObjectVersion = recoverObjectVersion(i, true,
                        oldMetadataObjectVersion);

                // Version 0 means the object data is missing or corrupt, so its commit id is
                // cleared as well.
                if (realObjectVersion == 0) {
                    // Clear object data.
                    objectVersions.setVersionAndCommitId(i, 0, 0);
                } else {
                    // A surviving object also gets the new commit id when its stored one is 0 or
                    // less, since EC writes require positive commit ids.
                    if (realObjectVersion != oldMetadataObjectVersion ||
                            objectVersions.getCommitId(i) <= 0) {
                        objectVersions.setVersionAndCommitId(i, realObjectVersion, deltaCommitId);
                    }
                }
            }

            // The recovered EC state is marked dirty unless it was just reset; its commit id is
            // kept.
            if (newEcState == null && !fileMetadata.getEcMetadata().getDirty()) {
                newEcState = fileMetadata.getEcMetadata().toBuilder()
                        .setDirty(true);
            }

        } else {
            // Non-EC files only correct versions that differ from the stored ones.
            for (int i = 0; i < objectCount; ++i) {
                final long oldMetadataObjectVersion = objectVersions.getVersion(i);
                final long realObjectVersion = recoverObjectVersion(i, true,
                        oldMetadataObjectVersion);
                if (realObjectVersion != oldMetadataObjectVersion) {
                    objectVersions.setVersion(i, realObjectVersion);
                }
            }
        }

        // A read-only open keeps the rebuilt versions in memory only: no metadata write, no
        // truncation, no condition change.
        if (readOnly) {
            // Do not persist anything.
            return;
        }

        // The rebuilt metadata is only cached here; it reaches disk with the next file-metadata
        // write, such as the one raiseCloseCondition below makes when the persisted condition
        // changes. Clearing the logical size disables open's size check for this file.
        final Storage$FileVersionMetadata$Builder newFileMetadata =
                fileMetadata.toBuilder()
                        // Update the time of the last ungraceful close.
                        .setLastUngracefulCloseOpenTimestampMs(TimeSync.getLocalTimeMillis())
                        // Logical size is outdated.
                        .clearLogicalFileSizeBytes();
        if (newEcState != null) {
            newFileMetadata.setEcMetadata(newEcState);
        }
        fileMetadata = newFileMetadata.build();

        // The end-of-file object is dropped when the file was closed during a truncate and its
        // last object is partial but ends on a block boundary. Example with blockSize 4096 and
        // objectSize 131072: 8192 bytes present qualifies (8192 < 131072 and 8192 % 4096 == 0),
        // 5000 bytes does not.
        if (objectCount > 0 && objectVersions.getVersion(lastObject) > 0
                && fileCloseCondition == Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE
                && layout[1] < objectSize && (layout[1] % blockSize == 0)) {
            // An ungraceful close occurred during a truncate; the EoF object cannot be trusted
            // and is removed.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Reopen after ungraceful close with "
                            + "incomplete truncate. The EoF object cannot be trusted and is going "
                            + "to be removed. New EoF object number is %d f:%s.",
                    lastObject - 1, fileName);
            // The preceding object is trimmed to a full objectSize without touching the size
            // tracker, since open recomputes sizes after recovery; with no preceding object the
            // data file is cut back to dataOffset.
            objectVersions.truncateTo(lastObject - 1);
            // Truncate the data file to the new end of file.
            if (lastObject > 0) {
                trimObjectTo(lastObject - 1, objectSize, false /* setTruncateEpoch */);
            } else {
                dataFile.truncate(dataOffset);
            }
            // DIRTY_TRUNCATE stays recorded until syncFile completes the truncate; otherwise the
            // file is recorded as DIRTY_WRITE.
            raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE);
        } else {
            raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE);
        }
    }

    // write operations

    @Override
    @SneakyThrows
    public GlobalTypes$OSDWriteResponse writeAndTruncate(final long logicalFileSizeInBytes,
            long truncateEpoch,
            final BlockWriteData blockData, final ReusableBuffer originalDataBuffer,
            final EcOptions ecOptions) {
        // Writes the last block of the new end-of-file object and sets the logical size in one
        // call, for persistent-block-length files only; the write must end exactly at the new
        // size. Example with objectSize 131072 and blockSize 4096: size 135000 gives last byte
        // 134999, object 1, offset 3927 within it, block 0 and a last-block length of 3928, so
        // blockData must target object 1 and end with block 0 of length 3928.
        RequestTrace.mark("FileOnDiskSeparateCrc:startWriteAndTruncate");

        // Epoch 0 is allowed only for EC repair writes.
        assert truncateEpoch > 0
                || (truncateEpoch >= 0 && ecOptions.isRepair());
        Preconditions.checkArgument(logicalFileSizeInBytes > 0);
        Preconditions.checkArgument(blockData.getObjectNumber() >= 0);
        Preconditions.checkArgument(originalDataBuffer != null);
        Preconditions.checkArgument(originalDataBuffer.position() == 0);
        Preconditions.checkArgument(!blockData.isEmpty());
        Preconditions.checkArgument(ecOptions == null || !ecOptions.isPiggyBackCommit(),
                "Commit on writeAndTruncate is not supported.");
        RpcChecks.checkArgument(persistentBlockLength,
                "WriteAndTruncate not supported for files without block_length support",
                new Object[0]);

        // Persistent-block-length files require the payload length to be a multiple of blockSize.
        checkAlignment(blockData.getObjectNumber(), originalDataBuffer.limit());

        // object and block for last byte in file
        final long objectNumber = blockData.getObjectNumber();
        final long lastByteofFile = logicalFileSizeInBytes - 1;
        final int lastBlock = (int) ((lastByteofFile % objectSize) / blockSize);
        final int newSizeOfLastBlock = (int) ((lastByteofFile % objectSize + 1) -
                (blockSize * lastBlock));

        assert newSizeOfLastBlock <= blockSize && newSizeOfLastBlock >= 0 :
                "invalid newSizeOfLastBlock=" + newSizeOfLastBlock;

        // check input

        final BlockMetadata blockMetaData = blockData.getLastBlock();
        RpcChecks.checkArgument(!blockMetaData.isDeallocated(),
                "Last written block must not be deallocated for write + truncate combination",
                new Object[0]);
        RpcChecks.checkArgument(!blockMetaData.isPadding(),
                "Last written block must not be padding for write + truncate combination",
                new Object[0]);
        RpcChecks.checkArgument(objectNumber == lastByteofFile / objectSize,
                "Write + truncate are not aligned: o#: %d != %d",
                new Object[]{objectNumber, lastByteofFile / objectSize});
        RpcChecks.checkArgument(blockMetaData.getNumber() == lastBlock,
                "Write + truncate are not aligned: b#: %d != %d",
                new Object[]{blockMetaData.getNumber(), lastBlock});
        RpcChecks.checkArgument(blockMetaData.getLength() == newSizeOfLastBlock,
                "Write + truncate are not aligned: block_length: %d != %d",
                new Object[]{blockMetaData.getLength(), newSizeOfLastBlock});
        RpcChecks.checkArgument(!blockData.hasUnalignedBlocks(),
                "Write + truncate does not support unaligned block writes", new Object[0]);
        RpcChecks.checkArgument(blockData.getObjectVersion() > 0,
                "Received write with invalid object version %s",
                new Object[]{blockData.getObjectVersion()});

        // The operation runs only for a newer truncate epoch, or for an equal epoch when it is an
        // EC repair. Otherwise the current state is returned: matching epoch and size count as a
        // retry, anything else as a truncate overtaken by a later one.
        if (! ((truncateEpoch == fileMetadata.getTruncateEpoch()) &&
                (ecOptions != null && ecOptions.isRepair())
                || truncateEpoch > fileMetadata.getTruncateEpoch()) ) {

            final GlobalTypes$OSDWriteResponse expectedOSDWriteResponse = getResponse();

            // in case of a retry, just respond and don't perform the operation again
            if (truncateEpoch == expectedOSDWriteResponse.getTruncateEpoch()
                    && logicalFileSizeInBytes == expectedOSDWriteResponse.getSizeInBytes()) {
                retriedTruncatesMetric.increment();
            } else {
                reorderedTruncatesMetric.increment();
            }
            return expectedOSDWriteResponse;
        }

        // EC writes need an EC file and a positive commit id; outside repair mode the commit id
        // must exceed both the object's and the file's commit id, unless it repeats the object's
        // commit id and isRetriedEcWrite finds the same CRCs.
        if (ecOptions != null) {
            RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                    "Not an EC file.", new Object[0]);
            RpcChecks.checkArgument(ecOptions.getCommitId() > 0,
                    "EoF object commit ID must not be 0 for file " + fileName, new Object[0]);

            if (!ecOptions.isRepair()) {
                // only repair operations are accepted in repair mode
                if (ecRepairMode) {
                    throw new ErrorResponseException(ecRepairModeError);
                }
                // A retried write with the same commit id and the same block CRCs is accepted
                // without advancing the commit id.
                final long objectCommitId = objectVersions.getCommitId(objectNumber);
                // Example: object commit id 5 and file commit id 9; a write with 9 fails against
                // the file, 10 passes, and 5 passes only if its CRCs match the stored ones.
                if (! (objectCommitId == ecOptions.getCommitId() && isRetriedEcWrite(blockData))) {
                    if (objectCommitId >= ecOptions.getCommitId()) {
                        throw new CommitIdMismatchException(objectNumber,
                                objectCommitId, ecOptions.getCommitId());
                    }

                    if (fileMetadata.getEcMetadata().getCommitId() >= ecOptions.getCommitId()) {
                        throw new CommitIdMismatchException(objectNumber,
                                fileMetadata.getEcMetadata().getCommitId(), ecOptions.getCommitId());
                    }
                } else {
                    retriedEcWritesMetric.increment();
                }

                // The dirty EC marker is made durable before data changes.
                ensureDirtyEcMetadata(true /* fsync */);

            }
        } else {
            // ensure that EC files do not get non-EC writes
            RpcChecks.checkArgument(extensions != FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                    "Non-EC writes on EC files are forbidden.", new Object[0]);
        }

        RequestTrace.mark("FileOnDiskSeparateCrc:validatedBlocks");

        // Optimistic block-version checks apply to non-EC writes only.
        if (ecOptions == null) {
            verifyBlockVersions(blockData);
        }

        // The data file is cut or extended to the end of the written block unless its physical
        // size already lies within that block. Example: a file ending two blocks before
        // writeStartOffset, or three blocks past writeEndOffset, takes the truncate path; a size
        // between start and end does not.
        final long currentFileSize = sizeTracker.getPhysicalFileSize();
        final long writeStartOffset = blockOffset(objectNumber, lastBlock);
        final long writeEndOffset = writeStartOffset + blockSize;

        if (currentFileSize < writeStartOffset || writeEndOffset < currentFileSize) {
            // Recording DIRTY_TRUNCATE first means a crash during the truncate makes recovery
            // reconsider the end-of-file object.
            raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE);

            RequestTrace.mark("FileOnDiskSeparateCrc:truncate");

            dataFile.truncate(writeEndOffset);
            // Deallocate all higher blocks in the same object
            if (writeEndOffset < currentFileSize) {
                // When shrinking, the entries of blocks after the new last block in the same
                // object are replaced by fresh ones.
                BlockMetadata deallocatedMetaData = new BlockMetadata(blockSize, persistentBlockLength);
                for (int i = lastBlock + 1; i < blocksPerObject(); ++i) {
                    deallocatedMetaData.setNumber(i);
                    writeBlockMetadata(objectNumber, deallocatedMetaData);
                }
            }

            // Versions of objects after the new end-of-file object are dropped.
            objectVersions.truncateTo(objectNumber);
            RequestTrace.mark("FileOnDiskSeparateCrc:truncateDone");
        } else {
            raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE);
        }

        RequestTrace.mark("FileOnDiskSeparateCrc:write");

        // Path choice: a whole object goes out as one vectored write, a contiguous run of real
        // blocks as a single range, anything else block by block.
        if (originalDataBuffer.limit() == objectSize && !blockData.containsDeallocations()
                && !blockData.containsPadding()) {
            assert blockData.isContiguous();
            writeFullObject(blockData, originalDataBuffer);
        } else if (blockData.isContiguous() && !blockData.containsDeallocations()
                && !blockData.containsPadding()) {
            writeSingleRange(blockData, originalDataBuffer);
        } else {
            writeBlocks(blockData, originalDataBuffer);
        }

        RequestTrace.mark("FileOnDiskSeparateCrc:writeDone");

        if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            objectVersions.setVersionAndCommitId(objectNumber, blockData.getObjectVersion(),
                    ecOptions.getCommitId());
        } else {
            objectVersions.setVersion(objectNumber, blockData.getObjectVersion());
        }

        // syncFile turns DIRTY_TRUNCATE into DIRTY_WRITE and syncs metadata and data before the
        // new size is recorded.
        syncFile();

        // internal truncate tracking
        if (fileMetadata.getTruncateEpoch() == truncateEpoch) {
            // Retried EC repair operation with same truncate epoch.
            assert ecOptions.isRepair();
            // An equal epoch is only reachable for EC repair retries; the end of file is set
            // without changing the epoch.
            sizeTracker.setEndOfFile(truncateEpoch, objectNumber, lastBlock,
                    newSizeOfLastBlock);
        } else {
            // The epoch check above guarantees a strictly newer epoch here, so storing it
            // succeeds.
            final boolean success = updateTruncateEpoch(truncateEpoch);
            assert success : "Unexpected truncate epoch update failure for file "
                    + fileName + " new truncate epoch " + truncateEpoch
                    + " did not overwrite current truncate epoch "
                    + fileMetadata.getTruncateEpoch();
            sizeTracker.updateEndOfFile(truncateEpoch, objectNumber, lastBlock,
                    newSizeOfLastBlock, 0L);
        }

        // The tracked logical size must now equal the requested size.
        assert sizeTracker.getLogicalFileSizeBytes() == logicalFileSizeInBytes
                : "TruncateAndWrite failed: " + sizeTracker.getLogicalFileSizeBytes()
                + " bytes does not match expected " + logicalFileSizeInBytes + " bytes";

        // EC writes end either with a graceful close of the whole EC operation or with a regular
        // metadata flush.
        if (ecOptions != null) {
            if (ecOptions.isAllObjectsRestored()) {
                finishEcClose(null);
            } else {
                flushMetadata(false /* allowNotifyCloseAfterSync */);
            }
        }

        return buildResponse(truncateEpoch);
    }

    /**
     * General write of one object's blocks, or deallocation of blocks when deallocate is set.
     * Validates the request, raises the close condition to DIRTY_WRITE, picks a write path,
     * records the object version, applies one sync policy, stores a given truncate epoch and
     * returns the current size state.
     */
    @Override
    @SneakyThrows
    public GlobalTypes$OSDWriteResponse write(BlockWriteData blockData,
            boolean syncAfterWrite, boolean trackedSync, boolean deallocate,
            long truncateEpoch, EcOptions ecOptions,
            GlobalTypes$OSDWriteResponse expectedOSDWriteResponse, ReusableBuffer undeletedDataBuffer,
            LatencyTimer operationTimer) {

        RequestTrace.mark("FileOnDiskSeparateCrc:startWrite");

        // input checking
        Preconditions.checkArgument(blockData.getObjectNumber() >= 0);
        // Data is required unless deallocating, and a payload is at most one object long.
        Preconditions.checkArgument(undeletedDataBuffer != null || deallocate);
        Preconditions.checkArgument(
                deallocate || undeletedDataBuffer.limit() - undeletedDataBuffer.position()
                        <= objectSize);

        checkBlockAlignment(blockData,
                undeletedDataBuffer == null ? ZERO : undeletedDataBuffer.remaining());
        // When an expected response is given, the current truncate epoch and, if present, the
        // logical size must match it, else the write fails with INCONSISTENT_FILESIZE.
        checkResponse(expectedOSDWriteResponse);

        // Block count times blockSize feeds the allocated-size refresh accounting below,
        // deallocations included.
        final long allocatedBytes = blockData.size() * blockSize;
        Preconditions.checkArgument(!deallocate || undeletedDataBuffer == null,
                "Received deallocate-write with data");
        Preconditions.checkArgument(!deallocate || !blockData.isEmpty(),
                "Received deallicate-write without block metadata");
        Preconditions.checkArgument(blockData.getObjectVersion() > 0,
                "Received write with invalid object version %s", blockData.getObjectVersion());

        // Same EC commit-id rules as in writeAndTruncate.
        if (ecOptions != null) {
            RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                    "Not an EC file.", new Object[0]);
            if (!ecOptions.isRepair()) {
                // only repair operations are accepted in repair mode
                if (ecRepairMode) {
                    throw new ErrorResponseException(ecRepairModeError);
                }
                // A retried write with the same commit id and the same block CRCs is accepted
                // without advancing the commit id.
                final long objectCommitId = objectVersions.getCommitId(blockData.getObjectNumber());
                if (! (objectCommitId == ecOptions.getCommitId() && isRetriedEcWrite(blockData))) {
                    if (objectCommitId >= ecOptions.getCommitId()) {
                        throw new CommitIdMismatchException(blockData.getObjectNumber(),
                                objectCommitId, ecOptions.getCommitId());
                    }

                    if (fileMetadata.getEcMetadata().getCommitId() >= ecOptions.getCommitId()) {
                        throw new CommitIdMismatchException(blockData.getObjectNumber(),
                                fileMetadata.getEcMetadata().getCommitId(), ecOptions.getCommitId());
                    }
                } else {
                    retriedEcWritesMetric.increment();
                }

                ensureDirtyEcMetadata(true /* fsync */);

            }
        } else {
            // ensure that EC files do not get non-EC writes
            if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
                // EC files accept only EC writes, so their commit ids stay consistent.
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Non-EC writes on EC files are forbidden.");
            }
        }

        // The dirty condition is durable before any data or metadata of the write reaches the
        // file.
        raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE);

        final int bufferSize = undeletedDataBuffer == null ? 0 : undeletedDataBuffer.remaining();

        // Aligned writes need one entry per started block, ceil(bufferSize / blockSize). Example:
        // 9000 bytes with 4096-byte blocks need 3 entries; 0 bytes need 1, because -1 / blockSize
        // truncates to 0 in Java.
        if (!blockData.hasUnalignedBlocks() && !deallocate) {
            final long expectedBlockCount = (bufferSize - 1) / blockSize + 1;
            Preconditions.checkArgument(blockData.size() == expectedBlockCount,
                    "Number of crcs not equal to number of blocks written");
        }
        RequestTrace.mark("FileOnDiskSeparateCrc:validatedBlocks");

        if (operationTimer != null) {
            operationTimer.start();
        }

        // Deallocations must be all-or-nothing and aligned; contiguous runs are handled as one
        // range, scattered blocks one by one.
        if (deallocate) {
            Preconditions.checkArgument(!blockData.containsDeallocations() || blockData.isAllDeallocated(),
                    "No mixed deallocate operations from clients");
            Preconditions.checkArgument(!blockData.hasUnalignedBlocks(),
                    "No unaligned deallocate operations from clients");
            if (blockData.isContiguous()) {
                deallocateObjectBlocks(blockData);
            } else {
                deallocateBlocks(blockData);
            }
        } else {
            assert !deallocate;
            // Same path choice as in writeAndTruncate, except that unaligned blocks also force the
            // per-block path.
            if (blockData.isFullObject()) {
                writeFullObject(blockData, undeletedDataBuffer);
            } else if (blockData.isContiguous() && !blockData.containsDeallocations()
                    && !blockData.containsPadding() && !blockData.hasUnalignedBlocks()) {
                writeSingleRange(blockData, undeletedDataBuffer);
            } else {
                writeBlocks(blockData, undeletedDataBuffer);
            }
        }

        if (operationTimer != null) {
            operationTimer.stop();
        }

        RequestTrace.mark("FileOnDiskSeparateCrc:writeDone");

        if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            objectVersions.setVersionAndCommitId(blockData.getObjectNumber(),
                    blockData.getObjectVersion(), ecOptions.getCommitId());
        } else {
            objectVersions.setVersion(blockData.getObjectNumber(), blockData.getObjectVersion());
        }

        // Finishing an EC restore marks the file gracefully closed and leaves repair mode.
        if ((ecOptions != null) && ecOptions.isAllObjectsRestored()) {
            finishEcClose(null);
        }

        // Deallocations skip the sync policies. Otherwise, in order of precedence: a full data
        // sync, a range sync of the written area, a range sync of a fully written object, or a
        // whole-file range sync once too many writes are pending.
        if (!deallocate) {
            if (syncAfterWrite) {
                syncAfterWrite();
            } else if (trackedSync) {
                // The range starts at the object, and its length, measured from there, covers the
                // metadata area and the data up to the end of the written blocks.
                final LatencyTimer writeTimer = syncRangeLatencyDirect.startTimer();

                final long metaAreaStart = objectOffset(blockData.getObjectNumber());
                final long blockAlignedMetaAreaEnd = metadataAreaSize() +
                        blockData.getFirstBlock().getNumber() * blockSize;
                final long blockAlignedEndOffset;

                // Example: metadata area 4096, blockSize 4096, first block 2 and a contiguous
                // buffer of capacity 8192 give 4096 + 8192 + 8192 = 20480 bytes, the metadata area
                // plus blocks 0 to 3.
                if (blockData.isContiguous()) {
                    blockAlignedEndOffset = blockAlignedMetaAreaEnd +
                            undeletedDataBuffer.capacity();
                } else {
                    // For scattered blocks the length runs to the end of the last block, provided
                    // the file already reaches that far; otherwise 0 is passed.
                    final long dataEndOffset =
                            blockAlignedMetaAreaEnd + (blockData.getLastBlock().getNumber() -
                                    blockData.getFirstBlock().getNumber()) * blockSize;
                    if (blockOffset(blockData.getObjectNumber(),
                            blockData.getLastBlock().getNumber()) + blockSize
                            <= sizeTracker.getPhysicalFileSize()) {
                        blockAlignedEndOffset = dataEndOffset + blockSize;
                    } else {
                        blockAlignedEndOffset = 0L;
                    }
                }
                dataFile.syncRange(metaAreaStart, blockAlignedEndOffset);

                writeTimer.record(latencyTag);
                syncRangeMetric.add(1L);
            }
            // A full object was written: sync the range of the object.
            else if (undeletedDataBuffer.capacity() == objectSize) {
                // Taken when the buffer capacity is exactly one object; failures are counted and
                // logged but do not fail the write.
                try {
                    final LatencyTimer writeTimer = syncRangeLatencyNondirect.startTimer();

                    dataFile.syncRange(objectOffset(blockData.getObjectNumber()),
                            objectSize + metadataAreaSize());

                    writeTimer.record(latencyTag);
                    syncRangeMetric.add(1L);
                } catch (IOException e) {
                    syncRangeFailedMetric.add(1L);
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "sync_range failed on file '%s': %s",
                            fileName.toString(), e.toString());
                }
            }
            // Otherwise sync the whole file once the number of pending writes exceeds the limit.
            else {
                // Other writes only add to the count; the whole-file sync fires once it exceeds
                // the device-class threshold, for example on the 111th pending write on an HDD
                // with the default of 110.
                final long currentPendingWrites = pendingWrites.addAndGet(1);
                final boolean syncFile;
                switch (deviceClass) {
                    case NVME:
                    case SSD:
                        syncFile = currentPendingWrites > pageCacheDirtyOpsPerFileSsd.get();
                        break;
                    case HDD:
                        syncFile = currentPendingWrites > pageCacheDirtyOpsPerFile.get();
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled disk hardware type.");
                }

                if (syncFile) {
                    try {
                        final LatencyTimer writeTimer = syncRangeLatencyNondirect.startTimer();

                        dataFile.syncRange(0L, 0L);
                        pendingWrites.set(0);

                        writeTimer.record(latencyTag);
                        syncRangeMetric.add(1L);
                    } catch (IOException e) {
                        syncRangeFailedMetric.add(1L);
                        Logging.logMessage(Logging.LEVEL_ERROR, this, "sync_range failed on file '%s': %s",
                                fileName.toString(), e.toString());
                    }
                }
            }
        }

        RequestTrace.mark("FileOnDiskSeparateCrc:sync");

        // A positive epoch is stored in the metadata if newer, since updateTruncateEpoch ignores
        // older ones, and handed to the size tracker either way.
        if (truncateEpoch > 0) {
            updateTruncateEpoch(truncateEpoch);
            sizeTracker.setTruncateEpoch(truncateEpoch);
        }

        // update allocated size
        final long totalBytesWritten = bytesWritten.addAndGet(allocatedBytes);
        // Example with 4096-byte blocks: 52428800 / 4096 = 12800, so the 12801st single-block
        // write since the last refresh triggers it.
        if (totalBytesWritten > updateAllocatedSizeEveryNthByte.get()) {
            sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());

            bytesWritten.set(0L);
            syncCounter.set(0L);
        } else if (syncAfterWrite && syncCounter.incrementAndGet() > updateAllocatedSizeEveryNthSync.get()) {
            // With the default of 20, the 21st syncAfterWrite write since the last refresh
            // triggers it.
            sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());

            syncCounter.set(0L);
            bytesWritten.set(0L);
        }
        return getResponse();
    }

    /**
     * Checks the expected block versions sent with the write against the stored block versions.
     */
    private void verifyBlockVersions(BlockWriteData blockData)
            throws BlockCorruptionException, ErrorResponseException, IOException {

        // Each block carrying an expected version must match its stored entry, a missing entry
        // counting as version 0; for a new object (version 0) any positive expectation fails
        // without a disk read. Examples: expected 3 against stored 3 passes, expected 0 with no
        // valid entry passes, expected 2 against 3 fails with BLOCK_VERSION_MISMATCH.
        if (!blockData.hasExpectedVersions()) {
            // no version information sent
            return;
        }

        final boolean newObject =
                objectVersions.getVersion(blockData.getObjectNumber()) == 0;

        for (BlockMetadata blockMetaData : blockData) {
            if (!blockMetaData.hasExpectedBlockVersion()) {
                continue;
            }

            if (newObject) {
                if (blockMetaData.getExpectedBlockVersion() > 0) {
                    throw new ErrorResponseException(
                            RPC$ErrorType.BLOCK_VERSION_MISMATCH,
                            "Expected version %d for block %d in object %d for none-existent block.",
                            blockMetaData.getExpectedBlockVersion(),
                            blockMetaData.getNumber(), blockData.getObjectNumber());
                }
            } else {
                // look up the block version in the file
                BlockMetadata existingBlock = readBlockMetadata(
                        blockData.getObjectNumber(), blockMetaData.getNumber(),
                        blockMetaData.getExpectedBlockVersion() > 0);
                if ((existingBlock == null && blockMetaData.getExpectedBlockVersion() > 0)
                        || (existingBlock != null && blockMetaData.getExpectedBlockVersion()
                        != existingBlock.getVersion())) {
                    throw new ErrorResponseException(
                            RPC$ErrorType.BLOCK_VERSION_MISMATCH,
                            "Expected version %d for block %d in object %d but was %d.",
                            blockMetaData.getExpectedBlockVersion(),
                            blockMetaData.getNumber(), blockData.getObjectNumber(),
                            existingBlock == null ? 0L : existingBlock.getVersion());
                }
            }
        }
    }

    /**
     * Stores only increasing epochs, without syncing, and returns false for an equal or older one.
     * Example: stored 5, request 5 returns false; request 6 is written and returns true.
     */
    @Override
    public boolean updateTruncateEpoch(long truncateEpoch) {
        if (fileMetadata.getTruncateEpoch() >= truncateEpoch) {
            return false;
        }
        Storage$FileVersionMetadata newFileMetaData =
                fileMetadata.toBuilder().setTruncateEpoch(truncateEpoch).build();
        metadataFile.writeFileMetadata(newFileMetaData);
        fileMetadata = newFileMetaData;
        return true;
    }

    /**
     * Writes a contiguous run of aligned blocks: all their entries in one write, then the data in
     * one positioned write. The previous end of file is captured first, so a write failing with
     * CallErrorException can be reverted.
     */
    @SneakyThrows
    private void writeSingleRange(BlockWriteData blockData, ReusableBuffer undeletedPayloadBuffer) {
        final long objNumber = blockData.getObjectNumber();
        final long prevLogicalSize = sizeTracker.getLogicalFileSizeBytes();
        final long prevLastObject = sizeTracker.getLastObjectNumber();
        final int prevLastBlock = sizeTracker.getLastBlockNumber();
        final int prevSizeOfLastBlock = sizeTracker.getLastBlockSize();

        final long writeStart = blockOffset(objNumber, blockData.getFirstBlock().getNumber());
        final long writeEnd;

        final int bufferReserved = undeletedPayloadBuffer.remaining();
        final int oldPosition = undeletedPayloadBuffer.position();

        final BlockMetadata block = blockData.getLastBlock();
        // Persistent-length files must supply whole blocks here; the alignment checks in write and
        // writeAndTruncate already require this.
        Preconditions.checkArgument(!persistentBlockLength || bufferReserved % blockSize == 0,
                "Unexpected short block for file with persistent block length");

        writeEnd = writeStart + bufferReserved;

        try {
            // Block metadata goes to disk before the data it describes.
            writeObjectMetadata(blockData, false);
            RequestTrace.mark("FileOnDiskSeparateCrc:wroteMetadata");

            final int dataBytesWritten = dataFile.write(undeletedPayloadBuffer.getBuffer(), writeStart);
            // A short write raises IOException, which is not reverted; only CallErrorException
            // reaches the revert below.
            if (dataBytesWritten != bufferReserved) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Underlying filesystem did not write all data: file:%s o:%d first_b:%d "
                                + "bytes_wr:%d bytes_expected:%d", fileName,
                        objNumber, blockData.getFirstBlock().getNumber(), dataBytesWritten, bufferReserved);
                shortWritesMetric.increment();
                throw new IOException("Underlying filesystem did not write all data");
            }

            // Logical size of the last block: the client's length when it declares a short block
            // over whole-block data, else the remainder of the bytes written, or a full block.
            // With 4096-byte blocks: 8192 bytes and declared length 100 give 100; 5000 bytes give
            // 904; 8192 bytes without a shorter length give 4096.
            final int updSizeOfLastBlock;
            if (block.hasLength() && block.getLength() < blockSize &&
                    dataBytesWritten % blockSize == 0) {
                updSizeOfLastBlock = block.getLength();
            } else {
                updSizeOfLastBlock = dataBytesWritten % blockSize == 0 ? blockSize
                        : dataBytesWritten % blockSize;
            }
            // The tracked end of file only moves when the written block reaches the previous
            // logical size; writes inside the file leave it alone. Example: previous size 500000
            // and a write ending at 262144 keep 500000.
            if (objNumber * objectSize + block.getNumber() * blockSize + blockSize
                    >= prevLogicalSize) {
                sizeTracker.updateEndOfFile(fileMetadata.getTruncateEpoch(), objNumber,
                        block.getNumber(), updSizeOfLastBlock, dataBytesWritten);
            }

            // reset buffer to same positions we got it with
            undeletedPayloadBuffer.position(oldPosition);
            undeletedPayloadBuffer.limit(oldPosition + bufferReserved);

        } catch (CallErrorException e) {
            // Revert target: the end of the previous last block (a full block with persistent
            // lengths, else its recorded size), or 0 when the file had no object. Example without
            // persistent lengths: previous last object 2, block 3, size 100 gives blockOffset(2,
            // 3) + 100.
            final long revertedWriteOffset = prevLastObject < 0 ? 0 : blockOffset(prevLastObject,
                    prevLastBlock) + (persistentBlockLength ? blockSize : prevSizeOfLastBlock);

            throw revertFailedWrite(blockData, revertedWriteOffset, prevLastObject,
                    prevLastBlock, prevSizeOfLastBlock, writeEnd, e);
        }
    }

    /**
     * Writes one full object: the block entries are serialized into a buffer the size of the
     * metadata area and written together with the payload in a single vectored write starting at
     * the object.
     */
    @SneakyThrows
    private void writeFullObject(BlockWriteData blockData, ReusableBuffer undeletedPayloadBuffer) {
        assert undeletedPayloadBuffer.remaining() == objectSize;
        Preconditions.checkArgument(blockData.size() == blocksPerObject());
        Preconditions.checkArgument(blockData.getFirstBlock().getNumber() == 0);

        final int oldPosition = undeletedPayloadBuffer.position();
        final long objNumber = blockData.getObjectNumber();
        final long prevLogicalSize = sizeTracker.getLogicalFileSizeBytes();
        final long prevLastObject = sizeTracker.getLastObjectNumber();
        final int prevLastBlock = sizeTracker.getLastBlockNumber();
        final int prevSizeOfLastBlock = sizeTracker.getLastBlockSize();

        final long writeStart = objectOffset(objNumber);
        final long dataWriteStart = blockOffset(objNumber, 0);
        ReusableBuffer metaBuffer = null;

        final long writeEnd = dataWriteStart + objectSize;

        try {
            // The metadata area size, for example 4096 when all entries fit in one block.
            final int metadataOffset = (int) (dataWriteStart - writeStart);
            metaBuffer = BufferPool.allocate(metadataOffset);
            blockData.writeMetadata(metaBuffer, false);
            assert metaBuffer.position() > 0;
            metaBuffer.position(0);

            // Write metadata & data in a single vectored IO
            final int bytesWritten = dataFile.writeVectored(
                    new ByteBuffer[]{metaBuffer.getBuffer(), undeletedPayloadBuffer.getBuffer()},
                    writeStart);
            // Payload bytes are the total written minus the metadata area.
            final int dataBytesWritten = bytesWritten - metadataOffset;

            if (dataBytesWritten != objectSize) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Underlying filesystem did not write all data during a full object write: "
                                + "file:%s o:%d first_b:%d bytes_wr:%d data_wr:%d bytes_expected:%d",
                        fileName, objNumber, blockData.getFirstBlock().getNumber(), bytesWritten,
                        dataBytesWritten, objectSize);
                shortWritesMetric.increment();
                throw new IOException(
                        "Underlying filesystem did not write all data during a full object write");
            }

            final int updSizeOfLastBlock;
            final BlockMetadata lastBlock = blockData.getLastBlock();
            if (dataBytesWritten % blockSize == 0 && lastBlock.hasLength()
                    && lastBlock.getLength() < blockSize) {
                updSizeOfLastBlock = lastBlock.getLength();
            } else {
                updSizeOfLastBlock = dataBytesWritten % blockSize == 0 ?
                        blockSize : dataBytesWritten % blockSize;
            }

            // Same end-of-file rule as writeSingleRange, with the end of the object as the written
            // end.
            if (objNumber * objectSize + objectSize >= prevLogicalSize) {
                sizeTracker.updateEndOfFile(fileMetadata.getTruncateEpoch(),
                        objNumber, lastBlock.getNumber(), updSizeOfLastBlock, dataBytesWritten);
            }

            // reset buffer to same positions we got it with
            undeletedPayloadBuffer.position(oldPosition);
            undeletedPayloadBuffer.limit(oldPosition + objectSize);

        } catch (CallErrorException e) {
            final long revertedWriteOffset = prevLastObject < 0 ? 0 : blockOffset(prevLastObject,
                    prevLastBlock) + (persistentBlockLength ? blockSize : prevSizeOfLastBlock);

            throw revertFailedWrite(blockData, revertedWriteOffset, prevLastObject,
                    prevLastBlock, prevSizeOfLastBlock, writeEnd, e);
        } finally {
            // The metadata buffer returns to the pool on every path, failures included.
            BufferPool.free(metaBuffer);
        }
    }

    /**
     * Per-block write for partial, unaligned, deallocated or padding blocks, walking blockData and
     * the payload together. Partial blocks are merged with their old contents and get a recomputed
     * CRC, short last blocks of persistent-length files are zero-padded to full blocks,
     * deallocated blocks of a new object are hole-punched, and padding blocks get metadata only.
     */
    @SneakyThrows
    private void writeBlocks(BlockWriteData blockData, ReusableBuffer undeletedPayloadBuffer) {
        individualBlockWritesMetric.add(1L);

        final long objectNumber = blockData.getObjectNumber();
        final long prevLogicalSize = sizeTracker.getLogicalFileSizeBytes();
        final long prevLastObject = sizeTracker.getLastObjectNumber();
        final int prevLastBlock = sizeTracker.getLastBlockNumber();
        final int prevSizeOfLastBlock = sizeTracker.getLastBlockSize();
        final int bufferStart = undeletedPayloadBuffer.position();
        final int bufferEnd = undeletedPayloadBuffer.limit();
        // Objects at or after the last known object count as new; only there may deallocated
        // blocks be punched instead of written.
        final boolean isNewObject = objectNumber >= objectVersions.getLastObjectNumber();

        long writeEnd = 0;
        int maxBlockNumber = 0;
        int sizeOfLastBlock = 0;
        // Cursor into the payload marking where the next block's bytes start.
        int nextBufferChunkStart = bufferStart;

        // buffers for partial blocks; allocated lazily
        ReusableBuffer largerBlockBuffer = null;
        ReusableBuffer shorterBlockBuffer = null;

        try {
            int dataWriteSize = 0;
            for (BlockMetadata b : blockData) {
                // A deallocated block must carry zeroCrc, the CRC of an all-zero block.
                Preconditions.checkArgument(!b.isDeallocated() || b.getCrc() == zeroCrc,
                        "Deallocate with non-zero CRC for block " + b.getNumber());

                // A partial block keeps the old bytes before offsetInBlock, so they must be read
                // and merged.
                final boolean oldBlockNeedsRewrite = b.isPartial();
                final int readOldDataLength = oldBlockNeedsRewrite ? b.getOffsetInBlock() : 0;
                final long blockStartOffset = blockOffset(objectNumber, b.getNumber());
                // Example: blockSize 4096, offsetInBlock 1000 and 5000 payload bytes left take
                // 3096 bytes for this block.
                final int currentBlockBytes = Math.min(blockSize - readOldDataLength,
                        bufferEnd - nextBufferChunkStart);

                assert currentBlockBytes > 0;
                assert nextBufferChunkStart >= undeletedPayloadBuffer.position();

                // prepare the new data payload
                undeletedPayloadBuffer.limit(nextBufferChunkStart + currentBlockBytes);
                undeletedPayloadBuffer.position(nextBufferChunkStart);

                int developedDataPayloadSize;
                final int presumedBlockCrc;
                if (oldBlockNeedsRewrite) {
                    // merge the new data into the old block data
                    final int newDataPayloadEnd = readOldDataLength + currentBlockBytes;
                    assert newDataPayloadEnd <= blockSize;
                    if (largerBlockBuffer == null) {
                        largerBlockBuffer = BufferPool.allocate(blockSize);
                    } else {
                        largerBlockBuffer.position(0);
                        largerBlockBuffer.limit(blockSize);
                    }
                    // Reads up to a full block of old data; fewer bytes mean the file ends inside
                    // the block.
                    final int readOldDataSize = dataFile.read(
                            largerBlockBuffer.getBuffer(), blockStartOffset);
                    assert readOldDataSize >= 0;
                    largerBlockBuffer.position(0);
                    largerBlockBuffer.limit(readOldDataSize);
                    assert readOldDataSize == largerBlockBuffer.limit();

                    BlockMetadata existingBlockMeta = readBlockMetadata(objectNumber, b.getNumber(), false);
                    // Old bytes without a valid entry cannot be verified, so they are replaced
                    // with zeros instead of merged.
                    if (readOldDataSize > 0 && existingBlockMeta == null) {
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "Overwriting block data for a "
                                        + "block without metadata (o:%d blck:%d file:'%s' blck_length:%d)",
                                objectNumber, b.getNumber(), fileName, readOldDataSize);
                        zeroFill(readOldDataSize, largerBlockBuffer);
                    } else if (existingBlockMeta != null) {
                        // verify the read data
                        verifyCrc(objectNumber, blockData.getObjectVersion(),
                                existingBlockMeta.getNumber(), 0, existingBlockMeta.getLength(),
                                largerBlockBuffer, existingBlockMeta.getCrc());
                    }

                    // The merge buffer must reach the end of the new data, and bytes between the
                    // read end and offsetInBlock are zeroed. Example: 600 bytes read, offset 1000
                    // and 3096 new bytes zero bytes 600 to 999 and set the limit to 4096.
                    if (readOldDataSize < newDataPayloadEnd) {
                        if (readOldDataSize < readOldDataLength) {
                            // zero-pad up to the old length if less data was read
                            largerBlockBuffer.limit(readOldDataLength);
                            zeroFill(readOldDataSize, largerBlockBuffer);
                        }
                        largerBlockBuffer.limit(newDataPayloadEnd);
                    }

                    largerBlockBuffer.position(readOldDataLength);

                    // overwrite the old data with the new data
                    largerBlockBuffer.put(undeletedPayloadBuffer);
                    largerBlockBuffer.position(0);

                    assert (largerBlockBuffer.remaining() >= newDataPayloadEnd);
                    // The CRC covers the merged block as it will be written.
                    presumedBlockCrc = computeCrc(largerBlockBuffer.remaining(), largerBlockBuffer);
                    assert largerBlockBuffer.position() == 0;
                    assert largerBlockBuffer.remaining() >= newDataPayloadEnd;
                    developedDataPayloadSize = largerBlockBuffer.remaining();
                } else {
                    // Whole-block writes keep the client's CRC.
                    presumedBlockCrc = b.getCrc();
                    developedDataPayloadSize = currentBlockBytes;
                }
                // True when this block takes the last payload bytes; only such a block may be a
                // short tail.
                final boolean writeUnderFilledBlock =
                        nextBufferChunkStart + currentBlockBytes >= bufferEnd;

                nextBufferChunkStart += currentBlockBytes;

                // A short tail of a persistent-length file must become a full block on disk.
                final boolean currentBlockIsUnderfilled = persistentBlockLength
                        && developedDataPayloadSize % blockSize > 0;
                assert oldBlockNeedsRewrite || !b.hasLength()
                        || b.getLength() <= developedDataPayloadSize;

                final int actualDataLength = b.hasLength()
                        ? b.getLength() : developedDataPayloadSize;

                // Entries about to be modified are copied, so the caller's blockData stays
                // unchanged.
                if (oldBlockNeedsRewrite || currentBlockIsUnderfilled) {
                    b = b.copy();
                }

                if (oldBlockNeedsRewrite) {
                    b.setCrc(presumedBlockCrc);
                }

                ReusableBuffer blockBuffer;
                // Merged short tail: the merge buffer is padded to a full block and the entry
                // keeps the logical length.
                if (oldBlockNeedsRewrite && currentBlockIsUnderfilled) {
                    assert !b.isPadding();
                    blockBuffer = largerBlockBuffer;
                    blockBuffer.limit(blockSize);
                    zeroFill(developedDataPayloadSize, blockBuffer);
                    developedDataPayloadSize = blockSize;
                    b.setLength(actualDataLength);
                } else if (currentBlockIsUnderfilled) {
                    assert !b.isPadding();
                    assert writeUnderFilledBlock;
                    final int availableBufferSize =
                            bufferEnd + (blockSize - currentBlockBytes);
                    if (availableBufferSize > undeletedPayloadBuffer.capacity()) {
                        // Copy the data to a buffer with enough space for padding to a full block.
                        assert undeletedPayloadBuffer.remaining() == currentBlockBytes;
                        shortWriteMemcopyMetric.increment();
                        if (shorterBlockBuffer == null) {
                            shorterBlockBuffer = BufferPool.allocate(blockSize);
                        } else {
                            shorterBlockBuffer.position(0);
                            shorterBlockBuffer.limit(blockSize);
                        }
                        blockBuffer = shorterBlockBuffer;
                        blockBuffer.put(undeletedPayloadBuffer);
                        blockBuffer.flip();
                        blockBuffer.limit(blockSize);
                        zeroFill(currentBlockBytes, blockBuffer);
                    } else {
                        blockBuffer = undeletedPayloadBuffer;
                        blockBuffer.limit(availableBufferSize);
                        zeroFill(bufferEnd, blockBuffer);
                    }
                    developedDataPayloadSize = blockSize;
                    b.setLength(actualDataLength);
                } else {
                    blockBuffer = oldBlockNeedsRewrite ? largerBlockBuffer : undeletedPayloadBuffer;
                }

                // End of the data written so far, used as the revert bound.
                writeEnd = blockStartOffset + developedDataPayloadSize;
                // Entry first, then data, as in the other write paths.
                writeBlockMetadata(objectNumber, b);

                // Inside a new object, a deallocated block that is not the tail is punched rather
                // than written and does not move the end of file.
                if (b.isDeallocated() && isNewObject && !writeUnderFilledBlock) {
                    assert !oldBlockNeedsRewrite :
                            "unaligned hole punching is not supported";

                    punchHole(blockStartOffset, (long) blockSize);
                    continue;
                }

                // Padding blocks only get their entry; real blocks are written and move the
                // tracked end to this block and its logical length.
                if (!b.isPadding()) {
                    final int written = dataFile.write(blockBuffer.getBuffer(), blockStartOffset);
                    dataWriteSize += written;

                    if (written != developedDataPayloadSize) {
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "Underlying filesystem did not write entire block: file:%s o:%d b:%d "
                                        + "bytes_wr:%d bytes_expected:%d",
                                fileName, objectNumber, b.getNumber(), written, developedDataPayloadSize);
                        shortWritesMetric.increment();
                        throw new IOException("Underlying filesystem did not write complete block");
                    }
                    maxBlockNumber = b.getNumber();
                    sizeOfLastBlock = actualDataLength;
                }
            }

            // Same end-of-file rule as the other write paths, using the highest data block
            // written.
            if (objectNumber * objectSize + maxBlockNumber * blockSize + blockSize
                    >= prevLogicalSize) {
                sizeTracker.updateEndOfFile(fileMetadata.getTruncateEpoch(), objectNumber,
                        maxBlockNumber, sizeOfLastBlock, dataWriteSize);
            }

            // reset buffer to same positions we got it with
            undeletedPayloadBuffer.position(bufferStart);
            undeletedPayloadBuffer.limit(bufferEnd);

        } catch (final CallErrorException e) {
            final long revertedWriteOffset = prevLastObject < 0 ? 0 : blockOffset(prevLastObject,
                    prevLastBlock) + (persistentBlockLength ? blockSize : prevSizeOfLastBlock);

            throw revertFailedWrite(blockData, revertedWriteOffset, prevLastObject,
                    prevLastBlock, prevSizeOfLastBlock, writeEnd, e);
        } finally {
            BufferPool.free(largerBlockBuffer);
            BufferPool.free(shorterBlockBuffer);
        }
    }

    /**
     * Reverts a failed write if the device ran out of space.
     *
     * @param blockData the metadata of the blocks of the failed write
     * @param writePosToRevert the offset to truncate the data file to
     * @param logicFileLenToRevert the end offset of the failed write
     * @param e the reason for reverting
     * @return the exception to be thrown to indicate the original error
     */
    IOException revertFailedWrite(BlockWriteData blockData, long writePosToRevert,
            long objectToRevert, int maxBlockNumberToRevert, int sizeOfLastBlockToRevert,
            long logicFileLenToRevert, CallErrorException e) {
        // Only ENOSPC is reverted; any other CallErrorException is returned unchanged for the
        // caller to throw. Under the instance lock every block of the write gets a fresh entry,
        // the data file is cut back unless it grew beyond this write, the size tracker is reset,
        // and the object version is recomputed from the remaining entries.
        assert !blockData.isEmpty();
        Preconditions.checkArgument(writePosToRevert >= 0);
        Preconditions.checkArgument(logicFileLenToRevert >= 0);
        Preconditions.checkArgument(blockData.getObjectNumber() >= 0);

        // 28: ENOSPC
        if (e.getErrno() == 28) {
            CallErrorException revertedException;
            synchronized (this) {
                final BlockMetadata deallocatedBlock = new BlockMetadata(blockSize, persistentBlockLength);
                for (final BlockMetadata d : blockData) {
                    try {
                        Preconditions.checkArgument(d.getNumber() >= 0);
                        deallocatedBlock.setNumber(d.getNumber());
                        writeBlockMetadata(blockData.getObjectNumber(), deallocatedBlock);
                    } catch (final Exception ex) {
                        // A failed entry rewrite is logged and the remaining blocks are still
                        // processed.
                        Logging.logError(this, "Reverting failed write failed, NOT REVERTED", ex);
                    }
                }

                // don't shrink if the file has grown beyond this write
                if (dataFile.size() <= logicFileLenToRevert) {
                    // Example: a write ending at 270336 in a file of 270336 bytes is cut back to
                    // writePosToRevert; had another write extended the file to 300000, the length
                    // would stay.
                    try {
                        dataFile.truncate(writePosToRevert);
                        sizeTracker.resetEndOfFile(fileMetadata.getTruncateEpoch(), objectToRevert,
                                maxBlockNumberToRevert, sizeOfLastBlockToRevert, dataFile.getAllocatedSize());
                    } catch (final Exception ex) {
                        Logging.logError(this, "Reverting failed write failed, NOT TRUNCATED", ex);
                    }
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "No space left on device reported by OS. "
                                    + "Failed append write was reverted for file %s "
                                    + "(o:%d #blocks:%d, len:%s, len':%d)",
                            fileName, blockData.getObjectNumber(), blockData.size(),
                            logicFileLenToRevert, writePosToRevert);
                } else {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "No space left on device reported by OS."
                            + " Failed write was reverted for file %s (o:%d #blocks:%d)",
                            fileName, blockData.getObjectNumber(), blockData.size());
                }

                // With objectVersionFromMeta false the entries are taken as they are: a missing
                // area yields 0 and no CRC is checked. The commit id is kept.
                final long objectVersion = recoverObjectVersion(
                        blockData.getObjectNumber(), false, 0);
                if (objectVersions.hasCommitIds()) {
                    objectVersions.setVersionAndCommitId(blockData.getObjectNumber(),
                            objectVersion, objectVersions.getCommitId(blockData.getObjectNumber()));
                } else {
                    objectVersions.setVersion(blockData.getObjectNumber(), objectVersion);
                }

                // A fresh exception replaces the original and states that the write was reverted.
                revertedException = new CallErrorException(28, "No space left on device. Write reverted.");
            }
            return revertedException;
        }
        return e;
    }

    /**
     * Deallocates a contiguous range of blocks of an object.
     */
    private void deallocateObjectBlocks(BlockWriteData blockData)
            throws IOException {
        // Contiguous deallocation: all entries are written in one call, the data range is
        // hole-punched, and padBlock keeps the file length covering the last block.
        long writeStart = blockOffset(blockData.getObjectNumber(),
                blockData.getFirstBlock().getNumber());
        long length = blockData.size() * blockSize;

        for (BlockMetadata b : blockData) {
            assert !b.isPartial();
            assert b.getCrc() == zeroCrc :
                    "Deallocate with non-zero CRC for block " + b.getNumber();
        }

        writeObjectMetadata(blockData, true /* deallocateBlocks */);

        punchHole(writeStart, length);

        padBlock(blockData.getObjectNumber(), blockData.getLastBlock().getNumber());
    }

    /**
     * Writes a zero block at the given block if it is at or behind the current end of file.
     */
    private void padBlock(long objectNumber, int lastBlockNumber) throws IOException {
        // Punched holes keep the file size, so a deallocation at or past the end of file would not
        // extend the file; then a zero block is written at the last deallocated block and tracked
        // as a full block. Example: end at object 2 block 5; deallocating object 2 block 3 returns
        // early, while object 2 block 7 or object 3 gets a zero block.
        if (objectNumber < sizeTracker.getLastObjectNumber()) {
            return;
        }
        if ((objectNumber == sizeTracker.getLastObjectNumber()) &&
                (lastBlockNumber < sizeTracker.getLastBlockNumber())) {
            return;
        }

        ReusableBuffer emptyBlock = null;
        try {
            emptyBlock = BufferPool.allocate(blockSize);
            zeroFill(0, emptyBlock);
            final long blockStartOffset = blockOffset(objectNumber, lastBlockNumber);
            final int bytesWritten = dataFile.write(emptyBlock.getBuffer(), blockStartOffset);

            if (bytesWritten != blockSize) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Underlying filesystem did not write entire block: file:%s o:%d b:%d "
                                + "bytes_wr:%d bytes_expected:%d", fileName,
                        objectNumber, lastBlockNumber, bytesWritten, blockSize);
                shortWritesMetric.increment();
                throw new IOException("Underlying filesystem did not write complete block");
            }

            sizeTracker.updateEndOfFile(fileMetadata.getTruncateEpoch(),
                    objectNumber, lastBlockNumber, blockSize, bytesWritten);
        } finally {
            BufferPool.free(emptyBlock);
        }
    }

    /**
     * Deallocates the blocks individually.
     */
    private void deallocateBlocks(BlockWriteData blockData)
            throws IOException {
        // Scattered deallocation: each entry is marked deallocated (in the caller's own entry),
        // written and its block punched, followed by padBlock as in the contiguous case.
        for (BlockMetadata b : blockData) {
            assert !b.isPartial();
            assert b.getCrc() == zeroCrc :
                    "Deallocate with non-zero CRC for block " + b.getNumber();

            if (!b.isDeallocated()) {
                b.setDeallocated(true);
            }
            long writeStart = blockOffset(blockData.getObjectNumber(),
                    b.getNumber());

            writeBlockMetadata(blockData.getObjectNumber(), b);

            punchHole(writeStart, (long) blockSize);
        }

        padBlock(blockData.getObjectNumber(), blockData.getLastBlock().getNumber());
    }

    // read operations

    @Override
    public ObjectReadResult read(long objectNumber, int offset, int length,
            boolean computeCrc, boolean rebuild, boolean merged,
            STORAGESERVICE$ReadEcOptions ecOptions, GlobalTypes$OSDWriteResponse response, LatencyTimer readTimer)
            throws CommitIdMismatchException, ErrorResponseException {

        // Checks alignment and the expected size state; EC reads require the expected object
        // commit id to equal the stored one exactly. One retry is allowed for short reads, and
        // rebuild attaches the current size state to the result.
        checkAlignment(objectNumber, length);
        checkResponse(response);

        final long commitId = objectVersions.getCommitId(objectNumber);
        if (ecOptions != null) {
            RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                    "Not an EC file.", new Object[0]);
            if (!ecOptions.hasExpectedObjectCommitId()) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "EC reads require an object commit id.");
            }
            if (commitId != ecOptions.getExpectedObjectCommitId()) {
                throw new CommitIdMismatchException(objectNumber, commitId,
                        ecOptions.getExpectedObjectCommitId());
            }
        }

        final ObjectReadResult result = readBlocks(objectNumber, offset, length,
                computeCrc, objectVersions.getVersion(objectNumber), commitId, false, merged,
                1 /* retries */, readTimer);
        // A persistent-length file must also return block-aligned data.
        checkAlignment(objectNumber, result.getDataLength());
        if (rebuild) {
            result.setResponse(getResponse());
        }
        return result;
    }

    /**
     * Reads the data and the block metadata of the requested blocks of an object.
     *
     * @param computeCrc verify the data against the stored CRCs
     * @param merged if set, the tracked end of file is not used to detect short reads and no
     *         error metrics are counted for them
     */
    @SneakyThrows
    protected ObjectReadResult readBlocks(long objectNumber, long offset, int length,
            boolean computeCrc, long objectVersion, long commitId, boolean merged,
            boolean allowAlignedReads, int retries,
            LatencyTimer requestTrackingOrDirectReadTimer) {
        // Both buffers are freed in finally unless ownership of blockData passed to the result.
        ReusableBuffer blockData = null;
        ReusableBuffer blockMetaData = null;
        try {
            assert objectNumber >= 0;
            assert offset >= 0;
            Preconditions.checkArgument(length >= 0);
            Preconditions.checkArgument(length % blockSize == 0,
                    "Requested unaligned read of " + length + " bytes for block size " + blockSize);

            // An empty read returns version and commit id without blocks or data.
            if (length == 0) {
                return new ObjectReadResult(objectVersion, commitId);
            }

            final int firstBlockNumber = blockIndexOf(offset);
            // Number of requested blocks; length is block aligned, so this equals length /
            // blockSize.
            final int metaDataSizeForRead = length / blockSize +
                    (length % blockSize > 0 ? 1 : 0);
            final long readOffset = blockOffset(objectNumber, firstBlockNumber);

            final List result = Lists.newArrayListWithCapacity(metaDataSizeForRead);

            // ensure we don't read too far
            Preconditions.checkArgument(firstBlockNumber * blockSize + length <= objectSize,
                    "Read longer than object: " + (firstBlockNumber * blockSize + length) + " vs " + objectSize);

            // -2 marks a file length that was not queried.
            long fileLength = -2L;
            boolean shortMetadataRead = false;

            blockData = BufferPool.allocate(length);

            // Tracked end of file; with merged set both are -1, which makes isEarlier false for
            // any real object and disables the short-read check below.
            final long maxObjectNumber = merged ? -1L : sizeTracker.getLastObjectNumber();
            // Bytes in the last object, for example last block 3 with 100 bytes gives 3 * 4096 +
            // 100 = 12388.
            final long maxObjectSize = merged ? -1L : sizeTracker.getLastBlockNumber() * blockSize +
                    sizeTracker.getLastBlockSize();
            int octetsRead;
            // Reading from the object start brings metadata area and data in one vectored read.
            if (offset == 0) {
                // read the metadata area and the data in one IO
                final long objectStart = objectOffset(objectNumber);
                final int metadataLength = (int) (readOffset - objectStart);
                assert metadataLength > 0 : metadataLength;
                blockMetaData = BufferPool.allocate(metadataLength);
                if (requestTrackingOrDirectReadTimer != null) {
                    requestTrackingOrDirectReadTimer.start();
                }
                final int totalBytesRead = dataFile.readVectored(blockMetaData.getBuffer(),
                        blockData.getBuffer(), objectStart);
                assert totalBytesRead >= 0;
                // Data bytes are the total minus the metadata area.
                octetsRead = totalBytesRead - metadataLength;
                blockMetaData.flip();
                blockData.flip();
                Preconditions.checkState(blockData.remaining() <= length,
                        "(f:%s) Number of read bytes %d exceeds allocated buffer limit %d. Garbage was read!",
                        fileName, blockData.remaining(), length);
                if (requestTrackingOrDirectReadTimer != null) {
                    requestTrackingOrDirectReadTimer.stop();
                }
                // Nothing read means the object lies beyond the end of the file, so the result is
                // empty.
                if (totalBytesRead <= 0) {
                    return new ObjectReadResult(objectVersion, commitId, result, null);
                }
                // The read ended inside the metadata area: if the file also ends there, the object
                // counts as absent; otherwise the device returned less than the file holds.
                if (totalBytesRead < metadataLength) {
                    assert totalBytesRead > 0;
                    fileLength = dataFile.size();
                    if (fileLength <= objectStart + totalBytesRead) {
                        return new ObjectReadResult(objectVersion, commitId, result, null);
                    }
                    shortMetadataRead = true;
                } else {
                    assert totalBytesRead >= metadataLength;
                }
            } else {
                // At later offsets only the entries of the requested blocks are read, from
                // entryOffset(firstBlockNumber), followed by a separate data read.
                blockMetaData = BufferPool.allocate(BlockMetadata.metadataSize(metaDataSizeForRead));
                final long metaDataReadOffset = objectOffset(objectNumber)
                        + BlockMetadata.entryOffset(firstBlockNumber);
                final LatencyTimer readTimer = deviceReadMetadataLatency.startTimer();
                final int metaDataBytesRead = dataFile.read(blockMetaData.getBuffer(), metaDataReadOffset);
                readTimer.stop();
                blockMetaData.flip();
                // Same absent-versus-short decision as above, for the separate metadata read.
                if (metaDataBytesRead < blockMetaData.capacity()) {
                    fileLength = dataFile.size();
                    if (fileLength <= metaDataReadOffset + BlockMetadata.metadataSize(blocksPerObject())) {
                        return new ObjectReadResult(objectVersion, commitId, result, null);
                    }
                    shortMetadataRead = true;
                }
                if (requestTrackingOrDirectReadTimer != null) {
                    requestTrackingOrDirectReadTimer.start();
                }
                octetsRead = dataFile.read(blockData.getBuffer(), readOffset);
                assert octetsRead >= 0;
                blockData.flip();
                Preconditions.checkState(blockData.remaining() <= length,
                        "(f:%s) Number of read bytes %d exceeds allocated buffer limit %d. Garbage was read!",
                        fileName, blockData.remaining(), length);
                if (requestTrackingOrDirectReadTimer != null) {
                    requestTrackingOrDirectReadTimer.stop();
                }
            }

            // Short read: metadata short although the file is longer, or data shorter than
            // requested although the tracked end lies beyond what was read. Example: object 1 read
            // from offset 0 returning 8192 bytes while the tracked end is in object 2 is short;
            // with the tracked end at object 1 and 8192 bytes it is not.
            if (shortMetadataRead || (blockData.remaining() < length &&
                    isEarlier(objectNumber, offset + blockData.remaining(),
                            maxObjectNumber, maxObjectSize))) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Read incomplete metadata block whose apparent length is inconsistent "
                                + "with EOF. %s o:%d r:%d o:%d f:%d", fileName,
                        objectNumber, length, readOffset, fileLength);
                shortReadsMetric.add(1L);

                // One recursive retry with one retry fewer left; read() passes 1.
                if (retries > 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Retrying short read: %s o:%d b:%d", fileName, objectNumber);
                    return readBlocks(objectNumber, offset, length, computeCrc, objectVersion,
                            commitId, merged, allowAlignedReads, retries - 1,
                            requestTrackingOrDirectReadTimer);
                }
                // Merged reads skip the error metrics.
                if (!merged) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Irrecoverable short read: %s o:%d", fileName, objectNumber);
                    invalidDataCrcMetric.add(metricTags, 1.0);
                    errorMetric.add(metricTags, 1.0);
                }
                throw new ReadCorruptionException(objectNumber, objectVersion,
                        -1L, -1, 0);
            }

            assert octetsRead >= 0;
            // Blocks that actually have data, ceil(octetsRead / blockSize); for example 5000 bytes
            // give 2.
            final int realMetadataSize = octetsRead /
                    blockSize + (octetsRead % blockSize > 0 ? 1 : 0);

            long maxBlockVersion = -1L;
            Preconditions.checkArgument(blockMetaData.limit() >= BlockMetadata.metadataSize(realMetadataSize));
            int observedBlockNumber = 0;
            final BlockMetadata readMetaData = new BlockMetadata(blockSize, persistentBlockLength);
            // Walks the requested entries; past the blocks with data it goes on only when
            // verifying CRCs or merging, and never past the metadata read. observedBlockNumber
            // counts loop entries from 1.
            for (int i = firstBlockNumber;
                 i < firstBlockNumber + metaDataSizeForRead
                         && (realMetadataSize >= ++observedBlockNumber || computeCrc || merged)
                         && blockMetaData.remaining() > 0;
                 i++) {
                // A partial entry at the end of the metadata buffer counts as corrupted metadata.
                if (blockMetaData.remaining() < BlockMetadata.entrySize()) {
                    errorMetric.add(metricTags, 1.0);
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Incomplete metadata block detected: %s o:%d b:%d", fileName,
                            objectNumber, i);
                    throw new BlockCorruptionException(objectNumber, i, (byte) -1, (byte) 0);
                }

                readMetaData.readFrom(i, blockMetaData);
                // Each entry is protected by an LRC; a mismatch fails the read.
                if (!readMetaData.isValid()) {
                    errorMetric.add(metricTags, 1.0);
                    throw new BlockCorruptionException(objectNumber, i,
                            readMetaData.getExpectedLrc(), readMetaData.getActualLrc());
                }

                if (observedBlockNumber <= realMetadataSize) {
                    // A data block cut short by the end of the read but recorded as full is
                    // reported with the bytes actually read; its length is then set to 0, which
                    // makes verifyCrc below check the full block range.
                    if (observedBlockNumber == realMetadataSize &&
                            (octetsRead % blockSize > 0) && readMetaData.getLength() == blockSize) {
                        // Serve only the available part of the last block.
                        readMetaData.setLength(octetsRead % blockSize);
                        result.add(readMetaData.toReadResult(allowAlignedReads));
                        readMetaData.setLength(0);
                    } else {
                        result.add(readMetaData.toReadResult(allowAlignedReads));
                    }

                    if (readMetaData.getVersion() > maxBlockVersion) {
                        maxBlockVersion = readMetaData.getVersion();
                    }
                }

                // Version 0 with CRC 0 is an entry never written, so no data is expected for it.
                if (readMetaData.getVersion() == 0 && readMetaData.getCrc() == 0) {
                    // unwritten block
                    assert !readMetaData.hasLength();
                } else {
                    // A written entry beyond the data read means data is missing; it is retried
                    // once, then reported as corruption.
                    if (observedBlockNumber > realMetadataSize) {
                        try {
                            fileLength = dataFile.size();
                        } catch (Exception e) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "Cannot read file length on %s: %s", fileName, e);
                        }
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "Missing object data for valid metadata block: %s o:%d b:%d"
                                        + " #MDblocks:%d #blocks:%d v_expected:%d crc_expected:%d"
                                        + " #bytes_rqed:%d #bytes_read:%d offset:%d flen:%d",
                                fileName, objectNumber, i, observedBlockNumber, realMetadataSize,
                                readMetaData.getVersion(), readMetaData.getCrc(), length,
                                octetsRead, readOffset, fileLength);
                        shortReadsMetric.add(1L);

                        if (retries > 0) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "Retrying short read: %s o:%d b:%d", fileName, objectNumber, i);
                            return readBlocks(objectNumber, offset, length, computeCrc,
                                    objectVersion, commitId, merged, allowAlignedReads, retries - 1,
                                    requestTrackingOrDirectReadTimer);
                        }
                        if (!merged) {
                            Logging.logMessage(Logging.LEVEL_ERROR, this,
                                    "Irrecoverable short read: %s o:%d b:%d", fileName,
                                    objectNumber, i);
                            invalidDataCrcMetric.add(metricTags, 1.0);
                            errorMetric.add(metricTags, 1.0);
                        }
                        throw new ReadCorruptionException(objectNumber, objectVersion, i,
                                -1, readMetaData.getCrc());
                    }

                    // The CRC index is relative to the first requested block, matching the layout
                    // of blockData.
                    if (computeCrc) {
                        readCrcComputationsMetric.increment();
                        verifyCrc(objectNumber, objectVersion, i, i - firstBlockNumber,
                                readMetaData.getLength(), blockData, readMetaData.getCrc());
                    }
                }
            }

            // For a whole-object read the highest block version must equal the object version; a
            // lower one fails with OBJECT_VERSION_MISMATCH, a higher one is corrected below.
            if (length == objectSize && maxBlockVersion != objectVersion) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Potentially corrupted object data read from local file '%s' "
                                + "(o:%d ov:%d max_block_v:%d)", fileName, objectNumber,
                        objectVersion, maxBlockVersion);
                readVersionInconsistentMetric.increment();
                if (maxBlockVersion < objectVersion) {
                    throw new ErrorResponseException(RPC$ErrorType.OBJECT_VERSION_MISMATCH,
                            "object %d has expected version %d but the highes block "
                                    + "version is %d", objectNumber, objectVersion,
                            maxBlockVersion);
                }
            }
            // A block version above the object version means the tracked version is outdated, and
            // the result reports the block version; for example object version 4 with a block at 5
            // returns 5.
            if (maxBlockVersion > objectVersion) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "File was likely ungracefully closed, object version was corrected "
                                + "during read. (f:%s o:%d ov:%d max_block_v:%d)",
                        fileName, objectNumber, objectVersion, maxBlockVersion);
                readVersionOutdatedMetric.increment();
                objectVersion = maxBlockVersion;
            }

            // No data bytes: the result carries metadata only, and blockData is freed in finally.
            if (blockData.limit() == 0) {
                return new ObjectReadResult(objectVersion, commitId, result, null);
            }

            // The result takes ownership of blockData; clearing the variable keeps the finally
            // block from freeing it.
            blockData.position(0);
            final ObjectReadResult ret = new ObjectReadResult(objectVersion, commitId, result,
                    blockData);
            // ownership of the buffer is passed to the result
            blockData = null;

            return ret;
        } finally {
            BufferPool.free(blockData);
            BufferPool.free(blockMetaData);
        }
    }

    /**
     * Extends the file to newFileSize and returns the last block of the new end-of-file object,
     * CRC-verified and without retry, along with the new size state. The assertions require a size
     * at least the current one and an end-of-file object at objectVersion. Example with objectSize
     * 131072 and blockSize 4096: 300000 bytes give object 2 and block (299999 - 262144) / 4096 =
     * 9.
     */
    @Override
    public ObjectReadResult truncate(long objectVersion, long newObjectVersion,
            long newTruncateEpoch, long newFileSize, EcOptions ecOptions)
            throws BlockCorruptionException, CommitIdMismatchException, ErrorResponseException, IOException {

        final long truncatedObjectNumber = (newFileSize - 1) / objectSize;
        final long truncatedObjVersion = objectVersions.getVersion(truncatedObjectNumber);
        assert objectVersion == truncatedObjVersion :
                String.format(
                        "truncate to %d of file %s did fail due to unexpected EoF object "
                                + "version %d instead of %d", newFileSize, fileName,
                        truncatedObjVersion, objectVersion);
        assert truncatedObjectNumber >= objectVersions.getLastObjectNumber() :
                String.format(
                        "truncate to %d object number %d is not extending file %s with current "
                                + "last object number %d, size %d and truncate epoch %d; new epoch %d",
                        newFileSize, truncatedObjectNumber, fileName,
                        objectVersions.getLastObjectNumber(), sizeTracker.getLogicalFileSizeBytes(),
                        fileMetadata.getTruncateEpoch(), newTruncateEpoch);
        assert sizeTracker.getLogicalFileSizeBytes() <= newFileSize :
                "truncate to " + newFileSize + " is not extending file " + fileName
                        + " of size " + sizeTracker.getLogicalFileSizeBytes() + ". "
                        + "current epoch " + fileMetadata.getTruncateEpoch()
                        + "; new epoch " + newTruncateEpoch;

        final int lastBlock = (int) ((newFileSize - 1) % objectSize) / blockSize;
        ObjectReadResult previousEoFValues;

        final GlobalTypes$OSDWriteResponse result = truncateExtend(newFileSize,
                newTruncateEpoch, newObjectVersion, truncatedObjVersion, ecOptions);

        // Read the last block of the new EoF object
        previousEoFValues = readBlocks(truncatedObjectNumber, lastBlock * blockSize,
                blockSize, true, objectVersions.getVersion(
                        truncatedObjectNumber), objectVersions.getCommitId(
                        truncatedObjectNumber), false, true, 0, null);
        previousEoFValues.setResponse(result);
        return previousEoFValues;
    }

    // Truncate helper methods

    @Override
    public GlobalTypes$OSDWriteResponse truncateExtend(long newFileSize, long newTruncateEpoch,
            long newObjectVersion, long objectVersion, EcOptions ecOptions)
            throws BlockCorruptionException, CommitIdMismatchException, ErrorResponseException, IOException {
        // Sets the file size and truncate epoch, shrinking or extending. It guards against stale
        // epochs, applies the EC commit-id rules, raises the close condition, cuts the data file,
        // fixes the entry of the new last block and the versions, syncs, records the new epoch and
        // end of file, and finally commits or flushes EC state.
        RpcChecks.checkArgument(newTruncateEpoch > 0
                        || (newTruncateEpoch >= 0 && ecOptions.isRepair()),
                "Invalid truncate epoch %d", new Object[]{newTruncateEpoch});
        RpcChecks.checkArgument(newFileSize >= 0,
                "Invalid truncate size %d", new Object[]{newFileSize});
        RpcChecks.checkArgument(objectVersion >= 0,
                "Invalid previous object version %d", new Object[]{objectVersion});

        // Same stale-epoch handling as writeAndTruncate: an equal epoch only for EC repair,
        // otherwise a newer epoch is required.
        if (! ((newTruncateEpoch == fileMetadata.getTruncateEpoch())
                && (ecOptions != null && ecOptions.isRepair())
                || newTruncateEpoch > fileMetadata.getTruncateEpoch())) {

            final GlobalTypes$OSDWriteResponse expectedOSDWriteResponse = getResponse();
            // in case of a retry, just respond and don't perform the operation again
            if (newTruncateEpoch == expectedOSDWriteResponse.getTruncateEpoch()
                    && newFileSize == expectedOSDWriteResponse.getSizeInBytes()) {
                retriedTruncatesMetric.increment();
            } else {
                reorderedTruncatesMetric.increment();
            }
            return expectedOSDWriteResponse;
        }

        if (ecOptions != null) {
            RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                    "Not an EC file.", new Object[0]);
            // An EC reset empties the file and zeroes the commit id; it must be a repair with all
            // objects restored and without piggy-back commit, and the clean EC state is synced at
            // once.
            if (ecOptions.isRepair() && ecOptions.isReset()) {
                // EC file reset
                RpcChecks.checkArgument(newFileSize == 0,
                        "Invalid size %d on EC file reset.", new Object[]{newFileSize});
                RpcChecks.checkArgument(!ecOptions.isPiggyBackCommit(),
                        "Invalid piggy-back commit attempt on EC file reset.", new Object[0]);
                RpcChecks.checkArgument(ecOptions.isAllObjectsRestored(),
                        "Mandatory all objects restored flag not set for EC file reset.", new Object[0]);

                synchronized (this) {
                    Storage$FileVersionMetadata newFileMetaData =
                            fileMetadata.toBuilder()
                                    .setEcMetadata(
                                            fileMetadata.getEcMetadata().toBuilder()
                                                    .setCommitId(0).setDirty(false))
                                    .build();
                    metadataFile.writeFileMetadata(newFileMetaData);
                    metadataFile.sync();
                    fileMetadata = newFileMetaData;
                }
            } else if (!ecOptions.isRepair()) {
                // Non-repair EC truncates must not request a reset, are refused in repair mode,
                // and a given commit id must exceed the file's.
                RpcChecks.checkArgument(!ecOptions.isReset(),
                        "Mandatory repair overwrite flag not set for EC file reset.", new Object[0]);

                // only repair operations are accepted in repair mode
                if (ecRepairMode) {
                    throw new ErrorResponseException(ecRepairModeError);
                }
                if (ecOptions.hasCommitId()
                        && fileMetadata.getEcMetadata().getCommitId() >= ecOptions.getCommitId()) {
                    throw new CommitIdMismatchException(
                            fileMetadata.getEcMetadata().getCommitId(), ecOptions.getCommitId());
                }

                // No forced sync here, but ensureDirtyEcMetadata syncs anyway when it has to raise
                // the close condition.
                ensureDirtyEcMetadata(false /* fsync */);
            }
        } else {
            // ensure that EC files do not get non-EC writes
            if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Non-EC writes on EC files are forbidden.");
            }
        }

        final long prevFileSize = sizeTracker.getLogicalFileSizeBytes();
        final long prevLastObjectNumber = sizeTracker.getLastObjectNumber();
        final int prevLastBlock = sizeTracker.getLastBlockNumber();
        final int prevLastBlockSize = sizeTracker.getLastBlockSize();
        // Physical end of the previous last block's data, used to detect shrinking.
        final long writeEnd = blockOffset(prevLastObjectNumber, prevLastBlock) + prevLastBlockSize;

        // Example with objectSize 131072 and blockSize 4096: 135000 bytes give last byte 134999,
        // object 1, block 0 and a last-block size of 3928.
        final long lastByteOfFile = newFileSize - 1;
        long truncatedObjectNumber = lastByteOfFile / objectSize;
        final int lastBlock = (int) (lastByteOfFile % objectSize / blockSize);
        final int sizeOfLastBlock = (int) (lastByteOfFile % objectSize + 1 -
                (blockSize * lastBlock));

        // Shrinking records DIRTY_TRUNCATE, so a crash makes recovery reconsider the end-of-file
        // object; extending records DIRTY_WRITE.
        raiseCloseCondition(newFileSize < prevFileSize
                ? Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE
                : Storage$FileVersionMetadata$Condition.DIRTY_WRITE);

        // Size 0 removes every object: the data file keeps only the part before dataOffset and the
        // versions start empty.
        if (newFileSize == 0) {
            assert lastBlock == 0;
            assert sizeOfLastBlock == 0;
            // truncate to zero removes all objects
            dataFile.truncate(dataOffset);

            truncatedObjectNumber = -1;
            objectVersions = new ObjectVersions(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS);
        } else {
            assert sizeOfLastBlock <= blockSize && sizeOfLastBlock >= 0 :
                    "assertion failed with sizeOfLastBlock=" + sizeOfLastBlock;

            final long eofObjectVersion = objectVersions.getVersion(truncatedObjectNumber);
            // If the stored end-of-file version matches the caller's objectVersion it is replaced
            // by newObjectVersion, otherwise the stored version stays. Example: stored 4,
            // objectVersion 4, newObjectVersion 6 gives 6; stored 5 gives 5.
            final long prevVersion = eofObjectVersion == objectVersion ? newObjectVersion : eofObjectVersion;

            // with persistent block length the new EoF block is padded to a full block
            final boolean truncateNextBlock = persistentBlockLength
                    && sizeOfLastBlock < blockSize && prevVersion > 0;

            // With persistent lengths an existing short last block is kept as a full padded block.
            // Example: a last-block size of 100 cuts at block start + 4096 with persistent lengths
            // and at + 100 without.
            final long fileOffset;
            if (truncateNextBlock) {
                fileOffset = blockOffset(truncatedObjectNumber, lastBlock) + blockSize;
            } else {
                fileOffset = blockOffset(truncatedObjectNumber, lastBlock) + sizeOfLastBlock;
            }

            dataFile.truncate(fileOffset);
            // Deallocate all higher blocks in the same object
            if (fileOffset < writeEnd) {
                // When the cut lands before the old end, the entries of the blocks after the new
                // last block are overwritten with fresh ones.
                final BlockMetadata deallocatedBlock = new BlockMetadata(blockSize, persistentBlockLength);
                for (int i = lastBlock + (sizeOfLastBlock == 0 ? 0 : 1); i < blocksPerObject(); i++) {
                    deallocatedBlock.setNumber(i);
                    writeBlockMetadata(truncatedObjectNumber, deallocatedBlock);
                }
            }

            // Only an object with a version gets a new entry for its last block: a short block's
            // CRC is recomputed from the data kept, a full block's entry is updated in place.
            if (prevVersion > 0) {
                if ((sizeOfLastBlock > 0 && sizeOfLastBlock < blockSize && !truncateNextBlock) ||
                        (truncateNextBlock)) {
                    // recompute the CRC of the new EoF block
                    final int readLength = (truncateNextBlock) ? blockSize : sizeOfLastBlock;
                    ReusableBuffer undeletedDataBuffer = null;
                    try {
                        // Reads readLength bytes: the whole padded block with persistent lengths,
                        // otherwise just the kept bytes.
                        undeletedDataBuffer = BufferPool.allocate(readLength);
                        final long lastBlockOffset = blockOffset(truncatedObjectNumber, lastBlock);
                        final int dataBytesRead = dataFile.read(undeletedDataBuffer.getBuffer(), lastBlockOffset);
                        undeletedDataBuffer.flip();

                        // Fewer bytes than the new last-block size means the data to keep is not
                        // there.
                        if (dataBytesRead < sizeOfLastBlock) {
                            shortReadsMetric.increment();
                            throw new IOException("Could not read data before new EOF");
                        }

                        // The tail after the kept bytes is zeroed and the whole block rewritten,
                        // so the on-disk block matches the padded CRC.
                        if (truncateNextBlock && sizeOfLastBlock < blockSize) {
                            undeletedDataBuffer.limit(blockSize);
                            zeroFill(sizeOfLastBlock, undeletedDataBuffer);
                            if (dataFile.write(undeletedDataBuffer.getBuffer(), lastBlockOffset) != blockSize) {
                                Logging.logMessage(Logging.LEVEL_ERROR, this,
                                        "Underlying filesystem did not rewrite the new EoF block during"
                                                + " truncate extend: file:%s offset:%d bs:%d",
                                        fileName, lastBlockOffset, objectSize);
                                shortWritesMetric.increment();
                                throw new IOException("Underlying filesystem did not rewrite the EoF "
                                        + "block during truncate extend.");
                            }
                            undeletedDataBuffer.position(0);
                        }

                        final int crc;
                        // The CRC covers readLength bytes followed by blockSize - readLength zero
                        // bytes; for example 100 kept bytes get 3996 bytes of padding, while a
                        // padded full block gets none.
                        switch (crcType) {
                            case JAVA_CRC32:
                                crc = Checksum.paddedCrc(undeletedDataBuffer,
                                        blockSize - readLength);
                                break;
                            case CRC_32_ISCSI:
                                crc = NativeCrc.computeCrcWithPadding(undeletedDataBuffer.getBuffer(),
                                        blockSize - readLength);
                                break;
                            case CHECKSUMS_DISABLED:
                                crc = 0;
                                break;
                            default:
                                throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
                        }

                        // Write block metadata
                        final BlockMetadata bmd = new BlockMetadata(blockSize, persistentBlockLength);
                        // The new entry carries the surviving version and the logical length of
                        // the kept data.
                        bmd.setNumber(lastBlock);
                        bmd.setVersion(prevVersion);
                        bmd.setCrc(crc);
                        bmd.setLength(sizeOfLastBlock);
                        writeBlockMetadata(truncatedObjectNumber, bmd);
                    } finally {
                        BufferPool.free(undeletedDataBuffer);
                    }
                } else {
                    // set the existing block to the new version
                    final BlockMetadata bmd = readBlockMetadata(
                            truncatedObjectNumber, lastBlock, true /* failOnShortMetadataRead */);
                    // A full last block must have a valid entry; readBlockMetadata throws for an
                    // invalid one.
                    assert bmd.isValid();

                    // A former padding block turns into a real zero block, so it gets zeroCrc and
                    // loses the deallocated flag.
                    if (bmd.isPadding()) {
                        bmd.setCrc(zeroCrc);
                    }
                    bmd.setDeallocated(false);

                    bmd.setVersion(prevVersion);
                    bmd.setLength(sizeOfLastBlock);

                    writeBlockMetadata(truncatedObjectNumber, bmd);
                }
            }

            // drop the versions of all following objects
            objectVersions.truncateTo(truncatedObjectNumber);

            // Commit id of the new end-of-file object: an explicit truncate commit id of 0 sets
            // only the version; no commit id, allowed only with persistent lengths, sets it to 0;
            // otherwise the truncate commit id, or else the commit id, is stored and must be
            // positive and not below the current one.
            if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
                if (ecOptions.getTruncateCommitId() != null
                        && ecOptions.getTruncateCommitId().longValue() == 0L) {
                    objectVersions.setVersion(truncatedObjectNumber, prevVersion);
                } else if (!ecOptions.hasCommitId()) {
                    RpcChecks.checkArgument(persistentBlockLength,
                            "None-encrypted truncate to %d b does not provide a valid commit id (f:%s)",
                            new Object[]{newFileSize, fileName});
                    objectVersions.setVersion(truncatedObjectNumber, prevVersion);
                    objectVersions.setCommitId(truncatedObjectNumber, 0L);
                } else {
                    final long targetCommitId = (ecOptions.getTruncateCommitId() == null)
                            ? ecOptions.getCommitId() : ecOptions.getTruncateCommitId().longValue();
                    RpcChecks.checkArgument(targetCommitId > 0,
                            "EoF object commit ID must not be 0 for file %s on truncate to %d",
                            new Object[]{fileName, newFileSize});

                    final long currentCommitId = objectVersions.getCommitId(truncatedObjectNumber);
                    RpcChecks.checkArgument(currentCommitId <= targetCommitId,
                            "The current object commit id of the new last object (%d) is > than the "
                                    + "given truncate commit id (%d) for file %s",
                            new Object[]{currentCommitId, targetCommitId, fileName});

                    objectVersions.setVersionAndCommitId(truncatedObjectNumber, prevVersion, targetCommitId);
                }
            } else {
                objectVersions.setVersion(truncatedObjectNumber, prevVersion);
            }
        }

        // A previously empty file is not synced; its allocated size is refreshed below instead.
        boolean syncSizes = false;
        if (prevFileSize != ZERO) {
            syncFile();
        } else {
            syncSizes = true;
        }

        // internal truncate tracking
        if (fileMetadata.getTruncateEpoch() == newTruncateEpoch) {
            // An equal epoch is only reachable for EC repairs; the end of file is set without
            // changing the epoch.
            assert ecOptions.isRepair();
            if (syncSizes) {
                sizeTracker.resetEndOfFile(newTruncateEpoch, truncatedObjectNumber,
                        lastBlock, sizeOfLastBlock, dataFile.getAllocatedSize());
            } else {
                sizeTracker.setEndOfFile(newTruncateEpoch,
                        truncatedObjectNumber, lastBlock, sizeOfLastBlock);
            }
        } else {
            // Otherwise the epoch is strictly newer, so storing it succeeds.
            final boolean success = updateTruncateEpoch(newTruncateEpoch);
            assert success : "Unexpected truncate epoch update failure for file "
                    + fileName + " new truncate epoch " + newTruncateEpoch
                    + " did not overwrite current truncate epoch "
                    + fileMetadata.getTruncateEpoch();
            if (syncSizes) {
                sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());
            }
            sizeTracker.updateEndOfFile(newTruncateEpoch,
                    truncatedObjectNumber, lastBlock, sizeOfLastBlock, 0L);
        }

        // The tracked logical size must now equal the requested size.
        assert sizeTracker.getLogicalFileSizeBytes() == newFileSize : "Truncate failed: " + sizeTracker.getLogicalFileSizeBytes()
                + " bytes does not match expected " + newFileSize + " bytes";

        // A piggy-back commit commits the EC state right away, passing the repair flag as dryRun;
        // otherwise the EC operation is closed gracefully or the metadata flushed.
        if (ecOptions != null) {
            if (ecOptions.isPiggyBackCommit()) {
                RpcChecks.checkArgument(ecOptions.hasCommitId(),
                        "Truncate with piggy back commit is not supported without valid commit id for file %s",
                        new Object[]{fileName});
                commitEcState(ecOptions.getCommitId(), ecOptions.isRepair(),
                        ecOptions.isAllObjectsRestored());
            } else if (ecOptions.isAllObjectsRestored()) {
                finishEcClose(null);
            } else {
                flushMetadata(false /* allowNotifyCloseAfterSync */);
            }
        }

        return buildResponse(newTruncateEpoch);
    }

    /**
     * Shrinks the last object to objectSize bytes (the parameter shadows the field) and records
     * the new end of file; only the last object may be trimmed, and nothing happens when the file
     * is already that small. Example with 131072-byte objects: object 3 trimmed to 5000 bytes
     * applies when the logical size exceeds 3 * 131072 + 5000 = 398216.
     */
    @Override
    public void trimObject(long objectNumber, int objectSize) {
        checkAlignment(objectNumber, objectSize);
        Preconditions.checkArgument(objectSize < this.objectSize);
        Preconditions.checkArgument(objectNumber == sizeTracker.getLastObjectNumber());
        final long incrementalObjectSize = objectNumber * this.objectSize + objectSize;

        if (sizeTracker.getLogicalFileSizeBytes() > incrementalObjectSize) {
            trimObjectTo(objectNumber, objectSize, true /* setTruncateEpoch */);
        }
    }

    /**
     * Cuts the data file right after byte objectSizeToTo of the object. With blockSize 4096, 5000
     * bytes give block 1 with 904 bytes, ending at blockOffset(o, 1) + 904; 8192 bytes give block
     * 1 with 4096. With setTruncateEpoch the file is synced and the tracker reset; recovery passes
     * false and leaves sizes to open.
     */
    private void trimObjectTo(long objectNumberToTrim, int objectSizeToTo,
                              boolean setTruncateEpoch) {
        Preconditions.checkArgument(objectNumberToTrim >= 0);
        Preconditions.checkArgument(objectSizeToTo > 0);

        final int truncatedBlockNumber = (objectSizeToTo - 1) / blockSize;
        final long dataTruncatePosition =
                blockOffset(objectNumberToTrim, truncatedBlockNumber);
        final int sizeOfLastBlock = objectSizeToTo % blockSize == 0 ? blockSize
                : objectSizeToTo % blockSize;
        final long newEndOfFile = dataTruncatePosition + sizeOfLastBlock;
        assert sizeOfLastBlock <= blockSize && sizeOfLastBlock >= 0 :
                "assertion failed with sizeOfLastBlock=" + sizeOfLastBlock;

        dataFile.truncate(newEndOfFile);

        if (setTruncateEpoch) {
            syncFile();
            sizeTracker.resetEndOfFile(fileMetadata.getTruncateEpoch(),
                    objectNumberToTrim, truncatedBlockNumber,
                    sizeOfLastBlock, dataFile.getAllocatedSize());
        }
    }

    /**
     * Replaces the stored truncate log. Epochs must not decrease and versions must strictly
     * increase from above 0, so versions 1, 2, 4 pass while 2, 2 fails. A log shorter than the
     * stored one records when entries were dropped.
     */
    @Override
    public void setTruncateLog(List<STORAGESERVICEREPLICATION$TruncateRecord> log) {
        Preconditions.checkArgument(!log.isEmpty(),
                "Setting an empty truncate log is not supported.");
        Preconditions.checkState(log.size() <= TruncateLogSettings.maxEntries.get());

        Storage$FileVersionMetadata$Builder builder = Storage$FileVersionMetadata.newBuilder();
        long lastTE = 0L;
        long lastVersion = 0L;
        for (STORAGESERVICEREPLICATION$TruncateRecord entry : log) {
            Preconditions.checkArgument(lastTE <= entry.getTruncateEpoch(),
                    "invalid truncate log (epoch ordering): %s", log);
            lastTE = entry.getTruncateEpoch();
            Preconditions.checkArgument(lastVersion < entry.getVersion(),
                    "invalid truncate log (version ordering): %s", log);
            lastVersion = entry.getVersion();
            final Storage$TruncateOperation$Builder operation = Storage$TruncateOperation
                    .newBuilder()
                    .setLastObjectNumber(entry.getLastObjectNumber())
                    .setTruncatedObjectVersion(entry.getTruncatedObjectVersion())
                    .setFileSize(entry.getFileSizeInBytes())
                    .setTruncateEpoch(lastTE)
                    .setVersion(lastVersion);
            if (entry.hasEcCommitId()) {
                operation.setEcCommitId(entry.getEcCommitId());
            }

            builder.addTruncateOperations(operation);
        }

        // The log might have become shorter; remember when entries were dropped.
        if (builder.getTruncateOperationsCount() < fileMetadata.getTruncateOperationsCount()) {
            builder.setLastTruncateLogPurgeTimestampMs(TimeSync.getSyncedTimeMillis());
        }

        // mergeFileMetadata clears the old list because the new one is non-empty; the result is
        // written but not synced.
        mergeFileMetadata(builder.build());
    }

    /**
     * Makes the file durable: a pending truncate is completed by lowering DIRTY_TRUNCATE to
     * DIRTY_WRITE, the metadata file is synced, then the data file, and the allocated size is
     * refreshed.
     */
    @Override
    public GlobalTypes$OSDWriteResponse syncFile() {
        RequestTrace.mark("sync");

        if (closeCondition == Storage$FileVersionMetadata$Condition.DIRTY_TRUNCATE) {
            assert !fileMetadata.getOBSOLETEGracefulClose();
            // the truncate is completed by the sync
            closeCondition = Storage$FileVersionMetadata$Condition.DIRTY_WRITE;

            final Storage$FileVersionMetadata newFileMetaData = fileMetadata.toBuilder()
                    .setFileCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE)
                    .build();
            metadataFile.writeFileMetadata(newFileMetaData);
            fileMetadata = newFileMetaData;
        }
        metadataFile.sync();
        syncInternal();
        sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "synced file (f:%s)", fileName);
        }
        return getResponse();
    }

    /**
     * Freezes once; later calls only report the size state. Data is synced first and dirty
     * versions written, then the metadata records the freeze time, graceful close and logical size
     * and is synced.
     */
    @Override
    public GlobalTypes$OSDWriteResponse freeze() {
        if (isFrozen()) {
            return getResponse();
        }

        RequestTrace.mark("freeze");

        syncInternal();
        if (objectVersions.isDirty()
                || Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE.compareTo(closeCondition) < 0) {
            metadataFile.writeObjectVersions(objectVersions.serialize());
        }
        closeCondition = Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE;

        final long nowMs = TimeSync.getSyncedTimeMillis();
        final Storage$FileVersionMetadata newFileMetaData =
                fileMetadata.toBuilder()
                        .setFrozenTimestampMs(nowMs)
                        .setFileCloseCondition(Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE)
                        .setOBSOLETEGracefulClose(true)
                        .setLogicalFileSizeBytes(sizeTracker.getLogicalFileSizeBytes())
                        .setFileModificationTimestampMs(nowMs)
                        .build();
        metadataFile.writeFileMetadata(newFileMetaData);
        fileMetadata = newFileMetaData;
        metadataFile.sync();
        sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "file frozen (f:%s)", fileName);
        }

        return getResponse();
    }

    /**
     * Frozen means a positive freeze timestamp in the cached metadata.
     */
    @Override
    public boolean isFrozen() {
        return fileMetadata.getFrozenTimestampMs() > 0;
    }

    // internal sync

    private void syncAfterWrite() {
        RequestTrace.mark("syncAfterWrite");
        syncInternal();
    }

    /**
     * Data sync without file-system metadata, then resets the counters of the page-cache policy.
     */
    private void syncInternal() {
        dataFile.sync(false /* metadata */);
        diskSyncMetric.add(1L);

        pendingWrites.set(0);
        bytesSinceSync.set(0L);
    }

    // Getter + Setter

    @Override
    public Storage$FileVersionMetadata getFileMetadata() {
        return fileMetadata;
    }

    /**
     * Merges a partial metadata record into the cached one and writes it, without syncing.
     * Protobuf's mergeFrom appends repeated fields, so the truncate operations are cleared first
     * whenever the incoming record brings its own list; singular fields that are set overwrite.
     */
    public synchronized void mergeFileMetadata(Storage$FileVersionMetadata metaData) {
        // These parameters are not part of the use-case of this method.
        assert !metaData.hasBlockSizeBytes();
        assert !metaData.hasObjectSizeBytes();
        assert !metaData.hasCrcType();
        assert !metaData.hasEcMetadata();

        final Storage$FileVersionMetadata$Builder newFileMetaData = fileMetadata.toBuilder();
        // a new truncate log replaces the existing one
        if (metaData.getTruncateOperationsCount() > 0) {
            newFileMetaData.clearTruncateOperations();
        }
        final Storage$FileVersionMetadata mergedMeta = newFileMetaData.mergeFrom(metaData)
                .build();
        metadataFile.writeFileMetadata(mergedMeta);
        fileMetadata = mergedMeta;
    }

    /**
     * Collects the EC state: per-object commit ids for the primary only, the repair flag, and
     * onlyEcRestore, taken from the newest truncate operation to size 0 by comparing its EC commit
     * id with -2L; without such an operation it stays false.
     */
    @Override
    public EcStateSnapshot getEcState(boolean forPrimaryNode) {
        RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                "Not an EC file.", new Object[0]);

        List<Long> objectCommitIds = null;
        if (forPrimaryNode) {
            final int objectCount = objectVersions.getObjectCount();
            objectCommitIds = Lists.newArrayListWithCapacity(objectCount);
            for (int i = 0; i < objectCount; ++i) {
                objectCommitIds.add(objectVersions.getCommitId(i));
            }
        }

        boolean onlyEcRestore = false;
        for (int i = fileMetadata.getTruncateOperationsCount() - 1; i >= 0; i--) {
            if (fileMetadata.getTruncateOperations(i).getFileSize() == 0) {
                onlyEcRestore =
                        fileMetadata.getTruncateOperations(i).getEcCommitId() == -2L;
                break;
            }
        }

        return new EcStateSnapshot(fileMetadata.getEcMetadata(), objectCommitIds,
                ecRepairMode, onlyEcRestore, fileMetadata.getFileCreateTimestampMs());
    }

    /**
     * Applies a replicated EC state. An older commit id is rejected or, with
     * ignoreOutdatedCommitIds, skipped; an equal or newer one is written along with the current
     * versions. Repair-mode snapshots keep the file dirty, others mark it gracefully closed with
     * the current logical size. Nothing is synced.
     */
    @Override
    public void setEcState(EcStateSnapshot ecStateSnapshot, boolean ignoreOutdatedCommitIds)
            throws CommitIdMismatchException {
        RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                "Not an EC file.", new Object[0]);

        // An older snapshot is skipped when ignoreOutdatedCommitIds is set, and rejected
        // otherwise. A snapshot with an equal commit id is applied.
        if (fileMetadata.getEcMetadata().getCommitId() > ecStateSnapshot.getCommitId()) {
            if (!ignoreOutdatedCommitIds) {
                throw new CommitIdMismatchException(fileMetadata.getEcMetadata().getCommitId(),
                        ecStateSnapshot.getCommitId());
            }
            return;
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "writing EC state (%s) for file (f:%s)", ecStateSnapshot, fileName);
        }

        synchronized (this) {
            metadataFile.writeObjectVersions(objectVersions.serialize());

            final Storage$FileVersionMetadata$Builder updatedFileDataSize =
                    fileMetadata.toBuilder()
                            .setEcMetadata(fileMetadata.getEcMetadata().toBuilder()
                                    .setCommitId(ecStateSnapshot.getCommitId())
                                    .setDirty(ecStateSnapshot.isDirty()));
            if (ecStateSnapshot.isRepairMode()) {
                ecRepairMode = true;
                updatedFileDataSize.setOBSOLETEGracefulClose(false)
                        .setFileCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE);
            } else {
                ecRepairMode = false;
                updatedFileDataSize.setOBSOLETEGracefulClose(true)
                        .setFileCloseCondition(Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE)
                        .setLogicalFileSizeBytes(sizeTracker.getLogicalFileSizeBytes());
            }

            final Storage$FileVersionMetadata newFileMetaData = updatedFileDataSize.build();
            metadataFile.writeFileMetadata(newFileMetaData);
            fileMetadata = newFileMetaData;
            closeCondition = newFileMetaData.getFileCloseCondition();
        }
    }

    /**
     * Commits an EC commit id. Repair mode refuses real commits, and commit id 0 is accepted only
     * as a dry run on an empty file. An older id fails; an equal id succeeds unless the EC state
     * is dirty for a real commit, and may finish a repair; a newer id syncs data first and stores
     * the id as clean.
     */
    @Override
    public GlobalTypes$OSDWriteResponse commitEcState(long commitId, boolean dryRun, boolean finishEcOperation)
            throws CommitIdMismatchException, ErrorResponseException {
        RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                "Not an EC file.", new Object[0]);

        if (ecRepairMode && !dryRun) {
            throw new ErrorResponseException(ecRepairModeError);
        }

        RpcChecks.checkArgument((commitId > 0) || (dryRun && (sizeTracker.getLogicalFileSizeBytes() == 0)),
                "Invalid EC commit ID 0 for non-empty file (f:%s, s:%d b)",
                new Object[]{fileName, sizeTracker.getLogicalFileSizeBytes()});

        if (fileMetadata.getEcMetadata().getCommitId() > commitId) {
            throw new CommitIdMismatchException(fileMetadata.getEcMetadata().getCommitId(), commitId);
        }

        if (fileMetadata.getEcMetadata().getCommitId() == commitId) {
            if (fileMetadata.getEcMetadata().getDirty() && !dryRun) {
                throw new CommitIdMismatchException(fileMetadata.getEcMetadata().getCommitId(), commitId);
            }

            if (ecRepairMode && finishEcOperation) {
                finishEcClose(fileMetadata.toBuilder());
            }
            sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());
            return getResponse();
        }

        RequestTrace.mark("syncOnEcCommit");
        // Data is durable before the new commit id is recorded.
        syncInternal();

        final Storage$FileVersionMetadata$Builder updatedFileDataSize = fileMetadata.toBuilder()
                .setEcMetadata(fileMetadata.getEcMetadata().toBuilder()
                        .setDirty(false)
                        .setCommitId(commitId));

        // Finishing closes the EC operation gracefully; otherwise a dirty, non-repair file is
        // marked gracefully closed, and versions are written when either the file or the EC state
        // was dirty.
        if (finishEcOperation) {
            finishEcClose(updatedFileDataSize);
        } else {
            Storage$FileVersionMetadata$Condition newCloseCondition = closeCondition;
            if (!ecRepairMode &&
                    Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE.compareTo(closeCondition) < 0) {
                metadataFile.writeObjectVersions(objectVersions.serialize());
                newCloseCondition = Storage$FileVersionMetadata$Condition.GRACEFUL_CLOSE;
                updatedFileDataSize
                        .setFileCloseCondition(newCloseCondition)
                        .setLogicalFileSizeBytes(sizeTracker.getLogicalFileSizeBytes())
                        .setOBSOLETEGracefulClose(true)
                        .setFileModificationTimestampMs(TimeSync.getSyncedTimeMillis());
            } else if (fileMetadata.getEcMetadata().getDirty()) {
                metadataFile.writeObjectVersions(objectVersions.serialize());
            }

            final Storage$FileVersionMetadata newFileMetaData = updatedFileDataSize.build();
            // The metadata file is not synced here.
            metadataFile.writeFileMetadata(newFileMetaData);
            fileMetadata = newFileMetaData;
            closeCondition = newCloseCondition;
        }
        sizeTracker.updateAllocatedSize(dataFile.getAllocatedSize());

        return getResponse();
    }

    /**
     * Deletes the data file by its name; Files.delete throws if it does not exist. The metadata
     * file is not touched.
     */
    @Override
    public void delete() throws IOException {
        Files.delete(new File(fileName).toPath());
    }

    /**
     * Drops clearedBytes from the end of the data file; the size tracker and metadata are not
     * updated.
     */
    @Override
    public void discardTail(long clearedBytes) {
        assert clearedBytes <= dataFile.size();
        final long resetSize = dataFile.size() - clearedBytes;
        dataFile.truncate(resetSize);
    }

    /**
     * Discards one object's entries and data by punching a hole over both, keeping the file size,
     * and sets its version and commit id to 0. Unless the commit state is being reset, EC files
     * are marked dirty first.
     */
    @Override
    public void zeroObject(long objectNumber, boolean resetCommitState) {
        if (!resetCommitState) {
            ensureDirtyEcMetadata(true /* fsync */);
        }
        raiseCloseCondition(Storage$FileVersionMetadata$Condition.DIRTY_WRITE);

        long objectStart = objectOffset(objectNumber);
        long dataStart = blockOffset(objectNumber, 0);
        assert objectStart < dataStart;

        // punch a hole over the metadata area and the data of the object
        punchHole(objectStart,
                objectSize + (dataStart - objectStart));

        if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            objectVersions.setVersionAndCommitId(objectNumber, 0L, 0L);
        } else {
            objectVersions.setVersion(objectNumber, 0L);
        }
    }

    /**
     * Builds the replication state: truncate epoch, EC state, truncate log, versions of objects
     * with a positive version, logical size, primary epoch and freeze flag. With
     * incrementAndPersistEpoch the primary epoch is raised by one and synced to the metadata file,
     * unless it is already at the maximum.
     */
    @Override
    public STORAGESERVICEREPLICATION$ReplicaState$Builder getReplicaState(boolean incrementAndPersistEpoch)
            throws IOException {
        STORAGESERVICEREPLICATION$ReplicaState$Builder res = STORAGESERVICEREPLICATION$ReplicaState
                .newBuilder().setTruncateEpoch(fileMetadata.getTruncateEpoch());

        if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            res.setReplicatedEcState(STORAGESERVICEREPLICATION$ReplicatedEcState.newBuilder()
                    .setCommitId(fileMetadata.getEcMetadata().getCommitId())
                    .setDirty(fileMetadata.getEcMetadata().getDirty())
                    .setAllowRepairOnly(ecRepairMode));
        }

        for (Storage$TruncateOperation op : fileMetadata.getTruncateOperationsList()) {
            STORAGESERVICEREPLICATION$TruncateRecord$Builder rec = STORAGESERVICEREPLICATION$TruncateRecord.newBuilder()
                    .setLastObjectNumber(op.getLastObjectNumber())
                    .setFileSizeInBytes(op.getFileSize())
                    .setVersion(op.getVersion())
                    .setTruncatedObjectVersion(op.getTruncatedObjectVersion())
                    .setTruncateEpoch(op.getTruncateEpoch());
            if (op.hasEcCommitId()) {
                rec.setEcCommitId(op.getEcCommitId());
            }
            res.addTruncateLog(rec);
        }

        for (int i = 0; i < objectVersions.getObjectCount(); i++) {
            long version = objectVersions.getVersion(i);
            if (version > 0L) {
                if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
                    long commitId = objectVersions.getCommitId(i);
                    res.addObjectVersions(
                            STORAGESERVICEREPLICATION$ObjectVersion.newBuilder()
                                    .setObjectNumber(i)
                                    .setObjectVersion(version)
                                    .setObjectCommitId(commitId));
                } else {
                    res.addObjectVersions(
                            STORAGESERVICEREPLICATION$ObjectVersion.newBuilder()
                                    .setObjectNumber(i)
                                    .setObjectVersion(version));
                }
            }
        }

        res.setFileSize(sizeTracker.getLogicalFileSizeBytes());
        long primaryEpoch = getPrimaryEpoch();
        if (incrementAndPersistEpoch && !EpochCounter.isMaxEpoch(primaryEpoch)) {
            persistPrimaryEpoch(++primaryEpoch, true /* sync */);
        }
        // The epoch field is an int, so the long value is narrowed.
        res.setPrimaryEpoch((int) primaryEpoch);
        if (isFrozen()) {
            res.setFrozen(true);
        }
        return res;
    }

    /**
     * Logical object number of a file offset, for example 300000 / 131072 = 2.
     */
    @Override
    public long objectNumberOf(long offset) {
        return offset / objectSize;
    }

    // private methods

    private long objectStride() {
        // On-disk size of one object including its metadata area, for example 4096 + 131072 =
        // 135168.
        return metadataAreaSize() + objectSize;
    }

    /**
     * Computes the last object number and the size of the last object from the data file size.
     *
     * @return (last object number, size of last object)
     */
    private long[] computeObjectLayout() {
        // Example with dataOffset 0, a 4096-byte metadata area and 131072-byte objects (stride
        // 135168): length 140000 gives [1, 736]; 135168 gives [0, 131072]; 2000 or 0 give [-1, 0],
        // since a file ending inside a metadata area holds no data of that object.
        long dataOffsetSize = Math.max(dataFile.size() - dataOffset, 0L);
        long subObject = dataOffsetSize / objectStride();
        long sizeOfLastObject = dataOffsetSize - subObject * objectStride() - metadataAreaSize();
        if (sizeOfLastObject <= 0) {
            subObject--;
            sizeOfLastObject = (subObject < 0) ? 0 : objectSize;
        }
        return new long[]{subObject, sizeOfLastObject};
    }

    @Override
    public long getLastObjectNumber() {
        return sizeTracker.getLastObjectNumber();
    }

    @Override
    public List<Storage$TruncateOperation> getTruncateOperations() {
        return fileMetadata.getTruncateOperationsList();
    }

    /**
     * Derived from the data file length, not from the tracked versions.
     */
    long getObjectCount() {
        return computeObjectLayout()[0] + 1;
    }

    // fsck specific operations

    @Override
    @SneakyThrows
    public ObjectReadResult compactObject(long objectNumber, long offset, int length,
            LatencyTimer readTimer) {
        // Consistency-check read: opens the data file itself (it must be closed), reads the whole
        // metadata area, takes the highest stored version as the object version, reads the data in
        // merged mode without CRC checks, advises the kernel to drop the object from its cache and
        // returns a deep copy. Files are closed and buffers freed afterwards; an incomplete
        // metadata area returns null.
        assert length > 0;

        ReusableBuffer metaData = null;
        ObjectReadResult readFresh = null;

        try {
            Preconditions.checkState(!dataFile.isOpen());
            dataFile.open(OPEN_READ_WRITE);

            metaData = readObjectMetadata(objectNumber, false /* failOnShortMetadataRead */);
            if (metaData == null) {
                return null;
            }
            // the highest block version is the object version
            long maxVersion = 0;
            // Entries are read as a long version followed by two ints, which are skipped.
            while (metaData.hasRemaining()) {
                final long version = metaData.getLong();
                metaData.getInt();
                metaData.getInt();
                if (version > maxVersion) {
                    maxVersion = version;
                }
            }

            readFresh = readBlocks(objectNumber, offset, length,
                    false, maxVersion, -1, true, false, 1, readTimer);

            checkAlignment(objectNumber, readFresh.getDataLength());

            final long objectBegin = blockOffset(objectNumber, 0);
            // 4: POSIX_FADV_DONTNEED
            dataFile.advise(objectBegin, objectSize, 4);

            return readFresh.deepCopy();
        } finally {
            closeFiles();
            if (metaData != null) {
                BufferPool.free(metaData);
            }
            if (readFresh != null) {
                BufferPool.free(readFresh.getData());
            }

        }

    }

    /**
     * Changes one block entry's version and the object's commit id. The tracked version must equal
     * requestedObjectVersion, and the EC state is made dirty and durable first. The first block
     * whose entry has that version gets newObjectVersion; if no block has it, IOException.
     */
    @Override
    public void updateBlockCommitId(long objectNumber, long requestedObjectVersion,
                                    long newObjectVersion, long newCommitId)
            throws BlockCorruptionException, IOException {
        RpcChecks.checkArgument(extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS,
                "Not an EC file.", new Object[0]);
        final long currentVersion = objectVersions.getVersion(objectNumber);
        RpcChecks.checkArgument(currentVersion == requestedObjectVersion,
                "Unexpected object version %d, expected %d for f:%s object %d",
                new Object[]{currentVersion, requestedObjectVersion, fileName, objectNumber});

        ensureDirtyEcMetadata(true /* fsync */);

        // Only the metadata of the first block with the requested version is rewritten.
        BlockMetadata blockMetaData = new BlockMetadata(blockSize, persistentBlockLength);
        ReusableBuffer buffer = null;
        try {
            buffer = readObjectMetadata(objectNumber, true);
            for (int i = 0; i < blocksPerObject(); ++i) {
                // Stops at the end of a short metadata area.
                if (!buffer.hasRemaining()) {
                    break;
                }
                blockMetaData.readFrom(i, buffer);
                if (!blockMetaData.isValid()) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted block metadata detected "
                            + "while updating the EC object commit id (lrc mismatch @ o:%d b:%d file:%s)",
                            objectNumber, i, fileName);
                    invalidDataCrcMetric.add(metricTags, 1.0);

                    throw new BlockCorruptionException(objectNumber, i,
                            blockMetaData.getExpectedLrc(), blockMetaData.getActualLrc());
                }

                if (blockMetaData.getVersion() == requestedObjectVersion) {
                    break;
                }
            }
        } finally {
            BufferPool.free(buffer);
        }

        if (blockMetaData.getVersion() != requestedObjectVersion) {
            shortReadsMetric.increment();
            throw new IOException(
                    String.format(
                            "No block found with the expected version %d in object %d of f:%s",
                            currentVersion, objectNumber, fileName));
        }
        blockMetaData.setVersion(newObjectVersion);
        writeBlockMetadata(objectNumber, blockMetaData);

        // Update the object version and the commit id
        objectVersions.setVersionAndCommitId(objectNumber, newObjectVersion, newCommitId);
    }

    // helper methods

    private void verifyCrc(long objectNumber, long objectVersion, long blockNumber,
            int clientBlockIndex, int dataLength,
            ReusableBuffer blockedData, int expectedCrc) throws ReadCorruptionException {
        // Skipped with checksums disabled or an expected CRC of 0. Without persistent lengths a
        // known length limits the range, otherwise the whole block is checked; for example length
        // 904 checks 904 bytes without persistent lengths and 4096 with them.
        assert blockedData.position() == 0;
        assert dataLength <= blockSize;

        if (crcType == Storage$FileVersionMetadata$CrcType.CHECKSUMS_DISABLED) {
            return;
        }

        // a CRC of 0 is not verified
        if (expectedCrc == 0) {
            return;
        }

        final int actualCrc;
        if (!persistentBlockLength && dataLength != 0) {
            actualCrc = computeCrcRange(clientBlockIndex, dataLength, blockedData);
        } else {
            actualCrc = computeCrcRange(clientBlockIndex, blockSize, blockedData);
        }

        if (actualCrc != expectedCrc) {
            errorMetric.add(metricTags, 1.0);
            invalidDataCrcMetric.add(metricTags, 1.0);

            throw new ReadCorruptionException(objectNumber, objectVersion, blockNumber,
                    actualCrc, expectedCrc);
        }
    }

    private int computeCrc(int bufferSize, ReusableBuffer blockedData) {
        return computeCrcRange(0, bufferSize, blockedData);
    }

    /**
     * Dispatches the CRC of dataLength bytes of block clientBlockIndex in the buffer to the file's
     * CRC algorithm; disabled checksums give 0.
     */
    private int computeCrcRange(int clientBlockIndex, int dataLength, ReusableBuffer blockedData) {
        switch (crcType) {
            case JAVA_CRC32:
                return Checksum.rangeCrc(clientBlockIndex, dataLength, blockSize,
                        blockedData);
            case CRC_32_ISCSI:
                return NativeCrc.computeCrcWithPaddingStride(clientBlockIndex, dataLength, blockSize,
                        blockedData.getBuffer());
            case CHECKSUMS_DISABLED:
                return 0;
            default:
                throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
        }
    }

    /**
     * Size state plus, for EC files, the full EC state with per-object commit ids.
     */
    @Override
    public FileSizeState snapshot() {
        GlobalTypes$OSDWriteResponse osdWrResp = getResponse();

        EcStateSnapshot ecStateSnapshot = null;
        if (extensions == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            ecStateSnapshot = getEcState(true /* forPrimaryNode */);
        }

        return new FileSizeState(osdWrResp, ecStateSnapshot);
    }

    @Override
    public GlobalTypes$OSDWriteResponse getResponse() {
        return buildResponse(fileMetadata.getTruncateEpoch());
    }

    /**
     * Each response reports the device class, the logical and allocated sizes from the tracker,
     * and the given epoch.
     */
    private GlobalTypes$OSDWriteResponse buildResponse(long truncateEpoch) {
        return GlobalTypes$OSDWriteResponse.newBuilder()
                .setDeviceClass(deviceClass)
                .setSizeInBytes(sizeTracker.getLogicalFileSizeBytes())
                .setTruncateEpoch(truncateEpoch)
                .setAllocatedSizeInBytes(sizeTracker.getAllocatedSizeBytes())
                .build();
    }

    /**
     * Recomputes the version of an object from its block metadata.
     *
     * @param objectNumber the object to recompute the version for
     * @param objectVersionFromMeta if set, missing metadata is an error and the data of the block
     *         with the highest version is verified if that version differs from objectVersion
     * @return the recomputed version, 0 if the object data is corrupted or missing
     */
    @SneakyThrows
    long recoverObjectVersion(long objectNumber, boolean objectVersionFromMeta,
                              long objectVersion) {

        // Returns the highest version among all block entries of the object.
        ReusableBuffer metaData = null;
        try {
            // With objectVersionFromMeta set, a short read inside the file throws from
            // readObjectMetadata.
            metaData = readObjectMetadata(objectNumber, objectVersionFromMeta);
            if (objectVersionFromMeta && metaData == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read block metadata for "
                        + "object %d/%d in %s when recomputing object versions",
                        objectNumber, getObjectCount(), fileName);

                shortReadsMetric.increment();
                throw new IOException("Could not read block metadata for object "
                        + objectNumber + "/" + getObjectCount()
                        + " of " + fileName + " when recomputing object versions");
            }

            // no metadata exists in the file.
            if (metaData == null) {
                return 0L;
            }

            long maxBlockVersion = 0L;
            int maxBlockNumber = 0;
            int crc = 0;
            int sizeOfLastBlock = 0;
            BlockMetadata readMetaData = new BlockMetadata(blockSize, persistentBlockLength);

            // Any invalid entry makes the whole object count as corrupt, version 0.
            for (int i = 0; i < blocksPerObject(); ++i) {
                readMetaData.readFrom(i, metaData);

                if (!readMetaData.isValid()) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted "
                            + "block metadata detected while recomputing object versions "
                            + "(lrc mismatch @ o:%d b:%d file:%s)", objectNumber,
                            i, fileName);
                    invalidDataCrcMetric.add(metricTags, 1.0);

                    return 0L;
                }
                if (readMetaData.getVersion() > maxBlockVersion) {
                    maxBlockVersion = readMetaData.getVersion();
                    maxBlockNumber = i;
                    crc = readMetaData.getCrc();
                    sizeOfLastBlock = readMetaData.getLength();
                }
            }

            // Only when the result differs from the expected version is the data of the
            // highest-version block checked, and a CRC mismatch then yields 0. Example: expected 4
            // with blocks up to 5 verifies the block at 5.
            if (objectVersionFromMeta && maxBlockVersion != objectVersion) {
                readCrcComputationsMetric.increment();
                ReusableBuffer undeletedDataBuffer = null;
                try {
                    undeletedDataBuffer = BufferPool.allocate(blockSize);

                    // Verify the data of the block with the highest version.
                    final long dataReadOffset = blockOffset(objectNumber, maxBlockNumber);

                    final int dataBytesRead = dataFile.read(undeletedDataBuffer.getBuffer(),
                            dataReadOffset);
                    undeletedDataBuffer.position(0);
                    // The buffer is limited to the bytes read, so a block cut by the end of the
                    // file is checked as read.
                    undeletedDataBuffer.limit(dataBytesRead);

                    verifyCrc(objectNumber, maxBlockVersion, maxBlockNumber,
                            0, sizeOfLastBlock, undeletedDataBuffer, crc);
                } catch (ReadCorruptionException e) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted block data detected while "
                            + "recomputing object versions (crc mismatch @ o:%d b:%d file:%s)",
                            objectNumber, maxBlockNumber, fileName);
                    return 0L;
                } finally {
                    BufferPool.free(undeletedDataBuffer);
                }
                return maxBlockVersion;
            }
            return maxBlockVersion;
        } finally {
            BufferPool.free(metaData);
        }
    }

    /**
     * @return whether the stored block CRCs match the CRCs of the blocks of the write
     */
    boolean isRetriedEcWrite(BlockWriteData blockData) {
        // Compares, in block order, the stored CRC of each block the write covers with the write's
        // CRC; an unreadable area, invalid entry or differing CRC returns false. Example: a write
        // of blocks 2 and 3 whose CRCs equal the stored ones returns true.
        ReusableBuffer metaData = null;
        try {
            metaData = readObjectMetadata(blockData.getObjectNumber(), false /* failOnShortMetadataRead */);

            if (metaData == null) {
                return false;
            }

            Iterator<BlockMetadata> metaDataIterator = blockData.iterator();
            BlockMetadata metaDataFromClient = metaDataIterator.next();
            BlockMetadata blockMetaDataFromStorage = new BlockMetadata(blockSize, persistentBlockLength);
            for (int i = 0; i < blocksPerObject(); ++i) {
                if (!metaData.hasRemaining()) {
                    return false;
                }
                blockMetaDataFromStorage.readFrom(i, metaData);
                if (!blockMetaDataFromStorage.isValid()) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,  "Corrupted block metadata "
                            + "detected while determining whether an EC write operation has the "
                            + "same commit id due to retry or not (lrc mismatch @ o:%d b:%d file:%s)",
                            blockData.getObjectNumber(), i, fileName);
                    invalidDataCrcMetric.add(metricTags, 1.0);

                    return false;
                }

                if (i >= metaDataFromClient.getNumber()) {
                    assert metaDataFromClient.getNumber() == i;
                    if (blockMetaDataFromStorage.getCrc() != metaDataFromClient.getCrc()) {
                        return false;
                    }

                    if (!metaDataIterator.hasNext()) {
                        return true;
                    }

                    metaDataFromClient = metaDataIterator.next();
                }
            }
            return true;
        } finally {
            BufferPool.free(metaData);
        }
    }

    /**
     * Reads the metadata area of an object.
     *
     * @return the metadata, null if it could not be read completely and
     *         failOnShortMetadataRead is not set
     */
    @SneakyThrows
    public ReusableBuffer readObjectMetadata(final long objectNumber,
            final boolean failOnShortMetadataRead) {
        // Reads an object's whole metadata area into a pool buffer owned by the caller. A short
        // read while the area lies inside the file throws; a short read at the end of the file
        // returns the partial buffer when failOnShortMetadataRead is set.
        final LatencyTimer readTimer = deviceReadMetadataLatency.startTimer();

        final ReusableBuffer metaData = BufferPool.allocate(BlockMetadata.metadataSize(blocksPerObject()));
        try {
            final long readStart = objectOffset(objectNumber);
            final int dataBytesRead = dataFile.read(metaData.getBuffer(), readStart);
            assert dataBytesRead >= 0;
            if (dataBytesRead < metaData.capacity()) {
                if (!failOnShortMetadataRead) {
                    BufferPool.free(metaData);
                    return null;
                }
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Read returned less data than expected "
                                + "for object block metadata (o:%d expected:%d actual:%d file:'%s' offset:%d)",
                        objectNumber, metaData.capacity(), dataBytesRead, fileName, readStart);

                if (dataFile.size() >= readStart + metaData.capacity()) {
                    // the metadata lies within the file but could not be read
                    shortReadsMetric.increment();
                    throw new IOException("Underlying device/file system "
                            + "returned less data ( " + dataBytesRead + " bytes) than requested "
                            + "(" + metaData.capacity() + " bytes) inside file.");
                }
            }

            metaData.flip();
            return metaData;
        } catch (IOException e) {
            // The buffer is freed before rethrowing, so callers own it only on success.
            BufferPool.free(metaData);
            throw e;
        } finally {
            readTimer.stop();
        }
    }

    /**
     * Reads the metadata of a block from disk.
     *
     * @param objectNumber the object number the block was written in
     * @param blockNumber the block to read the metadata for
     * @param failOnShortMetadataRead whether short reads and corrupted metadata are errors
     * @return metadata of the requested block, null if not found or invalid.
     */
    BlockMetadata readBlockMetadata(long objectNumber, int blockNumber,
            boolean failOnShortMetadataRead) throws BlockCorruptionException, IOException {
        // Reads and checks a single entry. Without failOnShortMetadataRead a short read or LRC
        // mismatch gives null; with it an invalid entry throws BlockCorruptionException and a
        // short read inside the file throws IOException.
        ReusableBuffer metaData = null;
        try {
            final long blockOffset = objectOffset(objectNumber) +
                    BlockMetadata.entryOffset(blockNumber);
            final int metaDataSize = BlockMetadata.entrySize();

            metaData = BufferPool.allocate(metaDataSize);
            final int dataBytesRead = dataFile.read(metaData.getBuffer(), blockOffset);
            assert dataBytesRead >= 0;
            if (dataBytesRead < metaDataSize) {
                if (!failOnShortMetadataRead) {
                    return null;
                }
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Read returned less data than expected "
                                + "for object block metadata (o:%d expected:%d actual:%d file:'%s' offset:%d)",
                        objectNumber, metaData.capacity(), dataBytesRead, fileName, blockOffset);

                if (dataFile.size() >= blockOffset + metaDataSize) {
                    // the metadata lies within the file but could not be read
                    shortReadsMetric.increment();
                    throw new IOException("Underlying device/file system "
                            + "returned less data ( " + dataBytesRead + " bytes) than requested "
                            + "(" + metaDataSize + " bytes) inside file.");
                }
            }
            metaData.flip();

            // the metadata block itself is protected by an LRC
            final BlockMetadata blockMetaData = new BlockMetadata(blockSize, persistentBlockLength);
            blockMetaData.readFrom(blockNumber, metaData);
            if (failOnShortMetadataRead && !blockMetaData.isValid()) {
                errorMetric.add(metricTags, 1.0);
                throw new BlockCorruptionException(objectNumber, blockNumber,
                        blockMetaData.getExpectedLrc(), blockMetaData.getActualLrc());
            }

            if (blockMetaData.isValid()) {
                return blockMetaData;
            }
            return null;
        } finally {
            BufferPool.free(metaData);
        }
    }

    int blocksPerObject() {
        return objectSize / blockSize;
    }

    /**
     * Offsets must be block aligned: 8192 gives 2, while 5000 throws.
     */
    int blockIndexOf(long offset) {
        Preconditions.checkArgument(offset % blockSize == 0, "Not block aligned: %s", offset);
        return (int) (offset / blockSize);
    }

    /**
     * Offset (from the start of file) of data for block.
     *
     * @param objectNumber what object to find block in
     * @param blockNumber what block to find in the object
     * @return where the data starts in the file
     */
    long blockOffset(long objectNumber, int blockNumber) {
        // Example with dataOffset 0, a 4096-byte metadata area, blockSize 4096 and 131072-byte
        // objects: object 1 block 2 starts at 135168 + 4096 + 8192 = 147456.
        assert blockNumber >= 0;
        assert blockNumber < blocksPerObject();

        return objectOffset(objectNumber) +
                metadataAreaSize() + blockNumber * blockSize;
    }

    /**
     * Offset (from the start of file) of object in file.
     *
     * @return where the object starts in the file
     */
    long objectOffset(long objectNumber) {
        // Objects follow each other at a fixed stride after dataOffset, for example object 2 at
        // dataOffset + 270336.
        return dataOffset + objectNumber * (objectSize + metadataAreaSize());
    }

    /**
     * @return the size of the metadata area of an object, rounded up to full blocks
     */
    long metadataAreaSize() {
        // Rounding up keeps the data blocks block aligned. With blockSize 4096, 600 bytes of
        // entries give ((599 / 4096) + 1) * 4096 = 4096, and 4097 bytes give 8192.
        return (long) ((BlockMetadata.metadataSize(blocksPerObject()) - 1) / blockSize + 1) * blockSize;
    }

    /**
     * Writes one entry at its offset inside the object's metadata area; a short write throws
     * IOException.
     */
    void writeBlockMetadata(long objectNumber, BlockMetadata d) throws IOException {
        assert d.getNumber() < blocksPerObject();
        assert d.getNumber() >= 0;
        assert objectNumber >= 0;

        ReusableBuffer metaData = null;
        try {
            metaData = BufferPool.allocate(BlockMetadata.entrySize());
            d.writeTo(metaData);
            metaData.flip();

            final int bytesWritten = dataFile.write(metaData.getBuffer(),
                    (objectOffset(objectNumber) + d.getMetadataOffset()));
            if (bytesWritten != BlockMetadata.entrySize()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Underlying filesystem did not write complete metadata block: file:%s o:%d "
                                + "bytes_wr:%d bytes_expected:%d", fileName, objectNumber,
                        bytesWritten, BlockMetadata.entrySize());
                shortWritesMetric.increment();
                throw new IOException("Underlying filesystem did not write complete metadata block");
            }
        } finally {
            BufferPool.free(metaData);
        }
    }

    /**
     * Writes the entries of all blocks of the write in one IO, starting at the first block's
     * entry. The flag is passed on to BlockWriteData.writeMetadata; deallocations set it.
     */
    void writeObjectMetadata(BlockWriteData b, boolean onlyVersionsAndLengths) throws IOException {
        long writeStart = objectOffset(b.getObjectNumber()) +
                b.getFirstBlock().getMetadataOffset();
        ReusableBuffer metaData = null;
        try {
            metaData = BufferPool.allocate(b.metadataSize());
            b.writeMetadata(metaData, onlyVersionsAndLengths);
            metaData.flip();
            final int written = dataFile.write(metaData.getBuffer(), writeStart);

            if (written != b.metadataSize()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Underlying filesystem did not write all metadata: file:%s o:%d bytes_wr:%d "
                                + "bytes_expected:%d", fileName, b.getObjectNumber(), written,
                        b.metadataSize());
                shortWritesMetric.increment();
                throw new IOException("Underlying filesystem did not write all metadata");
            }
        } finally {
            BufferPool.free(metaData);
        }
    }

    /**
     * Increments the byte at the given offset of a block's data.
     */
    @Override
    @SneakyThrows
    public void incrementCounterAt(long objectNumber, int blockNumber, long offsetSinceStartOfBlock) {
        // Opens the data file itself, changes one data byte and closes it again, so the file must
        // be closed beforehand. The byte wraps as Java byte arithmetic does (127 becomes -128);
        // past the end of the file a 1 is written.
        dataFile.open(OPEN_READ_WRITE);
        Preconditions.checkArgument(offsetSinceStartOfBlock < blockSize);
        long readWriteOffset = blockOffset(objectNumber, blockNumber) + offsetSinceStartOfBlock;

        ByteBuffer buf = ByteBuffer.allocateDirect(1);
        if (dataFile.read(buf, readWriteOffset) > 0) {
            buf.flip();
            byte val = buf.get();
            buf.flip();
            buf.put((byte) (val + 1));
            buf.flip();
        } else {
            buf.put((byte) 1);
            buf.flip();
        }
        dataFile.write(buf, readWriteOffset);
        dataFile.close();
    }

    /**
     * Increments the first byte of the metadata entry of a block.
     */
    @Override
    public void incrementBlockCounter(long objectNumber, int blockNumber) {

        // Same byte increment on the first byte of a block's entry, but on an already open data
        // file.
        assert blockNumber >= 0;
        assert blockNumber < blocksPerObject();

        long readWriteOffset = objectOffset(objectNumber) +
                BlockMetadata.entryOffset(blockNumber);

        ByteBuffer buf = ByteBuffer.allocateDirect(1);
        if (dataFile.read(buf, readWriteOffset) > 0) {
            buf.flip();
            byte val = buf.get();
            buf.flip();
            buf.put((byte) (val + 1));
            buf.flip();
        } else {
            buf.put((byte) 1);
            buf.flip();
        }
        dataFile.write(buf, readWriteOffset);
    }

    /**
     * @return the size of the data file
     */
    long dataSize() {
        return dataFile.size();
    }

    /**
     * Writes the given condition and sets it in memory without syncing; unlike raiseCloseCondition
     * it can also lower the condition.
     */
    void setCloseCondition(Storage$FileVersionMetadata$Condition newCondition) {
        Storage$FileVersionMetadata metaData =
                fileMetadata.toBuilder()
                        .setFileCloseCondition(newCondition)
                        .build();
        metadataFile.writeFileMetadata(metaData);
        this.closeCondition = newCondition;
    }

    /**
     * @return object version in the object version buffer
     */
    @Override
    public long getObjectVersion(long objectNumber) {
        return objectVersions.getVersion(objectNumber);
    }

    /**
     * @return object commit id in the object version buffer
     */
    public long getObjectCommitId(long objectNumber) {
        return objectVersions.getCommitId(objectNumber);
    }

    /**
     * Returns the cached epoch once loaded; otherwise reads it from the metadata file, 0 when
     * absent, without caching it. A corrupted stored epoch falls back to the highest epoch encoded
     * in the object versions.
     */
    @Override
    public long getPrimaryEpoch() throws IOException {
        if (primaryEpoch != NO_EPOCH) {
            return primaryEpoch;
        }

        long oldPrimaryEpoch = 0L;

        try {
            oldPrimaryEpoch = metadataFile.hasFleaseMetadata() ?
                    metadataFile.readFleaseMetadata().getPrimaryEpoch() : 0L;
        } catch (CorruptedFileException | ChecksumMismatchException e) {
            // use the max epoch from the object versions instead
            final int objectCount = objectVersions.getObjectCount();
            for (int i = 0; i < objectCount; ++i) {
                oldPrimaryEpoch = Math.max(oldPrimaryEpoch, EpochCounter.epochOf(objectVersions.getVersion(i)));
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Primary epoch corrupted for file %s; using "
                    + "max object version primary epoch %d instead. %s", fileName, oldPrimaryEpoch, e);
        }

        return oldPrimaryEpoch;
    }

    /**
     * Stores only increases and does not sync; equal values are ignored silently, lower ones
     * logged at debug level.
     */
    @Override
    public void updatePrimaryEpoch(long epoch) throws IOException {
        final long existingEpoch = getPrimaryEpoch();

        if (epoch > existingEpoch) {
            persistPrimaryEpoch(epoch, false /* sync */);
        } else if (Logging.isDebug() && epoch < existingEpoch) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "ignoring outdated primary epoch update (f:%s local:%d update:%d)",
                    fileName, existingEpoch, epoch);
        }
    }

    // private helper methods

    /**
     * Punches a hole into the specified range, keeping the file size.
     */
    private void punchHole(long offset, long size) {
        // 3: FALLOC_FL_KEEP_SIZE | FALLOC_FL_PUNCH_HOLE
        dataFile.allocate(offset, size, 3);
    }

    /**
     * Initializes the tracked sizes from the data file sizes.
     *
     * @param logicalSize size of the data file
     * @param allocatedSize allocated size of the data file
     */
    private void updateLogicalSize(long logicalSize, long allocatedSize) {
        // Derives the end of file from the physical length. With stride 135168 and a 4096-byte
        // metadata area, length 140000 leaves 4832 bytes in object 1, so the last byte index is
        // 735 and block 0 holds 736 bytes; length 135168 ends right after object 0, giving block
        // 31 with 4096 bytes.
        long dataOffsetSize = Math.max(logicalSize - dataOffset, 0L);
        long subObject = dataOffsetSize / objectStride();
        long offset = dataOffsetSize % objectStride();
        long sizeOfLastObject;
        if (offset <= metadataAreaSize()) {
            subObject--;
            sizeOfLastObject = objectSize - 1;
        } else {
            sizeOfLastObject = offset - metadataAreaSize() - 1L;
        }

        int maxBlockNumber;
        int sizeOfLastBlock;
        if (subObject < 0) {
            maxBlockNumber = 0;
            sizeOfLastBlock = 0;
        } else {
            assert sizeOfLastObject >= 0;
            assert sizeOfLastObject < objectSize;

            maxBlockNumber = (int) (sizeOfLastObject / blockSize);
            sizeOfLastBlock = (int) (sizeOfLastObject % blockSize) + 1;

            // With persistent block length the length of a full last block is stored in its metadata.
            if (sizeOfLastBlock == blockSize && persistentBlockLength) {
                // A full padded block may hold less logical data, so the entry's length is used
                // unless the block is padding or deallocated; a corrupt or unreadable entry counts
                // as 0 bytes.
                try {
                    final BlockMetadata lastBlockMetaData =
                            readBlockMetadata(subObject, maxBlockNumber, true);
                    assert lastBlockMetaData.isValid();

                    if (!lastBlockMetaData.isPadding() && !lastBlockMetaData.isDeallocated()) {
                        assert blockSize >= lastBlockMetaData.getLength() :
                                "invalid block length " + lastBlockMetaData.getLength()
                                        + " for file " + fileName + " with max block size " + blockSize;
                        sizeOfLastBlock = lastBlockMetaData.getLength();
                    }
                } catch (BlockCorruptionException e) {
                    invalidDataCrcMetric.add(metricTags, 1.0);
                    sizeOfLastBlock = 0;
                } catch (IOException e) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Reading the block length of the eof block "
                            + "failed (o:%d b:%d file:%s): %s", subObject, maxBlockNumber, fileName, e);
                    shortReadsMetric.increment();
                    sizeOfLastBlock = 0;
                }
            }
        }

        assert maxBlockNumber < blocksPerObject();
        assert sizeOfLastBlock <= blockSize;
        // The allocated size reported is at least the data length after dataOffset.
        sizeTracker.resetEndOfFile(fileMetadata.getTruncateEpoch(), subObject,
                maxBlockNumber, sizeOfLastBlock, Math.max(dataOffsetSize, allocatedSize));
    }

    /**
     * A null expectation skips the check.
     */
    private void checkResponse(GlobalTypes$OSDWriteResponse expectedOSDWriteResponse)
            throws ErrorResponseException {
        if (expectedOSDWriteResponse == null) {
            return;
        }

        if (fileMetadata.getTruncateEpoch() != expectedOSDWriteResponse.getTruncateEpoch()) {
            throw new ErrorResponseException(RPC$ErrorType.INCONSISTENT_FILESIZE,
                    "Expected truncate epoch " + expectedOSDWriteResponse.getTruncateEpoch()
                            + " but was " + fileMetadata.getTruncateEpoch());
        }
        if (expectedOSDWriteResponse.hasSizeInBytes() &&
                sizeTracker.getLogicalFileSizeBytes() != expectedOSDWriteResponse.getSizeInBytes()) {
            throw new ErrorResponseException(RPC$ErrorType.INCONSISTENT_FILESIZE,
                    "Expected size " + expectedOSDWriteResponse.getSizeInBytes()
                            + " but was " + sizeTracker.getLogicalFileSizeBytes());
        }
    }

    /**
     * Only persistent-length files require block-aligned lengths; with 4096-byte blocks 8192
     * passes and 5000 fails.
     */
    private void checkAlignment(long objectNumber, long dataLength) {
        if (!persistentBlockLength) {
            return;
        }

        RpcChecks.checkArgument((dataLength % blockSize) == 0L,
                "Unaligned data length %d b for file %s with persistent logical block length"
                        + " at object number %d", new Object[]{dataLength, fileName, objectNumber});
    }

    /**
     * Besides the length, partial blocks must start at offset 0 of their block.
     */
    private void checkBlockAlignment(BlockWriteData blockData, long requestedWriteSize) {
        if (!persistentBlockLength) {
            return;
        }

        checkAlignment(blockData.getObjectNumber(), requestedWriteSize);
        for (BlockMetadata meta : blockData) {
            RpcChecks.checkArgument(!meta.isPartial() || meta.getOffsetInBlock() == 0,
                    "Unaligned block write is not supported for file %s with persistent logical block "
                            + "length at object number %d",
                    new Object[]{fileName, blockData.getObjectNumber()});
        }
    }

    /**
     * The cache is updated only after the write; with flush the metadata file is also synced.
     */
    private void persistPrimaryEpoch(long epoch, boolean flush) {
        final Storage$FleaseMetadata new_epoch =
                Storage$FleaseMetadata.newBuilder()
                        .setPrimaryEpoch(epoch)
                        .build();

        metadataFile.writeFleaseMetadata(new_epoch);
        if (flush) {
            metadataFile.sync();
        }
        primaryEpoch = epoch;
    }

    /**
     * Zeroes the buffer from start to its limit; the position is kept.
     */
    private static void zeroFill(int start, ReusableBuffer bb) {
        // Example: limit 4096 and start 904 zero bytes 904 to 4095; the limit is left as it is.
        int savePos = bb.position();

        bb.position(start);
        while (bb.hasRemaining()) {
            bb.put((byte) 0);
        }

        bb.position(savePos);
    }

    /**
     * @return true if the supplied object number and byte offset/size indicate a file size that is
     *         earlier than the object number and byte offset/size in the second supplied pair.
     */
    private static boolean isEarlier(final long objectNumberLhs, final long objectLengthLhs,
            final long objectNumberRhs, final long objectLengthRhs) {
        // Compares (object, length) pairs lexicographically: (1, 8192) is earlier than (2, 0) and
        // than (1, 12388), but not than (1, 8192).
        if (objectNumberLhs < objectNumberRhs) {
            return true;
        }
        if (objectNumberLhs > objectNumberRhs) {
            return false;
        }
        assert objectNumberLhs == objectNumberRhs;
        return objectLengthLhs < objectLengthRhs;
    }

}
