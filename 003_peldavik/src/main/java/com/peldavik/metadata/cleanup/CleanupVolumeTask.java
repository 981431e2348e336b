/*
 * Checks and repairs consistency between a volume's file id index and its directory tree index, in
 * passes that each start at a seek position. scanFileIdIndex reads file id index rows in a
 * non-isolated session and classifies each one with classifyFileIdEntry. It tallies the categories
 * into FileStatistics and afterwards deletes the collected file ids in one isolated transaction.
 * classifyFileIdEntry writes only when its session is transactional; when a repair or deletion
 * decision is needed in a non-transactional session, it hands off to classifyFileIdKey, which
 * rereads the row in an isolated transaction and classifies it again. repairDirectoryTree and
 * verifyDirectoryTree walk the directory tree index, check file id links through checkAndRename,
 * and return counts plus a key to resume from; repairDirectoryTree can also remove entries deleted
 * by an RPC and fix files whose segment creation type is UNKNOWN.
 */
package com.peldavik.metadata.cleanup;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.storage.FileIdIndexIterator;
import com.peldavik.metadata.attributes.storage.FileIdIndexRow;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.BinaryCodec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Verify and optionally repair consistency between file id index and directory tree index.
 * 
 */
public class CleanupVolumeTask {
    
    /**
     * When set, classifyFileIdEntry looks up every link of a linked file id entry in the directory
     * tree and rewrites the entry without the missing ones; while set, the
     * removeMetadataWithoutValidLinks branch is bypassed.
     */
    final static BooleanConstant checkHardlinks = new BooleanConstant("task.cleanupVolume.checkHardlinks", false);
    /**
     * When false, discarded entries without links are classified DISCARDED_UNCHECKED without
     * looking up their previous version.
     */
    final static BooleanConstant checkDiscarded = new BooleanConstant("task.cleanupVolume.checkDiscarded", true);
    /**
     * When false, entries with neither links nor metadata are only counted as unlinked and kept;
     * when true they fall into the tombstone case and may be deleted.
     */
    final static BooleanConstant removeUnlinkedWithoutMetadata = new BooleanConstant("task.cleanupVolume.removeUnlinkedWithoutMetadata", false);
    /**
     * When false, copy file tombstone remains are counted as repaired and unlinked but are not
     * queued for deletion.
     */
    final static BooleanConstant removeCopyFileTombstoneRemains = new BooleanConstant("task.cleanupVolume.removeCopyFileTombstoneRemains", true);
    /**
     * Enables rewriting FILE entries whose segment creation type is UNKNOWN, both in the file id
     * index scan and in the directory tree repair.
     */
    final static BooleanConstant correctMixedLayoutFiles = new BooleanConstant("task.cleanupVolume.correctMixedLayoutFiles", true);
    /**
     * Remove file id index entries without metadata if none of their links exists in the directory tree.
     */
    final static BooleanConstant removeMetadataWithoutValidLinks = new BooleanConstant("task.cleanupVolume.removeMetadataWithoutValidLinks", true);
    /**
     * Age of atime and mtime after which the metadata of a copy file tombstone that still has a file layout is removed.
     */
    private final static TimeConstant deleteCopyFileTombstoneAfter = new TimeConstant("task.cleanupVolume.deleteCopyFileTombstoneAfter", 28,
            TimeUnit.DAYS);
    /**
     * Reference value for an empty unlinked record: zero links, default system attributes, an
     * empty legacy file name, a parent id of 0 and snapshot version 0; classifyFileIdEntry
     * compares metadata with the previous version link cleared against this value and the next
     * one.
     */
    final static MRCDATAMODEL$FileMetadata emptyFileMetadata = MRCDATAMODEL$FileMetadata.newBuilder().setPosixAttrs(MRCDATAMODEL$PosixAttributes.newBuilder().setNlinks(0))
            .setSystemAttrs(MRCDATAMODEL$SystemAttributes.getDefaultInstance()).setOBSOLETEFileName(ByteString.EMPTY).setOBSOLETEParentFileId(0L)
            .setDeletedAtSnapshotVersion(0L).build();
    /**
     * Same reference value as the previous one but without the two legacy file name and parent id
     * fields.
     */
    final static MRCDATAMODEL$FileMetadata emptyMetadataWithoutFileName = MRCDATAMODEL$FileMetadata.newBuilder()
            .setPosixAttrs(MRCDATAMODEL$PosixAttributes.newBuilder().setNlinks(0)).setSystemAttrs(MRCDATAMODEL$SystemAttributes.getDefaultInstance())
            .setDeletedAtSnapshotVersion(0L).build();
    
