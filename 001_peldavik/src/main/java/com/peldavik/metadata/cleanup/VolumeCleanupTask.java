/*
 * Scans one volume's metadata a page at a time and repairs disagreements between the file id index
 * and the directory tree index, returning counts and a position from which the next page can
 * continue. cleanupVolume walks file id index entries, has classifyFileIdEntry label each one,
 * tallies the labels, and afterwards deletes the entries that qualify for removal.
 * cleanupDirectoryTree walks directory tree entries and applies a fixed sequence of repairs to
 * each. Both scans read in a non-isolated low-priority transaction and make every write in an
 * isolated child or separate transaction that first re-reads or re-checks the data. The
 * BooleanConstant flags choose which classifications and repairs are active.
 */
package com.peldavik.metadata.cleanup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.storage.kv.KeyValueCursor;
import com.peldavik.storage.kv.KeyValueRecord;
import com.peldavik.storage.errors.ErrorClassifier;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SystemClock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricDefinition;
import com.peldavik.metadata.FileMetadataView;
import com.peldavik.metadata.FileNodeRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataType;
import com.peldavik.metadata.database.EntryFactory;
import com.peldavik.metadata.database.MetadataStore;
import com.peldavik.metadata.database.MetadataTransaction;
import com.peldavik.metadata.database.TransactionPriority;
import com.peldavik.metadata.database.index.FileIdIndexCursor;
import com.peldavik.metadata.database.index.FileIdIndexRecord;
import com.peldavik.metadata.database.index.keys.DirectoryTreeKeys;
import com.peldavik.metadata.database.index.keys.FileIdKeys;
import com.peldavik.metadata.layout.SegmentLayoutPolicy;
import com.peldavik.metadata.operations.FileLayoutBuilder;
import com.peldavik.metadata.operations.TmpFileRemover;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.util.KeyFormatter;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Task for repairing the file id index entries in a volume's metadata database.
 *
 */
public class VolumeCleanupTask {

    /**
     * When set, classifyFileIdEntry checks every parent id and name pair of a named file id entry
     * against the directory tree. Under isolation it strips the pairs that have no matching link
     * and lowers nlinks to match. Because the removeMetadataWithoutValidLinks branch requires this
     * flag to be off, turning it on also disables that branch.
     */
    @VisibleForTesting static final BooleanConstant checkHardlinks =
            new BooleanConstant("task.cleanupVolume.checkHardlinks",
                    /*defaultValue=*/false);

    /**
     * When off, nameless entries whose metadata carries the obsolete discarded flag become
     * DISCARDED_UNCHECKED and are only counted as kept. When on, they become UNLINKED under
     * isolation and are therefore removal candidates.
     */
    @VisibleForTesting static final BooleanConstant checkDiscarded =
            new BooleanConstant("task.cleanupVolume.checkDiscarded",
                    /*defaultValue=*/true);

    /**
     * Controls whether UNLINKED_WITHOUT_METADATA entries are deleted. The switch in cleanupVolume
     * falls through into the tombstone case, so deletion also requires
     * removeCopyFileTombstoneRemains to be on.
     */
    @VisibleForTesting
    static final BooleanConstant removeUnlinkedWithoutMetadata =
            new BooleanConstant("task.cleanupVolume.removeUnlinkedWithoutMetadata",
                    /*defaultValue=*/false);

    /**
     * Controls whether COPY_FILES_TOMBSTONE_REMAINS entries are queued for deletion. When off,
     * they are counted both as tombstone remains and as kept.
     */
    @VisibleForTesting
    static final BooleanConstant removeCopyFileTombstoneRemains =
            new BooleanConstant("task.cleanupVolume.removeCopyFileTombstoneRemains",
                    /*defaultValue=*/true);

    /**
     * Enables restoring the segment creation parameters of regular files whose segment creation
     * type is UNKNOWN. Both scans honour it: the file id index scan works on its entries and the
     * directory tree scan on its entries.
     */
    @VisibleForTesting
    static final BooleanConstant correctMixedLayoutFiles =
            new BooleanConstant("task.cleanupVolume.correctMixedLayoutFiles",
                    /*defaultValue=*/true);

    /**
     * When checkHardlinks is off, a named file id entry without metadata whose links are all
     * absent from the directory tree is classified UNLINKED.
     */
    @VisibleForTesting
    static final BooleanConstant removeMetadataWithoutValidLinks =
            new BooleanConstant("task.cleanupVolume.removeMetadataWithoutValidLinks",
                    /*defaultValue=*/true);

    /** Maximum age of a copy files tombstone before allowing the cleanup task to remove its file metadata. */
    private static final TimeConstant copyFileTombstoneAge =
            new TimeConstant("task.cleanupVolume.deleteCopyFileTombstoneAfter",
                    28, TimeUnit.DAYS);

    /**
     * Maximum age of a tmp directory before deleting it.
     */
    public static final TimeConstant tmpDirMaxAge =
            new TimeConstant("task.cleanupVolume.deletedUnusedTmpDirsAfter",
                    24, TimeUnit.HOURS);

    private static final int expectedRootNlinks = 1;

    /**
     * Key of file id 1, which both scans treat as the volume root.
     */
    @VisibleForTesting
    static final byte[] rootFileIdKey = FileIdKeys.toKey(1L);

    /**
     * After the obsolete previous-version file id is cleared, a nameless entry whose metadata
     * equals this value or defaultFileMetadataNoName carries nothing but defaults with zero links,
     * and it is classified UNLINKED.
     */
    @VisibleForTesting
    static final MRCDATAMODEL.FileMetadata defaultFileMetadata =
            MRCDATAMODEL.FileMetadata.newBuilder()
            .setPosixAttrs(MRCDATAMODEL.PosixAttributes.newBuilder().setNlinks(0))
            .setSystemAttrs(MRCDATAMODEL.SystemAttributes.getDefaultInstance())
            .setOBSOLETEFileName(ByteString.EMPTY)
            .setOBSOLETEParentFileId(0)
            .setDeletedAtSnapshotVersion(0L)
            .build();

    /**
     * Same as defaultFileMetadata but without explicitly setting the obsolete name and parent id
     * fields, so both shapes are compared.
     */
    @VisibleForTesting
    static final MRCDATAMODEL.FileMetadata defaultFileMetadataNoName =
            MRCDATAMODEL.FileMetadata.newBuilder()
            .setPosixAttrs(MRCDATAMODEL.PosixAttributes.newBuilder().setNlinks(0))
            .setSystemAttrs(MRCDATAMODEL.SystemAttributes.getDefaultInstance())
            .setDeletedAtSnapshotVersion(0L)
            .build();

    /**
     * Counts directory tree entries that could not be parsed or whose link sync failed with a
     * non-interruption error.
     */
    private static final MetricDefinition checkHardlinkSkippedMetric =
            new MetricDefinition("/maintenance/cleanup_volume/check_hardlink_skipped",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of directory tree entries skipped");

    /**
     * Counts link-only directory tree entries, not marked deleted, whose sync reported that the
     * file id index link did not already match.
     */
    private static final MetricDefinition checkHardlinkAddedMetric =
            new MetricDefinition("/maintenance/cleanup_volume/check_hardlink_added",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of directory tree entries with added file id index links");

    /**
     * Same as checkHardlinkAddedMetric, but for entries marked as deleted.
     */
    private static final MetricDefinition checkHardlinkDeletedMetric =
            new MetricDefinition("/maintenance/cleanup_volume/check_hardlink_deleted",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of directory tree entries with deleted file id index links");

    /**
     * Incremented whenever restoreFileLayout returns false for a regular file with UNKNOWN segment
     * creation type, in either scan.
     */
    private static final MetricDefinition fileLayoutCorrectionSkippedMetric =
            new MetricDefinition("/maintenance/cleanup_volume/file_layout_correction_skipped",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of entries with UNKNOWN segment creation type skipped");

    /**
     * Incremented by every root repair: a missing root file id entry, wrong root names in the file
     * id index, a missing or non-directory cached root entry, and a wrong root nlinks value.
     */
    private static final MetricDefinition rootDirectoryCorrectedMetric =
            new MetricDefinition("/maintenance/cleanup_volume/root_directory_corrected",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of volume root directory tree entries corrected");

    /**
     * Opens the per-volume transactions that every read and write in this class goes through.
     */
    private final MetadataStore store;
    /**
     * Used only by restoreFileLayout to derive or compute segment creation parameters.
     */
    private final SegmentLayoutPolicy segmentPolicy;
    /**
     * Used only to create layouts for empty regular files that have none.
     */
    private final FileLayoutBuilder layoutBuilder;

    public VolumeCleanupTask(MetadataStore store,
            SegmentLayoutPolicy segmentPolicy,
            FileLayoutBuilder layoutBuilder) {
        this.store = store;
        this.segmentPolicy = segmentPolicy;
        this.layoutBuilder = layoutBuilder;
    }

    /**
     * Classifies at most the entries the cursor yields for one page starting at startFileId.
     * Classification may already commit repairs in nested isolated transactions. Deletions wait
     * until the scan transaction has closed, and each one then runs in its own isolated
     * transaction after a fresh classification.
     */
    public VolumeCleanupStats cleanupVolume(ByteString volumeId, int pageSize, long startFileId) {
        VolumeCleanupStats stats = new VolumeCleanupStats();
        // Created lazily, so it stays null when the page contains no removal candidate and the
        // method can return without opening further transactions.
        Collection<Long> notFixedIds = null;
        // Reads in this non-isolated transaction may observe concurrent changes, which is why
        // every write below happens only after a re-read under isolation.
        try (MetadataTransaction txn = store.openTransaction(volumeId,
                TransactionPriority.NON_ISOLATED_LOW_PRIORITY)) {
            // check and repair root entry if necessary
            if (startFileId == 0 && txn.getFileIdIndexEntry(rootFileIdKey) == null) {
                // The root check runs only on the first page (startFileId 0). It is repeated
                // inside the isolated transaction so that a root entry created concurrently is not
                // overwritten. The new entry has parent id 0 and the volume id as its name, which
                // is exactly the shape classifyFileIdEntry accepts for file id 1.
                try (MetadataTransaction isolatedTxn =
                        txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                    if (isolatedTxn.getFileIdIndexEntry(rootFileIdKey) == null) {
                        isolatedTxn.putFileIdIndexEntry(rootFileIdKey,
                                MRCDATAMODEL.FileIdIndexEntry.newBuilder()
                                .addParentId(0L)
                                .addFileName(volumeId)
                                .build());
                        isolatedTxn.commit();
                        rootDirectoryCorrectedMetric.increment();
                    }
                }
            }

            // The cursor limits the page to pageSize entries from startFileId.
            try (FileIdIndexCursor cursor = txn.scanFileIdIndex(startFileId, pageSize, null)) {
                while (cursor.hasNext()) {
                    FileIdIndexRecord record = cursor.nextRecord();
                    // A null record is treated as the end of the page.
                    if (record == null) {
                        break;
                    }
                    byte[] key = record.getKey();
                    FileIdEntryOutcome outcome;
                    {
                        MRCDATAMODEL.FileIdIndexEntry entry = record.getEntry();
                        outcome = classifyFileIdEntry(key, entry, txn);
                    }
                    // Maps each outcome to a counter. UNCHECKED changes only processedCount. For
                    // example, with removeUnlinkedWithoutMetadata on and
                    // removeCopyFileTombstoneRemains off, an entry without metadata increments
                    // tombstoneRemainsCount and keptCount and is not queued for removal.
                    switch (outcome) {
                    case UNCHECKED:
                        break;
                    case DISCARDED_UNCHECKED:
                    case KEPT_BECAUSE_LINK_EXISTS:
                        stats.keptCount++;
                        break;
                    case UNLINKED_WITHOUT_METADATA:
                        if (!removeUnlinkedWithoutMetadata.get()) {
                            stats.keptCount++;
                            break;
                        }
                        //$FALL-THROUGH$
                    case COPY_FILES_TOMBSTONE_REMAINS:
                        stats.tombstoneRemainsCount++;
                        if (!removeCopyFileTombstoneRemains.get()) {
                            stats.keptCount++;
                            break;
                        }
                        //$FALL-THROUGH$
                    case UNLINKED:
                        if (notFixedIds == null) {
                            notFixedIds = new ArrayList<>();
                        }
                        notFixedIds.add(FileIdKeys.toFileId(key));
                        break;
                    case ORPHANED:
                        stats.orphanedCount++;
                        break;
                    case MISSING_LINK:
                        stats.missingLinkCount++;
                        break;
                    case SINGLE_LINK:
                    case MULTI_LINK:
                        stats.linkCount++;
                        break;
                    case CONCURRENTLY_DELETED:
                        stats.concurrentlyDeletedCount++;
                        break;
                    case INCOMPLETE:
                        stats.incompleteCount++;
                        break;
                    case SINGLE_LINK_REPAIRED:
                        stats.singleLinkRepairedCount++;
                        break;
                    case FILE_LAYOUT_CORRECTED:
                        stats.fileLayoutCorrectedCount++;
                        break;
                    case ADDED_MISSING_LAYOUT:
                        stats.addedMissingLayoutCount++;
                        break;
                    case ERROR_INDEX_CORRECTED:
                        stats.errorIndexCorrectedCount++;
                        break;
                    // Any outcome not mapped above aborts the scan, so a new FileIdEntryOutcome
                    // constant must be added to this switch.
                    default:
                        throw new UnsupportedOperationException("Unsupported result " + outcome);
                    }
                    // Counts every record handled on this page, including UNCHECKED and queued
                    // ones.
                    stats.processedCount++;
                }
                // Records where the next page should start, as reported by the cursor.
                stats.continuation = cursor.getContinuation();
            }
        }
        if (notFixedIds == null) {
            return stats;
        }

        for (long fileId : notFixedIds) {
            // Each id collected during the scan is read again and classified under isolation, and
            // is deleted only if it still qualifies. Every removal counts once in removedCount.
            try (MetadataTransaction isolatedTxn = store.openTransaction(
                    volumeId, TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                byte[] key = FileIdKeys.toKey(fileId);
                MRCDATAMODEL.FileIdIndexEntry entry = isolatedTxn.getFileIdIndexEntry(key);
                // An entry that vanished after the scan is counted as concurrently deleted, not as
                // removed.
                if (entry == null) {
                    stats.concurrentlyDeletedCount++;
                    continue;
                }
                // Under an isolated transaction the classification never defers to
                // reclassifyFileIdEntry. It may itself commit a repair and return a non-removal
                // outcome, in which case the entry is kept.
                FileIdEntryOutcome outcome = classifyFileIdEntry(key, entry, isolatedTxn);
                // Mirrors the fall-through in the switch above: UNLINKED_WITHOUT_METADATA is
                // deleted only when both removal flags are on.
                if (outcome == FileIdEntryOutcome.UNLINKED
                        || (outcome == FileIdEntryOutcome.COPY_FILES_TOMBSTONE_REMAINS
                                && removeCopyFileTombstoneRemains.get())
                        || (outcome == FileIdEntryOutcome.UNLINKED_WITHOUT_METADATA
                                && removeUnlinkedWithoutMetadata.get()
                                && removeCopyFileTombstoneRemains.get())) {
                    // Each deletion commits separately, so deletions already committed remain if a
                    // later iteration throws.
                    isolatedTxn.deleteFileIdIndexEntry(fileId);
                    isolatedTxn.commit();
                    stats.removedCount++;
                }
            }
        }
        return stats;
    }

    /**
     * Link-only directory tree entry pointing at file id 1. It is used when the file id index
     * already holds a valid root directory.
     */
    private final static MRCDATAMODEL.DirectoryTreeIndexEntry rootDirEntry =
            EntryFactory.createLinkEntry(1L, null);
    /**
     * Fixed attributes given to a root directory entry that has to be rebuilt from nothing.
     */
    private final static long rootCreationTime = 1514761200l;
    private static final ByteString rootUserName = ByteString.copyFromUtf8("root");
    private static final ByteString rootGroupName = ByteString.copyFromUtf8("root");
    private static final int rootMode = 0777;

    /**
     * Builds a directory tree entry that carries full root metadata with the fixed owner, group,
     * mode and creation time. It is used when neither the cached root entry nor the file id index
     * root is a directory.
     */
    @VisibleForTesting
    static MRCDATAMODEL.DirectoryTreeIndexEntry createRootDirectoryEntry(
            ByteString parentDirFileName, ByteString fileName) {
        FileMetadataView view = FileMetadataView.create(parentDirFileName,
                fileName, 0L, ByteString.EMPTY, 1L,
                rootCreationTime, rootUserName, rootGroupName, rootMode, 0l, null);
        return EntryFactory.createMetadataEntry(view.toFileMetadata(), null);
    }

    /**
     * Cleanup and repair the referenced directory tree.
     * Makes sure that the file id index links match the directory tree entries.
     *
     * @param pageSize maximum no. of entries to scan in this call
     * @param deleteStaleLinks true if directory tree entries marked as deleted should be removed
     * @param path
     *            the key where scanning continues or
     *            <code>null</code> to start at the beginning
     */
    @SneakyThrows
    public DirectoryCleanupStats cleanupDirectoryTree(ByteString volumeId, boolean deleteStaleLinks,
            int pageSize, byte[] path) {
        // These counters are returned in DirectoryCleanupStats. continuation holds the key of the
        // last entry read, or null once the scan is exhausted.
        int scannedEntries = 0;
        int missingLinks = 0;
        int removedLinks = 0;
        int restoredFileLayouts = 0;
        int errorDetailsCorrected = 0;
        int addedDirEntryLayouts = 0;
        byte[] continuation = null;
        // Reads go through this non-isolated transaction; each repair below uses an isolated child
        // transaction.
        try (MetadataTransaction txn = store.openTransaction(volumeId,
                TransactionPriority.NON_ISOLATED_LOW_PRIORITY)) {

            // Root repair happens only when the scan starts from the beginning. Repair is needed
            // if there is no cached root entry, or if neither the cached entry nor file id 1 in
            // the file id index is a directory. For example, if the cached root is missing but the
            // file id index root is a directory, only the link entry rootDirEntry is written.
            if (path == null) {
                // check and repair root entry if necessary
                DirectoryTreeIndexEntry cachedRootEntry = txn.getRootDirectoryEntry();
                FileIdIndexEntry rootEntry = txn.getFileIdIndexEntry(rootFileIdKey);
                boolean rootEntryIsValideDirectory = (rootEntry != null)
                        && isDirectory(rootEntry.getMetadata());
                if (cachedRootEntry == null
                        || (!isDirectory(cachedRootEntry.getMetadata())
                                && !rootEntryIsValideDirectory)) {
                    try (MetadataTransaction isolatedTxn =
                            txn.beginTransaction(
                                    TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                        if (rootEntryIsValideDirectory) {
                            isolatedTxn.putRootDirectoryEntry(rootDirEntry);
                        } else {
                            DirectoryTreeIndexEntry newRootEntry =
                                    createRootDirectoryEntry(
                                            isolatedTxn.getParentDirName(),
                                            isolatedTxn.getVolumeId());
                            isolatedTxn.putRootDirectoryEntry(newRootEntry);
                        }
                        isolatedTxn.commit();
                        rootDirectoryCorrectedMetric.increment();
                    }
                }
            }

            // The loop stops after pageSize entries even if the cursor has more.
            try (KeyValueCursor cursor = txn.scanDirectoryTree(path)) {
                while (cursor.hasNext() && scannedEntries < pageSize) {
                    KeyValueRecord record = cursor.nextRecord();
                    // A null record ends the scan and leaves no continuation.
                    if (record == null) {
                        continuation = null;
                        break;
                    }

                    scannedEntries++;
                    final byte[] key = record.getKey();
                    // The continuation advances before parsing, so entries skipped for unparsable
                    // values still move the page forward.
                    continuation = key;
                    DirectoryTreeIndexEntry entry;
                    // Interruptions propagate; any other parse failure is logged and counted, and
                    // the entry is skipped.
                    try {
                        entry = record.parseValue(
                                MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance());
                    } catch (ErrorResponseException e) {
                        if (ErrorClassifier.isInterruption(e)) {
                            // propagate interruption and kill signals
                            throw e;
                        }
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Skipping directory tree index entry, unable to parse value for key '%s'",
                                new String(key, StandardCharsets.UTF_8));
                        checkHardlinkSkippedMetric.increment();
                        continue;
                    }
                    // A root entry, identified by its link target or its metadata id, only has its
                    // nlinks checked and skips every other step.
                    if (entry.getFileId() == 1L
                            || entry.getMetadata().getPosixAttrs()
                                    .getId() == 1L) {
                        fixRootNlinks(key, entry, txn);
                        continue;
                    }
                    
                    boolean isDirTreeLinkDeleted = entry.hasDeletedByRpcRequestId();

                    // For a link-only entry of a non-root file, a false result from
                    // syncFileIdIndexLink is counted as a missing link. The deleted marker decides
                    // whether the added or the deleted metric is incremented.
                    if (!entry.hasMetadata() && entry.getFileId() > 1) {
                        try {
                            // Entry is a link that is missing any metadata.
                            // Make sure the file id index link matches this entry.
                            if (!txn.syncFileIdIndexLink(record.getKey(), entry.getFileId(),
                                    isDirTreeLinkDeleted)) {
                                missingLinks++;
                                if (isDirTreeLinkDeleted) {
                                    checkHardlinkDeletedMetric.increment();
                                } else {
                                    checkHardlinkAddedMetric.increment();
                                }
                            }
                        } catch (ErrorResponseException e) {
                            if (ErrorClassifier.isInterruption(e)) {
                                // propagate interruption and kill signals
                                throw e;
                            }
                            Logging.logError(Logging.LEVEL_WARN, this, e,
                                    "Skipping directory tree index entry due to error: '%s' - > %s",
                                    new String(record.getKey(), StandardCharsets.UTF_8),
                                    TextFormat.shortDebugString(entry));
                            checkHardlinkSkippedMetric.increment();
                        }
                    }

                    // With deleteStaleLinks set, an entry marked deleted is removed by the parent
                    // id and name decoded from its key, and no further checks run on it. It is
                    // still counted in removedLinks even though there is no re-read.
                    if (deleteStaleLinks && isDirTreeLinkDeleted) {
                        // If the entry was deleted, then we can just remove it.
                        long parentId = DirectoryTreeKeys.getParentId(key);
                        ByteString fileName =
                                DirectoryTreeKeys.getFileName(key);
                        try (MetadataTransaction isolatedTxn = txn.beginTransaction(
                                TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                            isolatedTxn.deleteDirectoryTreeEntry(parentId, fileName);
                            isolatedTxn.commit();
                        }
                        removedLinks++;
                        continue;
                    }

                    // The entry is still counted as scanned, but a mode of zero stops every later
                    // repair for it.
                    if (entry.hasMetadata() && entry.getMetadata().getPosixAttrs().getMode() == 0) {
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Unexpected file metadata entry with invalid mode %s",
                                TextFormat.shortDebugString(entry));
                        // Skip all further checks if mode is zero
                        continue;
                    }

                    // Expired temporary directories are removed through TmpFileRemover using the
                    // entry looked up again at the isolated transaction's snapshot version.
                    // ENOTEMPTY is swallowed so that a non-empty tmp directory stays and is
                    // retried on a later pass; any other error aborts the scan.
                    if (entry.hasMetadata() && isDirectory(entry.getMetadata())
                            && entry.getMetadata().getIsTmpFileOrDirectory()
                            && isTmpDirectoryExpired(entry)) {
                        try (MetadataTransaction isolatedTxn = txn.beginTransaction(
                                TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                            long parentId = DirectoryTreeKeys.getParentId(key);
                            ByteString fileName =
                                    DirectoryTreeKeys.getFileName(key);
                            long snapshotVersion = isolatedTxn.getSnapshotVersion();
                            TmpFileRemover.removeDirectory(isolatedTxn, parentId, fileName,
                                    isolatedTxn.lookupDirectoryTreeEntry(parentId, fileName, snapshotVersion, null),
                                    null);
                            isolatedTxn.commit();
                        } catch (ErrorResponseException e) {
                            // Ignore directories that are not empty
                            if (e.getPosixErrno() != POSIXErrno.POSIX_ERROR_ENOTEMPTY) {
                                throw e;
                            }
                        }
                    }

                    // If the entry changed since the scan read it, continue closes the isolated
                    // transaction without committing and also skips the error-details and layout
                    // steps for this entry.
                    if (correctMixedLayoutFiles.get()
                            && entry.hasMetadata()
                            && isRegularFile(entry.getMetadata())
                            && entry.getMetadata().getSegmentCreationType()
                                    == SegmentCreationType.UNKNOWN) {
                        try (MetadataTransaction isolatedTxn = txn.beginTransaction(
                                TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                            if (isolatedTxn.hasChanged(key, entry)) {
                                continue;
                            }

                            FileMetadataView view = FileMetadataView.fromDirectoryTreeEntry(entry, key,
                                    DirectoryTreeKeys.getParentId(key),
                                    DirectoryTreeKeys.getFileName(key),
                                    isolatedTxn.getParentDirName(),
                                    volumeId);

                            // restoreFileLayout fills in the view. The local entry is replaced
                            // with the rebuilt one so that the later steps work on the corrected
                            // metadata.
                            if (restoreFileLayout(view, isolatedTxn)) {
                                assert view.getSegmentCreationType() != SegmentCreationType.UNKNOWN;
                                entry = entry.toBuilder().setMetadata(view.toFileMetadata()).build();
                                isolatedTxn.putDirectoryTreeEntry(key, entry);
                                isolatedTxn.commit();
                                restoredFileLayouts++;
                            } else {
                                fileLayoutCorrectionSkippedMetric.increment();
                            }
                        }
                    }

                    // Moves error details held in the error index into the entry's metadata,
                    // re-checking both the entry and the index entry under isolation. If the
                    // stored details are incomplete, the index entry is dropped and the file
                    // metadata stays unchanged; both paths count as a correction.
                    if (entry.hasMetadata() && !entry.getMetadata().hasFileErrorDetails()
                            && txn.hasErrorIndexEntry(entry.getMetadata().getPosixAttrs().getId())) {
                        try (MetadataTransaction isolatedTxn =
                                txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                            if (isolatedTxn.hasChanged(key, entry)) {
                                continue; // entry changed
                            }

                            long fileId = entry.getMetadata().getPosixAttrs().getId();
                            if (!isolatedTxn.hasErrorIndexEntry(fileId)) {
                                continue; // error details dropped concurrently
                            }

                            MRCDATAMODEL.FileErrorDetails errorDetails =
                                    isolatedTxn.getErrorIndexDetails(fileId);
                            if (errorDetails == null) {
                                Logging.logMessage(Logging.LEVEL_WARN, this,
                                        "Dropping incomplete file error details for file %s, volume might need reaccounting.",
                                        fileId);
                                isolatedTxn.dropErrorIndexEntry(fileId);
                            } else {
                                DirectoryTreeIndexEntry.Builder entryBuilder =
                                        entry.toBuilder();
                                entryBuilder.getMetadataBuilder()
                                    .setFileErrorDetails(errorDetails);
                                entry = entryBuilder.build();
                                isolatedTxn.putDirectoryTreeEntry(key, entry);
                                isolatedTxn.deleteErrorIndexEntry(fileId);
                            }
                            isolatedTxn.commit();
                            errorDetailsCorrected++;
                        }
                    }

                    // The last step gives an empty regular file without a layout a newly created
                    // one.
                    if (addMissingDirEntryLayout(key, entry, txn)) {
                        addedDirEntryLayouts++;
                    }
                }

                // An exhausted cursor clears the continuation to signal completion. If the loop
                // stopped at pageSize, the continuation stays at the last key read.
                if (!cursor.hasNext()) {
                    continuation = null;
                }
            }
        }

        return new DirectoryCleanupStats(scannedEntries, missingLinks,
                removedLinks, restoredFileLayouts, errorDetailsCorrected,
                addedDirEntryLayouts, continuation);
    }

    /**
     * Decides the outcome for one file id index entry and may repair it along the way. With a
     * non-isolated transaction, every branch that needs to write or confirm removal calls
     * reclassifyFileIdEntry, which re-reads and restarts under isolation. With an isolated
     * transaction, branches write and commit on the given transaction. Checks run in order:
     * invalid id, root, nameless entries, link validity, copy tombstone, zero mode, layout
     * correction, multi-link, single-link move, error index, missing layout.
     */
    @VisibleForTesting
    FileIdEntryOutcome classifyFileIdEntry(byte[] key, MRCDATAMODEL.FileIdIndexEntry entry,
            MetadataTransaction txn) {
        long fileId = FileIdKeys.toFileId(key);

        // An invalid id is reported as UNLINKED without reclassification; the removal phase
        // re-reads the same key and reaches the same result.
        if (fileId <= 0) {
            // Metadata entry has an invalid file id. It should be removed.
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "File metadata entry '%s' has an invalid file id index key (%s=> file id %d) and will therefore be removed",
                    entry, KeyFormatter.format(key), FileIdKeys.toFileId(key));
            return FileIdEntryOutcome.UNLINKED;
        }

        // The root is correct only with exactly one parent id and the volume id as its first name.
        // Otherwise it is rewritten with parent id 0 and the volume id, based on the entry re-read
        // from txn, in a nested isolated transaction even when txn is already isolated.
        if (fileId == 1L) {
            if (entry.getParentIdCount() == 1
                    && entry.getFileName(0).equals(txn.getVolumeId())) {
                return FileIdEntryOutcome.SINGLE_LINK;
            }
            // fix wrong file id index entry for volume root file
            try (MetadataTransaction isolatedTxn =
                    txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                assert Arrays.equals(key, rootFileIdKey);
                isolatedTxn.putFileIdIndexEntry(key,
                        txn.getFileIdIndexEntry(key)
                                .toBuilder()
                                .clearParentId()
                                .addParentId(0L)
                                .clearFileName()
                                .addFileName(txn.getVolumeId())
                                .build());
                isolatedTxn.commit();
                rootDirectoryCorrectedMetric.increment();
                return FileIdEntryOutcome.SINGLE_LINK_REPAIRED;
            }
        }

        // An entry with no names, or with one empty name, has no link in the directory tree.
        if (!hasFileNames(entry)) {
            // File has already been deleted or is dangling.
            if (!entry.hasMetadata()) {
                return FileIdEntryOutcome.UNLINKED_WITHOUT_METADATA;
            }
            if (entry.getMetadata().getOBSOLETEDiscarded()) {
                if (!checkDiscarded.get()) {
                    return FileIdEntryOutcome.DISCARDED_UNCHECKED;
                }
                if (txn.isIsolated()) {
                    return FileIdEntryOutcome.UNLINKED;
                } else {
                    return reclassifyFileIdEntry(key, txn);
                }
            }
            // The obsolete previous-version id is cleared before comparing, so entries that differ
            // from the defaults only in that field are still treated as empty.
            MRCDATAMODEL.FileMetadata updatedFileMetadata =
                    entry.getMetadata().toBuilder()
                    .clearOBSOLETEPreviousVersionFileId()
                    .build();
            if (defaultFileMetadata.equals(updatedFileMetadata)
                    || defaultFileMetadataNoName.equals(updatedFileMetadata)) {
                return FileIdEntryOutcome.UNLINKED;
            }

            // Any failure while interpreting the metadata yields INCOMPLETE; interruptions are
            // rethrown.
            try {
                FileMetadataView fileMetadataView =
                        FileMetadataView.fromFileIdIndexEntry(entry, key, txn.getParentDirName(),
                                txn.getVolumeId());
                // A positive link count with no names cannot be resolved automatically, so the
                // entry is reported and left in place.
                if (fileMetadataView.getLinkCount() > 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unlinked file id index entry with link count > 0 but no links: %s",
                        entry);
                    return FileIdEntryOutcome.MISSING_LINK;
                } else {
                    assert fileMetadataView.getLinkCount() == 0 : fileMetadataView;
                }

                if (shouldDeleteCopyFileTombstone(entry, txn)) {
                    if (txn.isIsolated()) {
                        return FileIdEntryOutcome.COPY_FILES_TOMBSTONE_REMAINS;
                    } else {
                        return reclassifyFileIdEntry(key, txn);
                    }
                }
                
                // Snapshot members without a deleted-at version are stamped, under isolation, with
                // the transaction's snapshot version, and their obsolete name and parent id are
                // cleared. Classification then continues with the view built before the change.
                if (fileMetadataView.isPartOfSnapshot() && !fileMetadataView.hasDeletedAtSnapshotVersion()) {
                    if (!txn.isIsolated()) {
                        return reclassifyFileIdEntry(key, txn);
                    }
                    FileIdIndexEntry.Builder entryBuilder = entry.toBuilder();
                    entryBuilder.getMetadataBuilder()
                            .setDeletedAtSnapshotVersion(txn.getSnapshotVersion())
                            .clearOBSOLETEFileName()
                            .clearOBSOLETEParentFileId();
                    entry = entryBuilder.build();
                    txn.putFileIdIndexEntry(key, entry);
                    txn.commit();
                }
                // A regular file whose file node has no layout is UNLINKED. Every other nameless
                // entry that reaches this point is ORPHANED, which is counted but never queued for
                // removal.
                if (fileMetadataView.getFileType() == FileType.FILE
                        && fileMetadataView.hasFileNode(txn)) {
                    FileNodeRecord fileNodeRecord =
                            txn.getFileNode(fileMetadataView.getId());
                    if (fileNodeRecord.getFileLayout() == null) {
                        return FileIdEntryOutcome.UNLINKED;
                    }
                }
                return FileIdEntryOutcome.ORPHANED;
            } catch (Throwable exc) {
                if (exc instanceof ErrorResponseException
                        && ErrorClassifier.isInterruption((ErrorResponseException) exc)) {
                    // propagate interruption and kill signals
                    throw exc;
                }
                Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Unlinked file id index entry with incomplete file metadata: %s != %s, because %s",
                    entry, defaultFileMetadata, exc);
                return FileIdEntryOutcome.INCOMPLETE;
            }
        }

        // Evaluated in whichever transaction was given, without reclassification. The removal
        // phase classifies the entry again under isolation before deleting it.
        if (removeMetadataWithoutValidLinks.get() && !checkHardlinks.get() && !entry.hasMetadata()) {
            boolean noLinkExists = true;
            for (int i = 0; i < entry.getFileNameCount(); i++) {
                if (txn.hasDirectoryTreeLink(entry.getParentId(i), entry.getFileName(i), fileId)) {
                    noLinkExists = false;
                    break;
                }
            }
            if (noLinkExists) {
                return FileIdEntryOutcome.UNLINKED;
            }
            // fall through to continue
        } else if (checkHardlinks.get()) {
            BitSet deletedOrInvalidLinks = null;
            // check if the links reference a valid directory tree entries
            for (int i = 0; i < entry.getFileNameCount(); i++) {
                if (!txn.hasDirectoryTreeLink(
                        entry.getParentId(i),
                        entry.getFileName(i),
                        fileId)) {
                    if (!txn.isIsolated()) {
                        return reclassifyFileIdEntry(key, txn);
                    }
                    if (deletedOrInvalidLinks == null) {
                        deletedOrInvalidLinks = new BitSet();
                    }
                    deletedOrInvalidLinks.set(i);
                }
            }
            if (deletedOrInvalidLinks != null && !deletedOrInvalidLinks.isEmpty()) {
                assert txn.isIsolated();
                List<Long> parentIds = new ArrayList<>();
                List<ByteString> fileNames = new ArrayList<>();
                for (int i = 0; i < entry.getFileNameCount(); i++) {
                    if (!deletedOrInvalidLinks.get(i)) {
                        parentIds.add(entry.getParentId(i));
                        fileNames.add(entry.getFileName(i));
                    }
                }
                FileIdIndexEntry.Builder entryBuilder = entry.toBuilder()
                        .clearParentId()
                        .addAllParentId(parentIds)
                        .clearFileName()
                        .addAllFileName(fileNames);
                if (entryBuilder.getMetadata().getPosixAttrs().getNlinks() > 0) {
                    int nlinks = Math.max(0, entryBuilder.getMetadata().getPosixAttrs().getNlinks()
                            - deletedOrInvalidLinks.cardinality());
                    entryBuilder.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(nlinks);
                }
                entry = entryBuilder.build();
                txn.putFileIdIndexEntry(key, entry);
                // The tombstone check sees the rewritten entry. Otherwise the remaining link count
                // decides: 0 is ORPHANED, 1 is SINGLE_LINK, more is MULTI_LINK. The rewrite is
                // committed in either case.
                FileIdEntryOutcome result;
                if (shouldDeleteCopyFileTombstone(entry, txn)) {
                    result = FileIdEntryOutcome.COPY_FILES_TOMBSTONE_REMAINS;
                } else {
                    result = parentIds.isEmpty() ? FileIdEntryOutcome.ORPHANED
                            : parentIds.size() == 1 ? FileIdEntryOutcome.SINGLE_LINK
                                    : FileIdEntryOutcome.MULTI_LINK;
                }
                txn.commit();
                return result;
            }
        }

        // Same tombstone rule as for nameless entries, now applied to entries that still have
        // names.
        if (shouldDeleteCopyFileTombstone(entry, txn)) {
            if (txn.isIsolated()) {
                return FileIdEntryOutcome.COPY_FILES_TOMBSTONE_REMAINS;
            } else {
                return reclassifyFileIdEntry(key, txn);
            }
        }

        // Double check if file has been truly deleted or is dangling.
        if (!hasFileNames(entry)) {
            return FileIdEntryOutcome.ORPHANED;
        }

        // A zero mode blocks every repair; the entry is only classified by its name count.
        if (entry.hasMetadata() && entry.getMetadata().getPosixAttrs().getMode() == 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "Unexpected file metadata entry with invalid mode %s",
                TextFormat.shortDebugString(entry));

            return entry.getFileNameCount() > 1
                    ? FileIdEntryOutcome.MULTI_LINK
                    : FileIdEntryOutcome.SINGLE_LINK;
        }

        // Layout correction runs only under isolation. If the file has no usable layout, the skip
        // is counted and classification continues.
        if (correctMixedLayoutFiles.get()
                && entry.hasMetadata()
                && isRegularFile(entry.getMetadata())
                && entry.getMetadata().getSegmentCreationType() == SegmentCreationType.UNKNOWN) {
            if (!txn.isIsolated()) {
                return reclassifyFileIdEntry(key, txn);
            }
            FileMetadataView view = FileMetadataView.fromFileIdIndexEntry(entry, key, txn.getParentDirName(),
                    txn.getVolumeId());
            if (restoreFileLayout(view, txn)) {
                txn.putFileIdIndexEntry(key,
                        entry.toBuilder().setMetadata(view.toFileMetadata()).build());
                txn.commit();
                return FileIdEntryOutcome.FILE_LAYOUT_CORRECTED;
            } else {
                fileLayoutCorrectionSkippedMetric.increment();
            }
        }

        // Entries with several names never have their metadata moved to the directory tree; at
        // most a missing layout is added.
        if (entry.getFileNameCount() > 1) {
            if (addMissingFileLayout(key, entry, txn)) {
                return FileIdEntryOutcome.ADDED_MISSING_LAYOUT;
            }
            return FileIdEntryOutcome.MULTI_LINK;
        }
        // A single-linked entry whose metadata references no underlay or overlay file has that
        // metadata moved into its directory tree entry under isolation. If the move fails, the
        // entry is reported as INCOMPLETE.
        if (entry.hasMetadata() && entry.getMetadata().getUnderlayFileId() == 0
                && entry.getMetadata().getOverlayFileIdCount() == 0) {
            assert entry.getMetadata().getPosixAttrs().getId() > 0 : "Invalid file metadata for entry: "
                            + entry;

            if (txn.isIsolated()) {
                // Move the metadata of this single linked entry to the directory tree index.
                if (txn.moveToDirectoryTree(key, entry)) {
                    txn.commit();
                    return FileIdEntryOutcome.SINGLE_LINK_REPAIRED;
                } else {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Single linked file id index entry metadata could not be moved to its directory tree"
                                    + "index: %s", entry);
                    return FileIdEntryOutcome.INCOMPLETE;
                }
            } else {
                return reclassifyFileIdEntry(key, txn);
            }
        }
        // Same error-details transfer as in cleanupDirectoryTree, but applied to the file id index
        // entry.
        if (entry.hasMetadata() && !entry.getMetadata().hasFileErrorDetails()
                && txn.hasErrorIndexEntry(fileId)) {
            if (!txn.isIsolated()) {
                return reclassifyFileIdEntry(key, txn);
            }
            MRCDATAMODEL.FileErrorDetails errorDetails =
                    txn.getErrorIndexDetails(fileId);
            if (errorDetails == null) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Dropping incomplete file error details for file %s, volume might need reaccounting.",
                        fileId);
                txn.dropErrorIndexEntry(fileId);
                txn.commit();
                return FileIdEntryOutcome.ERROR_INDEX_CORRECTED;
            }
            MRCDATAMODEL.FileIdIndexEntry.Builder entryBuilder =
                    entry.toBuilder();
            entryBuilder.getMetadataBuilder()
                .setFileErrorDetails(errorDetails);
            entry = entryBuilder.build();
            txn.putFileIdIndexEntry(key, entry);
            txn.deleteErrorIndexEntry(fileId);
            txn.commit();
            return FileIdEntryOutcome.ERROR_INDEX_CORRECTED;
        }

        // Entries reaching this point have exactly one name and either no metadata or metadata
        // that references an underlay or overlay file.
        if (addMissingFileLayout(key, entry, txn)) {
            return FileIdEntryOutcome.ADDED_MISSING_LAYOUT;
        }

        return FileIdEntryOutcome.SINGLE_LINK;
    }

    /**
     * In case the current outcome evaluation was done using a non-isolated transaction and an inconsistency
     * was found, the entry is read again and classified within an isolated transaction.
     * 
     * @param key the file id index key of the entry
     */
    private FileIdEntryOutcome reclassifyFileIdEntry(byte[] key, MetadataTransaction txn) {
        assert !txn.isIsolated();
        try (MetadataTransaction isolatedTxn =
                txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
            MRCDATAMODEL.FileIdIndexEntry fileIdEntry =
                    isolatedTxn.getFileIdIndexEntry(key);
            // An entry gone by now counts as concurrently deleted. Otherwise classification
            // restarts from the top on the fresh entry; every reclassification call is guarded by
            // a non-isolated check, so the recursion is at most one level deep.
            if (fileIdEntry == null) {
                return FileIdEntryOutcome.CONCURRENTLY_DELETED;
            }
            return classifyFileIdEntry(key, fileIdEntry, isolatedTxn);
        }
    }

    /**
     * Returns true only for a tombstone with a non-zero id and zero nlinks, and then either when
     * the file node has no layout or when it is not deleted at a snapshot and both atime and mtime
     * are non-zero and old enough. For example, with the 28-day age (2419200 s) and a current time
     * of T, both atime and mtime must be at most T - 2419200.
     */
    private boolean shouldDeleteCopyFileTombstone(FileIdIndexEntry entry, MetadataTransaction txn) {
        if (!entry.getMetadata().getCopyFileTombstone() || entry.getMetadata().getPosixAttrs().getId() == 0) {
            return false;
        }

        if (entry.getMetadata().getPosixAttrs().getNlinks() > 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Copy files tombstone with nlinks > 0 is invalid. No automatic cleanup possible. File metadata index entry: %s",
                    entry);
            return false;
        }

        long fileId = entry.getMetadata().getPosixAttrs().getId();
        FileNodeRecord fileNodeRecord = txn.getFileNode(fileId);
        if (fileNodeRecord.getFileLayout() == null) {
            return true;
        }

        if (entry.getMetadata().getDeletedAtSnapshotVersion() > 0) {
            return false;
        }

        long minTimeSinceLastAccess = SystemClock.nowInSeconds() - copyFileTombstoneAge.getInS();
        if (entry.getMetadata().getPosixAttrs().getAtime() == 0
                || entry.getMetadata().getPosixAttrs().getAtime() > minTimeSinceLastAccess) {
            return false;
        }
        if (entry.getMetadata().getPosixAttrs().getMtime() == 0
                || entry.getMetadata().getPosixAttrs().getMtime() > minTimeSinceLastAccess) {
            return false;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Deleting metadata of copy file tombstone remains with a file layout. Cleanup data devices is advised. File metadata index entry: %s",
                entry);
        return true;
    }