    /**
     * Incremented for unparsable rows, for errors thrown by checkAndRename, and in
     * verifyDirectoryTree for entries with no usable file id.
     */
    private final static Counter2 skippedEntryMetric = new Counter2("/maintenance/update_volume/check_hardlink_skipped",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of directory tree entries skipped");
    /**
     * Incremented when checkAndRename returns false for an entry that carries no deleting RPC
     * request id.
     */
    private final static Counter2 addedFileIdLinkMetric = new Counter2("/maintenance/update_volume/check_hardlink_added",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of directory tree entries with added file id index links");
    /**
     * Incremented when checkAndRename returns false for an entry that carries a deleting RPC
     * request id.
     */
    private final static Counter2 deletedFileIdLinkMetric = new Counter2("/maintenance/update_volume/check_hardlink_deleted",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of directory tree entries with deleted file id index links");
    /**
     * Incremented when correctSegmentLayout finds no file layout segments, so the UNKNOWN type is
     * left in place.
     */
    private final static Counter2 layoutCorrectionSkippedMetric = new Counter2("/maintenance/cleanup_volume/file_layout_correction_skipped",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of entries with UNKNOWN segment creation type skipped");
    
    /**
     * Opens the per-volume sessions that every scan and repair in this class works through.
     */
    private final VolumeManager metadataStore;
    /**
     * Used by correctSegmentLayout to derive the segment creation type or parameters from an
     * existing layout.
     */
    private final FileLayoutFactory segmentParametersProvider;
    
    public CleanupVolumeTask(VolumeManager metadataStore, FileLayoutFactory segmentParametersProvider) {
        this.metadataStore = metadataStore;
        this.segmentParametersProvider = segmentParametersProvider;
    }
    
    /**
     * Classifies the entries of the file id index starting at the given position, then removes the unlinked entries in an
     * isolated transaction.
     */
    public FileStatistics scanFileIdIndex(ByteString volumeName, int rootFileEntityVersion, long prevSeekKey) {
        // Some counters hold categories their names do not suggest; the mapping is fixed by the
        // switch below, for example SINGLE_LINK_REPAIRED adds to missingCount and MULTI_LINK adds
        // to incompleteCount.
        FileStatistics result = new FileStatistics();
        // Created on the first deletion candidate, so a scan with nothing to delete never opens
        // the second, isolated session.
        Collection<Long> unlinkedEntries = null;
        
        // Classification reads without isolation; any write it needs happens inside a transaction
        // opened by classifyFileIdKey, or in the session passed to classifyFileIdEntry when that
        // one is transactional.
        try (MetadataSession session = metadataStore.openVolume(volumeName, IsolationMode.NON_ISOLATED)) {
            
            // Iteration starts at prevSeekKey; after the loop, the iterator's id is copied into
            // result.id.
            try (FileIdIndexIterator it = session.getChunkMapping(prevSeekKey, rootFileEntityVersion, null)) {
                while (it.hasNext()) {
                    FileIdIndexRow row = it.nextRow();
                    // A null row ends the scan in the same way as hasNext returning false.
                    if (row == null) {
                        break;
                    }
                    byte[] key = row.getKey();
                    // This call may already have committed a repair, for example a rewritten link
                    // list or a corrected layout, before it returns.
                    ConsistencyIssueType classification = classifyFileIdEntry(key, row.getEntry(), session);
                    switch (classification) {
                        case SINGLE_LINK:
                            result.linkCount++;
                            break;
                        case SINGLE_LINK_REPAIRED:
                            result.missingCount++;
                            break;
                        case MULTI_LINK:
                            result.incompleteCount++;
                            break;
                        case MISSING_LINK:
                        case INCOMPLETE:
                            result.unlinkedCount++;
                            break;
                        case UNDERLAY:
                            result.underlayCount++;
                            break;
                        case ORPHANED:
                            result.orphanCount++;
                            break;
                        case DISCARDED:
                        case DISCARDED_UNCHECKED:
                            result.discardedCount++;
                            break;
                        // Falls through deliberately: with the flag on, the entry is handled like
                        // a tombstone remain. If both flags are true, repairedCount and the
                        // deletion list each grow by one; if only this flag is true, repairedCount
                        // and unlinkedCount each grow by one and the entry is kept.
                        case UNLINKED_WITHOUT_METADATA:
                            if (!removeUnlinkedWithoutMetadata.get()) {
                                result.unlinkedCount++;
                                break;
                            }
                            // fall through
                        case COPY_FILES_TOMBSTONE_REMAINS:
                            result.repairedCount++;
                            if (!removeCopyFileTombstoneRemains.get()) {
                                result.unlinkedCount++;
                                break;
                            }
                            // removed after the iteration in a separate transaction
                            // fall through
                        case UNLINKED:
                            // File ids rather than raw keys are queued, because the cleanup phase
                            // deletes by id.
                            if (unlinkedEntries == null) {
                                unlinkedEntries = new ArrayList<>();
                            }
                            unlinkedEntries.add(FileIdKeys.toFileId(key));
                            break;
                        case FILE_LAYOUT_CORRECTED:
                            // Layout corrections are tallied in fileCount.
                            result.fileCount++;
                            break;
                        // The row disappeared between the read and the isolated reread, so there
                        // is nothing to do, though it still counts toward totalCount.
                        case CONCURRENTLY_DELETED:
                            // ignore
                            break;
                        default:
                            // Guards against classification values that have no branch here.
                            throw new UnsupportedOperationException("Unsupported result " + classification);
                    }
                    // Counts every row that was classified, including concurrently deleted ones.
                    result.totalCount++;
                }
                result.id = it.getId();
            }
        }
        
        /*
         * Cleanup phase, remove all unlinked file id entries from the metadata store
         */
        if (unlinkedEntries == null) {
            return result;
        }
        
        // Deletions start only after the reading iterator and session are closed, and all of them
        // go into a single isolated transaction; deviceCount counts the ids handed to
        // deleteFileById.
        try (MetadataSession session = metadataStore.openVolume(volumeName, IsolationMode.ISOLATED)) {
            for (Long fileId : unlinkedEntries) {
                session.deleteFileById(fileId);
                result.deviceCount++;
            }
            // Nothing is written until this single commit at the end of the loop.
            session.commit();
        }
        
        return result;
    }
    
    /**
     * Walks the directory tree index and checks the file id index links of its entries. Optionally removes entries deleted by
     * an RPC and corrects the segment layout of files with an unknown segment creation type.
     */
    public ChecksumRecord repairDirectoryTree(ByteString volumeName, boolean deleteOrphaned, int rootFileEntityVersion,
            byte[] prevSeekKey) {
        int totalCount = 0;
        int orphanCount = 0;
        int deleteCount = 0;
        int layoutCorrectedCount = 0;
        // Returned as the resume point; null tells the caller that the walk reached the end.
        byte[] lastKey = null;
        try (MetadataSession session = metadataStore.openVolume(volumeName, IsolationMode.NON_ISOLATED);
                DirectoryTreeIterator it = session.readKeyValue(prevSeekKey);) {
            // rootFileEntityVersion caps the number of rows handled per call: with a value of
            // 1000, the loop stops after the 1000th row and that row's key is returned.
            while (it.hasNext() && totalCount < rootFileEntityVersion) {
                DirectoryTreeRow row = it.nextRow();
                if (row == null) {
                    // A null row counts as the end of the index, so no resume key is returned.
                    lastKey = null;
                    break;
                }
                
                ++totalCount;
                final byte[] key = row.getKey();
                // Recorded before parsing, so a row that fails to parse still moves the resume
                // position past it.
                lastKey = key;

                final MRCDATAMODEL$DirectoryTreeIndexEntry entry;
                try {
                    if (false) {
                        throw (ErrorResponseException) null;
                    }
                    entry = row.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Skipping directory tree index entry, unable to parse value for key '%s'", new String(key, UTF_8));
                    skippedEntryMetric.increment();
                    continue;
                }
                // An entry that carries the id of the RPC request that deleted it is treated as an
                // orphan.
                boolean orphan = entry.hasDeletedByRpcRequestId();
                // Only entries without inline metadata that name a file id are checked against the
                // file id index; a false result from checkAndRename is counted, and the metric it
                // raises depends on the orphan flag.
                if (!entry.hasMetadata() && entry.getFileId() > 0) {
                    try {
                        if (false) {
                            throw (ErrorResponseException) null;
                        }
                        if (!session.checkAndRename(row.getKey(), entry.getFileId(), orphan)) {
                            // incomplete entry inferred file id
                            orphanCount++;
                            if (orphan) {
                                deletedFileIdLinkMetric.increment();
                            } else {
                                addedFileIdLinkMetric.increment();
                            }
                        }
                    } catch (ErrorResponseException e) {
                        Logging.logError(Logging.LEVEL_WARN, this, e, "Skipping directory tree index entry due to error: '%s' - > %s",
                                new String(row.getKey(), UTF_8), TextFormat.shortDebugString(entry));
                        skippedEntryMetric.increment();
                    }
                }

                // Each orphan is removed in its own isolated transaction, committed at once;
                // parent id and name are recovered from the row key.
                if (deleteOrphaned && orphan) {
                    long parentId = IndexKeys.getParentId(key);
                    ByteString file = IndexKeys.getFileName(key);
                    try (MetadataSession commitSession = session.openTransaction(IsolationMode.ISOLATED)) {
                        commitSession.removeEntry(parentId, file);
                        commitSession.commit();
                    }
                    deleteCount++;
                } else if (entry.hasMetadata() && entry.getMetadata().getPosixAttrs().getMode() == 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpected file metadata entry with invalid mode %s",
                            TextFormat.shortDebugString(entry));
                } else if (correctMixedLayoutFiles.get() && entry.hasMetadata()
                        && FileMetadataRecord.getTypeFromMode(entry.getMetadata().getPosixAttrs().getMode()) == FileType.FILE
                        && entry.getMetadata().getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN) {
                    try (MetadataSession commitSession = session.openTransaction(IsolationMode.ISOLATED)) {
                        // Rechecked inside the isolated transaction: if the stored entry no longer
                        // matches what was read, the row is skipped without a commit, and
                        // try-with-resources still closes commitSession.
                        if (commitSession.hasEntryChanged(key, entry)) {
                            continue;
                        }
                        // Built from the directory tree entry, with the parent id and file name
                        // taken from the key, so correctSegmentLayout can work on a
                        // FileMetadataRecord.
                        FileMetadataRecord fmd = FileMetadataRecord.fromDirectoryTreeIndexEntry(entry, key, IndexKeys.getParentId(key),
                                IndexKeys.getFileName(key), commitSession.getVolumeUuid(), volumeName);
                        // correctSegmentLayout changes fmd in place; on true, the updated metadata
                        // replaces the entry's metadata and is committed under the same key.
                        if (correctSegmentLayout(fmd, commitSession)) {
                            assert fmd.getSegmentCreationType() != MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN;
                            MRCDATAMODEL$FileMetadata updated = fmd.toFileMetadata();
                            MRCDATAMODEL$DirectoryTreeIndexEntry updatedFile = entry.toBuilder().setMetadata(updated).build();
                            commitSession.putDirectoryEntryByKey(key, updatedFile);
                            commitSession.commit();
                            ++layoutCorrectedCount;
                        } else {
                            // No layout segments exist to derive a type from, so the entry stays
                            // UNKNOWN and is only counted.
                            layoutCorrectionSkippedMetric.increment();
                        }
                    }
                }
            }
            // An exhausted iterator means the walk is complete, so null is returned; otherwise the
            // last processed key is returned for the caller to pass back as prevSeekKey.
            if (!it.hasNext()) {
                lastKey = null;
            }
        }
        return new ChecksumRecord(totalCount, orphanCount, deleteCount, layoutCorrectedCount, lastKey);
    }
    
    /**
     * Very similar to {@link #repairDirectoryTree(ByteString, boolean, int, byte[])} but only checks the file id index links of
     * the directory tree entries.
     */
    public BlockRecord verifyDirectoryTree(ByteString volumeName, int rootFileEntityVersion, byte[] prevSeekKey) {
        int totalCount = 0;
        int orphanCount = 0;
        // Set to the key of each row read; unlike repairDirectoryTree, it is not cleared when the
        // iterator runs out after the loop.
        byte[] lastKey = null;
        try (MetadataSession session = metadataStore.openVolume(volumeName, IsolationMode.NON_ISOLATED);
                DirectoryTreeIterator it = session.readKeyValue(prevSeekKey);) {
            while (it.hasNext() && totalCount < rootFileEntityVersion) {
                DirectoryTreeRow row = it.nextRow();
                if (row == null) {
                    lastKey = null;
                    break;
                }
                
                // Recorded before parsing, so unparsable rows still advance the returned position.
                lastKey = row.getKey();
                ++totalCount;

                final MRCDATAMODEL$DirectoryTreeIndexEntry entry;
                try {
                    if (false) {
                        throw (ErrorResponseException) null;
                    }
                    entry = row.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Skipping directory tree index entry, unable to parse value for key '%s'", new String(row.getKey(), UTF_8));
                    skippedEntryMetric.increment();
                    continue;
                }

                // The file id comes from the entry, or else from the inline metadata. Unlike
                // repairDirectoryTree, entries with metadata are checked too; for example, a file
                // id of 0 with a metadata id of 42 checks 42.
                long fileId = entry.getFileId() > 0 ? entry.getFileId() : entry.getMetadata().getPosixAttrs().getId();
                // Both sources gave zero or a negative value, so no link lookup is possible.
                if (fileId <= 0) {
                    // cannot verify entries with invalid ids
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Skipping directory tree index entry, file id missing: '%s' - > %s", new String(row.getKey(), UTF_8),
                            TextFormat.shortDebugString(entry));
                    skippedEntryMetric.increment();
                } else {
                    try {
                        if (false) {
                            throw (ErrorResponseException) null;
                        }
                        boolean orphan = entry.hasDeletedByRpcRequestId();
                        // A false result is counted in orphanCount, and the metric it raises
                        // depends on whether a deleting RPC request id is present.
                        if (!session.checkAndRename(row.getKey(), fileId, orphan)) {
                            // incomplete entry inferred file id
                            orphanCount++;
                            if (orphan) {
                                deletedFileIdLinkMetric.increment();
                            } else {
                                addedFileIdLinkMetric.increment();
                            }
                        }
                    } catch (ErrorResponseException e) {
                        Logging.logError(Logging.LEVEL_WARN, this, e, "Skipping directory tree index entry due to error: '%s' - > %s",
                                new String(row.getKey(), UTF_8), TextFormat.shortDebugString(entry));
                        skippedEntryMetric.increment();
                    }
                }
            }
        }
        // lastKey is null only when no row was read or a null row ended the loop; otherwise it is
        // the last row's key.
        return new BlockRecord(totalCount, orphanCount, lastKey);
    }
    
    /**
     * @param key is the key from file id index from which the entry was read, it is passed because the key contains the file id
     *            the entry does not
     * @return classification of that entry
     */
    ConsistencyIssueType classifyFileIdEntry(byte[] key, MRCDATAMODEL$FileIdIndexEntry entry, MetadataSession session) {
        // A key that decodes to an id of zero or less is always classified UNLINKED, which makes
        // scanFileIdIndex delete it.
        if (FileIdKeys.toFileId(key) <= 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "File metadata entry '%s' has an invalid file id index key (%s=> file id %d) and will therefore be removed", entry,
                    BinaryCodec.toPrintableString(key), FileIdKeys.toFileId(key));
            return ConsistencyIssueType.UNLINKED;
        }
        
        // No links: either no file names at all, or only the single empty placeholder name.
        if (!hasFileNames(entry)) {
            if (entry.hasMetadata() == false) {
                // Neither links nor metadata; whether this gets deleted depends on
                // removeUnlinkedWithoutMetadata in scanFileIdIndex.
                return ConsistencyIssueType.UNLINKED_WITHOUT_METADATA;
            }
            if (entry.getMetadata().getDiscarded()) {
                if (!checkDiscarded.get()) {
                    return ConsistencyIssueType.DISCARDED_UNCHECKED;
                }
                // a discarded version is valid as long as its previous version still exists
                final long versionId = entry.getMetadata().getPreviousVersionFileId();
                // A previous version id of 0 means no link was recorded, so the discarded entry
                // cannot be justified.
                if (versionId == 0L) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "File %s is discarded with missing previous version link: %d",
                            entry, versionId);
                    return ConsistencyIssueType.MISSING_LINK;
                }
                // The previous version still exists, so the discarded entry is kept.
                if (session.getFileIdIndexEntry(FileIdKeys.toKey(versionId)) != null) {
                    return ConsistencyIssueType.DISCARDED;
                }
                // The previous version is gone: a transactional session marks the entry for
                // deletion right away, and a non-transactional one first confirms this by
                // rereading in a transaction.
                if (session.isTransactional()) {
                    return ConsistencyIssueType.UNLINKED;
                }
                return classifyFileIdKey(key, session);
            }
            /*
             * Let's see if the metadata is empty except for the link to the previous version.
             */
            MRCDATAMODEL$FileMetadata fmd = entry.getMetadata().toBuilder().clearPreviousVersionFileId().build();
            if (emptyFileMetadata.equals(fmd) || emptyMetadataWithoutFileName.equals(fmd)) {
                return ConsistencyIssueType.UNLINKED;
            }
            try {
                // try converting to file metadata to see if it is possible
                FileMetadataRecord metadata = FileMetadataRecord.fromFileIdIndexEntry(entry, key, session.getVolumeUuid(),
                        session.getVolumeName());
                // A positive link count with no names is inconsistent, so the entry is reported as
                // MISSING_LINK and kept.
                if (metadata.getNlinks() > 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Unlinked file id index entry with link count > 0 but no links: %s", entry);
                    return ConsistencyIssueType.MISSING_LINK;
                }
                assert metadata.getNlinks() == 0 : metadata;
                // Tombstone remains are decided only inside a transaction, because scanFileIdIndex
                // deletes entries with that result.
                if (isCopyFileTombstone(entry, session)) {
                    if (session.isTransactional()) {
                        return ConsistencyIssueType.COPY_FILES_TOMBSTONE_REMAINS;
                    } else {
                        return classifyFileIdKey(key, session);
                    }
                }
                // In a transaction, the legacy name and parent fields are replaced by the
                // session's snapshot version and committed, then classification goes on; metadata
                // still holds the record converted before this rewrite.
                if (metadata.hasLegacyLinkFields() && !metadata.isDeletedAtSnapshot()) {
                    // convert the legacy link fields to a deleted at snapshot version
                    if (session.isTransactional()) {
                        MRCDATAMODEL$FileIdIndexEntry$Builder b = entry.toBuilder();
                        b.getMetadataBuilder().setDeletedAtSnapshotVersion(session.getSnapshotVersion()).clearOBSOLETEFileName()
                                .clearOBSOLETEParentFileId();
                        entry = b.build();
                        session.putFileIdEntry(key, entry);
                        session.commit();
                    } else {
                        return classifyFileIdKey(key, session);
                    }
                }
                
                // A purgeable file with no file layout is deleted; every other unlinked record
                // that converts is kept as ORPHANED.
                if (metadata.getFileType() == FileType.FILE && metadata.isPurgeable(session)) {
                    // a purgeable file without a file layout can be removed
                    FileEntry fileLayout = session.getFileAttributes(metadata.getId());
                    if (fileLayout.getFileLayout() == null) {
                        return ConsistencyIssueType.UNLINKED;
                    }
                }
                return ConsistencyIssueType.ORPHANED;
            } catch (Throwable e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unlinked file id index entry with incomplete file metadata: %s != %s, because %s", entry,
                        emptyFileMetadata, e);
                return ConsistencyIssueType.INCOMPLETE;
            }
        } else if (removeMetadataWithoutValidLinks.get() && !checkHardlinks.get() && !entry.hasMetadata()) {
            /*
             * Entries without metadata are removed if none of their links exists in the directory tree.
             */
            boolean removed = true;
            // The entry is kept as soon as any one of its links exists in the directory tree with
            // this file id. For example, with two names and neither present, it becomes UNLINKED;
            // if the second one exists, the loop stops and the later checks decide.
            long fileId = FileIdKeys.toFileId(key);
            for (int i = 0; i < entry.getFileNameCount(); ++i) {
                if (session.containsEntry(entry.getParentId(i), entry.getFileName(i), fileId)) {
                    removed = false;
                    break;
                }
            }
            if (removed) {
                return ConsistencyIssueType.UNLINKED;
            }
        } else if (checkHardlinks.get()) {
            // Each bit marks the position of a link that is missing from the directory tree.
            BitSet unlinkedDirectoryTreeEntries = new BitSet();
            long fileId = FileIdKeys.toFileId(key);
            for (int i = 0; i < entry.getFileNameCount(); ++i) {
                if (!session.containsEntry(entry.getParentId(i), entry.getFileName(i), fileId)) {
                    // Any missing link in a non-transactional session sends the whole entry to an
                    // isolated reread before anything is changed.
                    if (!session.isTransactional()) {
                        // classification requires a transaction
                        return classifyFileIdKey(key, session);
                    }
                    unlinkedDirectoryTreeEntries.set(i);
                }
            }
            if (!unlinkedDirectoryTreeEntries.isEmpty()) {
                assert session.isTransactional();
                // Rebuilds the link lists in their original order, keeping only positions whose
                // bit is clear, so parent ids and names stay paired.
                List<Long> linkedParentIds = new ArrayList<>();
                List<ByteString> linkedFileNames = new ArrayList<>();
                for (int i = 0; i < entry.getFileNameCount(); ++i) {
                    if (!unlinkedDirectoryTreeEntries.get(i)) {
                        linkedParentIds.add(entry.getParentId(i));
                        linkedFileNames.add(entry.getFileName(i));
                    }
                }
                MRCDATAMODEL$FileIdIndexEntry$Builder updated = entry.toBuilder().clearParentId().addAllParentId(linkedParentIds)
                        .clearFileName().addAllFileName(linkedFileNames);
                if (updated.getMetadata().getPosixAttrs().getNlinks() > 0) {
                    // The link count drops by the number of removed links, with a floor of 0. For
                    // example, nlinks 3 with one missing link becomes 2 and, with two links left,
                    // gives MULTI_LINK; a count that is already 0 is left unchanged.
                    int nlinks = Math.max(0, updated.getMetadata().getPosixAttrs().getNlinks() - unlinkedDirectoryTreeEntries.cardinality());
                    updated.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(nlinks);
                }
                MRCDATAMODEL$FileIdIndexEntry newEntry = updated.build();
                session.putFileIdEntry(key, newEntry);
                // The result is derived from the rewritten entry, with the tombstone check taking
                // precedence over the link count.
                ConsistencyIssueType result = isCopyFileTombstone(newEntry, session) ? ConsistencyIssueType.COPY_FILES_TOMBSTONE_REMAINS
                        : linkedParentIds.isEmpty() ? ConsistencyIssueType.ORPHANED
                                : linkedParentIds.size() == 1 ? ConsistencyIssueType.SINGLE_LINK : ConsistencyIssueType.MULTI_LINK;
                session.commit();
                return result;
            }
        }
        
        // Reached by linked entries that none of the branches above returned for; tombstone
        // remains are confirmed only inside a transaction.
        if (isCopyFileTombstone(entry, session)) {
            if (session.isTransactional()) {
                return ConsistencyIssueType.COPY_FILES_TOMBSTONE_REMAINS;
            } else {
                return classifyFileIdKey(key, session);
            }
        }
        if (!hasFileNames(entry)) {
            return ConsistencyIssueType.ORPHANED;
        }
        // An entry with mode 0 is logged and classified by its name count alone, with no layout
        // correction and no single link repair.
        if (entry.hasMetadata() && entry.getMetadata().getPosixAttrs().getMode() == 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpected file metadata entry with invalid mode %s",
                    TextFormat.shortDebugString(entry));
            return entry.getFileNameCount() > 1 ? ConsistencyIssueType.MULTI_LINK : ConsistencyIssueType.SINGLE_LINK;
        } else if (correctMixedLayoutFiles.get() && entry.hasMetadata()
                && FileMetadataRecord.getTypeFromMode(entry.getMetadata().getPosixAttrs().getMode()) == FileType.FILE && 
                entry.getMetadata().getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN) {
            // The layout is corrected only inside a transaction; if no segments exist, the metric
            // is raised and classification falls through to the link count checks.
            if (session.isTransactional()) {
                FileMetadataRecord fmd = FileMetadataRecord.fromFileIdIndexEntry(entry, key, session.getVolumeUuid(),
                        session.getVolumeName());
                if (correctSegmentLayout(fmd, session)) {
                    MRCDATAMODEL$FileMetadata updated = fmd.toFileMetadata();
                    MRCDATAMODEL$FileIdIndexEntry updatedFile = entry.toBuilder().setMetadata(updated).build();
                    session.putFileIdEntry(key, updatedFile);
                    session.commit();
                    return ConsistencyIssueType.FILE_LAYOUT_CORRECTED;
                } else {
                    layoutCorrectionSkippedMetric.increment();
                }
            } else {
                return classifyFileIdKey(key, session);
            }
        }
        
        // Entries with several links are reported without any change.
        if (entry.getFileNameCount() > 1) {
            return ConsistencyIssueType.MULTI_LINK;
        } else if (entry.hasMetadata()) {
            // A single link with metadata still stored in the file id index: in a transaction,
            // updateFileIdEntry is tried, and success is committed as SINGLE_LINK_REPAIRED;
            // failure is logged and reported as INCOMPLETE.
            assert entry.getMetadata().getPosixAttrs().getId() > 0 : "Invalid file metadata for entry: " + entry;
            if (session.isTransactional()) {
                if (session.updateFileIdEntry(key, entry)) {
                    session.commit();
                    return ConsistencyIssueType.SINGLE_LINK_REPAIRED;
                }
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Single linked file id index entry metadata could not be moved to its directory treeindex: %s", entry);
            } else {
                return classifyFileIdKey(key, session);
            }
            return ConsistencyIssueType.INCOMPLETE;
        } else {
            // A single link with no metadata in the file id index is the expected consistent
            // state.
            return ConsistencyIssueType.SINGLE_LINK;
        }
    }
    
    /**
     * Re-reads the entry in an isolated transaction and classifies it again.
     */
    private ConsistencyIssueType classifyFileIdKey(byte[] key, MetadataSession session) {
        // The inner call receives a transactional session, and every path that leads here checks
        // for a non-transactional session first, so the recursion stops after one level.
        assert !session.isTransactional();
        try (MetadataSession s = session.openTransaction(IsolationMode.ISOLATED)) {
            MRCDATAMODEL$FileIdIndexEntry e = s.getFileIdIndexEntry(key);
            // The row was removed after the scan read it.
            if (e == null) {
                return ConsistencyIssueType.CONCURRENTLY_DELETED;
            } else {
                return classifyFileIdEntry(key, e, s);
            }
        }
    }
    
    private boolean isCopyFileTombstone(MRCDATAMODEL$FileIdIndexEntry entry, MetadataSession session) {
        // Only entries flagged as copy file tombstones with a non-zero posix id qualify.
        if (entry.getMetadata().getCopyFileTombstone() && entry.getMetadata().getPosixAttrs().getId() != 0) {
            // A tombstone that still counts links is never cleaned up automatically.
            if (entry.getMetadata().getPosixAttrs().getNlinks() > 0) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Copy files tombstone with nlinks > 0 is invalid. No automatic cleanup possible. File metadata index entry: %s",
                        entry);
                return false;
            }
            FileEntry fileAttr = session.getFileAttributes(entry.getMetadata().getPosixAttrs().getId());
            // Without a file layout, there is no data to keep, so the tombstone qualifies at once.
            if (fileAttr.getFileLayout() == null) {
                return true;
            }
            // Tombstones deleted at a snapshot version are kept.
            if (entry.getMetadata().getDeletedAtSnapshotVersion() > 0) {
                return false;
            }
            // The cutoff is the current time minus the configured age; the entry qualifies only
            // when atime and mtime are both non-zero and neither is later than this cutoff.
            long copyStartTime = TimeSync.getMillisFromMicros() - deleteCopyFileTombstoneAfter.getInS();
            if (entry.getMetadata().getPosixAttrs().getAtime() == 0
                    || entry.getMetadata().getPosixAttrs().getAtime() > copyStartTime) {
                return false;
            }
            if (entry.getMetadata().getPosixAttrs().getMtime() == 0
                    || entry.getMetadata().getPosixAttrs().getMtime() > copyStartTime) {
                return false;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deleting metadata of copy file tombstone remains with a file layout. Cleanup data devices is advised. File metadata index entry: %s",
                    entry);
            return true;
        }
        return false;
    }
    
    private boolean correctSegmentLayout(FileMetadataRecord fmd, MetadataSession commitSession) {
        // Callers pass only records of type UNKNOWN, and only within a transaction, because the
        // file attributes read here must match what gets committed.
        assert fmd.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN;
        assert commitSession.isTransactional();
        FileEntry fileAttr = commitSession.getFileAttributes(fmd.getId());
        // At least one layout segment is required: the first segment's length is used as the
        // segment size, and the second segment, if present, is passed along, otherwise null.
        if (fileAttr.getFileLayout() != null && !fileAttr.getFileLayout().getSegmentList().isEmpty()) {
            long segmentSize = fileAttr.getFileLayout().getSegment(0).getLength();
            MRCDATAMODEL$Segment s1 = fileAttr.getFileLayout().getSegmentCount() > 1 ? fileAttr.getFileLayout().getSegment(1) : null;
            segmentParametersProvider.updateSegmentCreationType(fmd, s1, segmentSize);
            // If the existing layout does not settle the type, creation parameters are computed
            // instead; when none can be computed, uniform segment creation is set.
            if (fmd.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN) {
                MRCDATAMODEL$FileMetadata$SegmentCreationParameters params = segmentParametersProvider.computeSegmentCreationParameters(fmd, commitSession.getStore(), segmentSize);
                if (params == null) {
                    fmd.setUniformSegmentCreation();
                } else {
                    fmd.setSegmentCreationParameters(params);
                }
            }
            // Returns true whenever a layout with segments was found, telling the caller to write
            // fmd back; false leaves fmd unchanged.
            return true;
        }
        return false;
    }
    
    private static boolean hasFileNames(MRCDATAMODEL$FileIdIndexEntry entry) {
        if (entry.getFileNameList().isEmpty()) {
            return false;
        }
        // A single empty name is the placeholder for an entry without links, and the asserts
        // require the matching single parent id to be 0.
        if ((entry.getFileNameCount() == 1) && (entry.getFileName(0).isEmpty())) {
            // a single empty file name with parent id 0 marks an entry without links
            assert entry.getParentIdCount() == 1;
            assert entry.getParentId(0) == 0L;
            return false;
        }
        return true;
    }
    
}