    /**
     * Sets the missing segment creation parameters of the given metadata view from its file layout
     * and the volume configuration.
     *
     * @return <code>true</code> if the file has a file layout and the metadata view was updated and
     *         <code>false</code> otherwise
     */
    private boolean restoreFileLayout(FileMetadataView view, MetadataTransaction txn) {
        // Requires an isolated transaction and an UNKNOWN type. It first derives the parameters
        // from the first segment's length and the second segment, if there is one. If the type is
        // still UNKNOWN, it computes them from the volume configuration and falls back to default
        // creation when that yields null. It therefore returns true whenever the layout has at
        // least one segment.
        assert view.getSegmentCreationType() == SegmentCreationType.UNKNOWN;
        assert txn.isIsolated();
        FileNodeRecord fileNodeRecord = txn.getFileNode(view.getId());
        if (fileNodeRecord.getFileLayout() == null || fileNodeRecord.getFileLayout().getSegmentList().isEmpty()) {
            return false;
        }
        long firstSegmentLength = fileNodeRecord.getFileLayout().getSegment(0).getLength();
        Segment secondSegment = fileNodeRecord.getFileLayout().getSegmentCount() > 1
                ? fileNodeRecord.getFileLayout().getSegment(1) : null;
        segmentPolicy.deriveFromSegment(view, secondSegment, firstSegmentLength);

        if (view.getSegmentCreationType() == SegmentCreationType.UNKNOWN) {
            MRCDATAMODEL.FileMetadata.SegmentCreationParameters creationParameters =
                    segmentPolicy.computeCreationParameters(
                    view, txn.getVolumeConfiguration(), firstSegmentLength);
            if (creationParameters == null) {
                view.setDefaultSegmentCreation();
            } else {
                view.setSegmentCreationParameters(creationParameters);
            }
        }
        return true;
    }

    /**
     * Add missing layout for an empty regular file in the file id index.
     * 
     * @return <code>true</code> if layout was missing and has been added.
     */
    private boolean addMissingFileLayout(byte[] key, MRCDATAMODEL.FileIdIndexEntry entry,
            MetadataTransaction txn) {
        // The cheap checks run in whichever transaction was given. A layout is added only for a
        // non-proxy, not-pending-deletion regular file of size zero with no storage layout, no
        // error details, no file node layout and no pending layout.
        if (!entry.hasMetadata()) {
            return false;
        }
        if (!isRegularFile(entry.getMetadata())) {
            return false;
        }
        FileMetadataView fileView = FileMetadataView.fromFileIdIndexEntry(entry, key,
                txn.getParentDirName(),
                txn.getVolumeId());
        assert fileView.getFileType() == FileType.FILE;
        assert fileView.getMetadataType() == MetadataType.FILE_ID_INDEX;
        if (fileView.isProxy()) {
            return false;
        }
        if (fileView.isPendingDeletion()) {
            return false;
        }
        if (fileView.hasStorageLayout()) {
            return false;
        }
        if (fileView.getSize() > 0) {
            return false;
        }
        if (fileView.hasFileErrorDetails()) {
            return false;
        }

        FileNodeRecord fileNode = txn.getFileNode(fileView.getId());
        if (fileNode.getFileLayout() != null) {
            return false;
        }

        if (fileNode.hasPendingLayout()) {
            return false;
        }
        // In a non-isolated transaction, the entry is re-read under isolation and every check runs
        // again before anything is written; an entry deleted in the meantime yields false.
        if (!txn.isIsolated()) {
            try (MetadataTransaction isolatedTxn =
                    txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                MRCDATAMODEL.FileIdIndexEntry isolatedEntry = isolatedTxn.getFileIdIndexEntry(key);
                if (isolatedEntry == null) {
                    return false;
                }
                return addMissingFileLayout(key, isolatedEntry, isolatedTxn);
            }
        } else {
            assert txn.isIsolated();

            // The new layout is built from the volume configuration and stored on the file node,
            // which is then committed.
            MRCDATAMODEL.FileLayout layout =
                    layoutBuilder.createLayout(txn.getVolumeConfiguration(), fileView);
            Preconditions.checkState(layout != null);
            fileNode.setFileLayout(layout);

            txn.updateFileNode(fileView, fileNode);
            txn.commit();
            return true;
        }
    }


    /**
     * Add missing layout for an empty regular directory tree file entry.
     * 
     * @return <code>true</code> if layout was missing and has been added
     */
    private boolean addMissingDirEntryLayout(byte[] key,
            DirectoryTreeIndexEntry entry, MetadataTransaction txn) {
        // Applies the same eligibility rules as addMissingFileLayout to a directory tree entry
        // that carries metadata.
        if (!entry.hasMetadata()) {
            return false;
        }
        if (!isRegularFile(entry.getMetadata())) {
            return false;
        }
        FileMetadataView fileView = FileMetadataView.fromDirectoryTreeEntry(entry, key,
                DirectoryTreeKeys.getParentId(key),
                DirectoryTreeKeys.getFileName(key),
                txn.getParentDirName(),
                txn.getVolumeId());
        assert fileView.getFileType() == FileType.FILE;
        assert fileView.getMetadataType() == MetadataType.DIRECTORY_TREE_INDEX;
        if (fileView.isProxy()) {
            return false;
        }
        if (fileView.isPendingDeletion()) {
            return false;
        }
        if (fileView.hasStorageLayout()) {
            return false;
        }
        if (fileView.getSize() > 0) {
            return false;
        }
        if (fileView.hasFileErrorDetails()) {
            return false;
        }

        FileNodeRecord fileNode = txn.getFileNode(fileView.getId());
        if (fileNode.getFileLayout() != null) {
            return false;
        }

        if (fileNode.hasPendingLayout()) {
            return false;
        }
        // Instead of re-reading, this branch drops the repair when hasChanged reports a change,
        // and then re-checks the original entry under isolation.
        if (!txn.isIsolated()) {
            try (MetadataTransaction isolatedTxn =
                    txn.beginTransaction(TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                if (isolatedTxn.hasChanged(key, entry)) {
                    return false;
                }
                return addMissingDirEntryLayout(key,
                        entry, isolatedTxn);
            }
        } else {
            assert txn.isIsolated();

            MRCDATAMODEL.FileLayout layout =
                    layoutBuilder.createLayout(txn.getVolumeConfiguration(), fileView);
            Preconditions.checkArgument(layout != null);
            fileNode.setFileLayout(layout);

            txn.updateFileNode(fileView, fileNode);
            txn.commit();
            return true;
        }
    }

    /**
     * A single empty name counts as no name; the assertions require such a placeholder to have
     * parent id 0.
     */
    private static boolean hasFileNames(MRCDATAMODEL.FileIdIndexEntry entry) {
        if (entry.getFileNameList().isEmpty()) {
            return false;
        }
        if (entry.getFileNameCount() == 1 && entry.getFileName(0).isEmpty()) {
            assert entry.getParentIdCount() == 1;
            assert entry.getParentId(0) == 0;
            return false;
        }
        return true;
    }

    /**
     * An mtime of zero never expires. Otherwise the directory expires once its age reaches the
     * maximum; for example, with 24 hours (86400 s), an mtime of now - 86400 has expired.
     */
    private static boolean isTmpDirectoryExpired(DirectoryTreeIndexEntry entry) {
        long directoryMtime =
                entry.getMetadata().getPosixAttrs().getMtime();
        return directoryMtime > 0L
                && SystemClock.nowInSeconds()
                        - directoryMtime >= tmpDirMaxAge
                                .getInS();
    }

    /**
     * Make sure that root directory entries have a link count of one.
     */
    private static void fixRootNlinks(byte[] key,
            DirectoryTreeIndexEntry entry, MetadataTransaction txn) {
        assert entry.getFileId() == 1L
                || entry.getMetadata()
                        .getPosixAttrs()
                        .getId() == 1L;
        // The builder is set only under isolation when the metadata's nlinks is not 1. In a
        // non-isolated transaction, the nested call does the write after a hasChanged check, and
        // the outer call then finds builder null. Link-only root entries without metadata are left
        // untouched.
        DirectoryTreeIndexEntry.Builder builder = null;
        if (entry.hasMetadata()
                && entry.getMetadata().getPosixAttrs().getNlinks() != 1) {
            if (!txn.isIsolated()) {
                try (MetadataTransaction isolatedTxn = txn.beginTransaction(
                        TransactionPriority.ISOLATED_LOW_PRIORITY)) {
                    if (isolatedTxn.hasChanged(key, entry)) {
                        return;
                    }
                    fixRootNlinks(key, entry, isolatedTxn);
                }
            } else {
                builder = entry.toBuilder();
                builder.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(1);
            }
        }

        if (builder != null) {
            assert txn.isIsolated();
            txn.putDirectoryTreeEntry(key, builder.build());
            txn.commit();
            rootDirectoryCorrectedMetric.increment();
        }
    }

    /**
     * Tests whether any bit of S_IFREG is set in the mode.
     */
    private static boolean isRegularFile(MRCDATAMODEL.FileMetadata fileMetadata) {
        return (fileMetadata.getPosixAttrs().getMode()
                & GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber()) > 0;
    }

    /**
     * Tests whether any bit of S_IFDIR is set in the mode.
     */
    private static boolean isDirectory(MRCDATAMODEL.FileMetadata fileMetadata) {
        return (fileMetadata.getPosixAttrs().getMode()
                & GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()) > 0;
    }
}
