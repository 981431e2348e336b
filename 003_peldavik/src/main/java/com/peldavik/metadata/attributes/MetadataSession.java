/*
 * Wraps one volume's metadata store in a session that routes reads and writes through a single
 * optional read transaction, chosen once at construction: ISOLATED opens one from the store, and
 * NON_ISOLATED leaves it null. Nearly every method forwards to the store, its volume, the database
 * accessor or one of two writers, handing along that same transaction, so changes made through one
 * session share it and are committed by its commit. Update methods assert that a transaction is
 * present, and cast it to WriteTransaction where the accessor needs one. Either commit or close
 * ends the session by setting the closed flag. openTransaction and openSession create fresh
 * sibling sessions over the same store and writers, as checkAndRename does for its repairs.
 */
package com.peldavik.metadata.attributes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.db.stats.VolumeStatistics;
import com.peldavik.db.stats.locking.LockHolder;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.WriteTransaction;
import com.peldavik.common.FilePath;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.metadata.attributes.storage.AccountingValue;
import com.peldavik.metadata.attributes.storage.AccountingVisitor;
import com.peldavik.metadata.attributes.storage.ResultConsumer;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.metadata.attributes.storage.FileEntryIterator;
import com.peldavik.metadata.attributes.storage.FileIdIndexIterator;
import com.peldavik.metadata.attributes.storage.RecoveryRange;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.metadata.attributes.storage.tree.DirectoryTreeRecord;
import com.peldavik.metadata.attributes.storage.tree.LegacyDirectoryTreeLookup;
import com.peldavik.metadata.store.keyvalue.accounting.SnapshotDeleter;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection$Type;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;

import lombok.SneakyThrows;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Closeable so it can be used in try-with-resources, as checkAndRename does. close
 * releases the transaction only when commit has not already marked the session closed.
 */
public class MetadataSession implements Closeable {
    final private VolumeMetadataStore store;
    /**
     * The store's backend accessor, fetched once in the constructor. setVolumeLimits and
     * hasEntryChanged call store.getBackend() again instead of using this field.
     */
    final private DatabaseAccessor tables;
    /**
     * Copied from the store once at construction and read only by getDirectoryIndexEntry.
     * getVolumeUuid asks the store on every call instead.
     */
    private final ByteString volumeUuid;

    /** {@code null} for non-transactional access. */
    private final ReadTransaction transaction;

    /**
     * Both writers are passed unchanged to every session made by openSession, so sibling sessions
     * share them. Each writer call made here is given this session's transaction.
     */
    private final MetadataWriter metadataWriter;
    private final FileMetadataWriter fileMetadataWriter;

    /**
     * Set by commit, even when the commit throws, and by close. close checks it so the transaction
     * is closed at most once. commit and openSession assert that it is still false.
     */
    private boolean closed;

    /**
     * Opens a session with no volume mode check by delegating with transitionTo set to null.
     */
    public MetadataSession(VolumeMetadataStore store, IsolationMode mode,
                           MetadataWriter metadataWriter,
                           FileMetadataWriter fileMetadataWriter,
                           ResultHandler releaseOnCommit) {
        this(store, mode, null, metadataWriter, fileMetadataWriter, releaseOnCommit);
    }

    /**
     * Create access session to the volume with an optional volume mode transition to check.
     */
    @SneakyThrows
    public MetadataSession(VolumeMetadataStore store, IsolationMode mode, MRCMANAGEMENT$VolumeMode transitionTo,
                           MetadataWriter metadataWriter,
                           FileMetadataWriter fileMetadataWriter,
                           ResultHandler releaseBlockOnCommit) {
        // The fields are assigned before the mode check, which reads the volume through store. A
        // rejected transition throws, sneakily through SneakyThrows, before any transaction is
        // opened, so there is nothing to close on that path.
        this.store = store;
        tables = store.getBackend();

        this.volumeUuid = store.getTenantId();

        this.metadataWriter = metadataWriter;
        this.fileMetadataWriter = fileMetadataWriter;

        if (transitionTo != null) {
            checkModeTransition(transitionTo);
        }
        // ISOLATED is the only mode that opens a transaction, and it hands the release handler to
        // the store. NON_ISOLATED must get a null handler, since there is no commit to release it
        // on. It leaves transaction null, which every later method treats as non-transactional
        // access.
        switch (mode) {
        case ISOLATED:
            transaction = store.openRootDirectory(releaseBlockOnCommit);
            break;
        case NON_ISOLATED:
            assert releaseBlockOnCommit == null;
            transaction = null;
            break;
        default:
            // Any other IsolationMode value fails at once with an internal server error, so no
            // session exists without a decided mode.
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Invalid transaction mode: " + mode);
        }
    }

    /**
     * True exactly when the session was opened ISOLATED.
     */
    public boolean isTransactional() {
        return transaction != null;
    }

	/**
	 * Valid only once, and only on an ISOLATED session. closed is set in finally, so a failed
	 * commit still marks the session closed. A later close then skips transaction.close()
	 * altogether.
	 */
	public void commit() {
    	assert !closed : "transaction already closed";
        assert transaction != null : "requested commit on non-transactional access session";
        // ensure we close the transaction
        try {
			transaction.commit();
        } finally {
            closed = true;
        }
	}

    public VolumeMetadataStore getStore() {
        return store;
    }

    /**
     * Reads the id from the store on each call rather than using the volumeUuid field cached in
     * the constructor.
     */
    public ByteString getVolumeUuid() {
        return store.getTenantId();
    }

    public String getVolumeUuidText() {
        return store.getTenantIdString();
    }

    public ByteString getVolumeName() {
        return store.getVolumeNameBytes();
    }

    public String getClusterName() {
        return store.getVolumeName();
    }

    public long getDeviceId() {
        return store.getDeviceId();
    }

    /**
     * Asks for the latest state by passing a null version down to getFileByIdAtVersion.
     */
    public FileMetadataRecord getFileById(long fileId) {
        return getFileByIdAtVersion(fileId, null);
    }

    /** The file of a file id index row; a row that only links the file id gives the file through its id. */
    public FileMetadataRecord getFile(com.peldavik.metadata.attributes.storage.FileIdIndexRow row) {
        // A row with embedded metadata is decoded in place using this volume's id and name.
        // Otherwise the row carries only the file id, and a second lookup by id is made, which may
        // return null.
        return row.getEntry().hasMetadata() ? row.getMetadataRecord(getVolumeUuid(), getVolumeName())
                : getFileById(row.getFileId());
    }

    public FileMetadataRecord getFileByIdAtVersion(long fileId, LogSequenceNumber version) {
        // A null version means the current state. The read goes through this session's
        // transaction, or through none when the session is NON_ISOLATED.
        return tables.getFileMetadata(fileId, version, transaction);
    }

    public FileMetadataRecord createFile(long parent, ByteString name, long userId, Long unlinkGroupId)
            throws ErrorResponseException {
        // The userId argument is passed both as the user and, through toFileVersion, as the
        // version for the new entry. A userId of 0 therefore gives a null version.
        return store.createMetadataEntry(parent, name, userId, toFileVersion(userId), unlinkGroupId, transaction);
    }

    public FileMetadataRecord createDirectory(long parent, ByteString name, long userId, Long unlinkGroupId) {
        // Follows the same argument flow as createFile, but goes through the store's overwrite
        // variant and declares no checked ErrorResponseException.
        return store.createMetadataEntryOverwrite(parent, name, userId, toFileVersion(userId), unlinkGroupId, transaction);
    }

    public boolean removeEntry(long parentId, ByteString name, long unlinkTs) {
        // This overload goes through the store with the unlink timestamp and returns whether the
        // store reports a link removed.
        return store.removeLink(unlinkTs, name, parentId, transaction);
    }

    /** Removes the directory tree entry of the name, as for an entry whose file is gone. */
    public void removeEntry(long parentId, ByteString name) {
        // Needs an ISOLATED session. The transaction opened by the store is cast to
        // WriteTransaction for the accessor.
        assert transaction != null : "requested update on non-transactional access session";
        tables.deleteDirectoryTreeEntry(parentId, name, (WriteTransaction) transaction);
    }

    public boolean hasEntry(long parent, ByteString name) {
        // Reads at version 0 and counts any non-null entry as present. containsEntry additionally
        // filters the entry through DirectoryTreeIndex.ifNotDeletedBy.
        return tables.getDirectoryTreeEntry(parent, name, 0, transaction) != null;
    }

    public EntryIterator getDirectoryEntry(long parent, LogSequenceNumber version,
            byte[] prefix, int flags, long maxCount) {
        // Both iterator methods build their iterator in the store without this session's
        // transaction, unlike most reads in this class.
        return store.writeDataBlock(parent, version, prefix, flags, maxCount);
    }

    public EntryIterator getEntryByKeys(byte[] from, byte[] to, int flags) {
        return store.writeDataBlockAtCurrentVersion(from, to, flags);
    }

    public boolean hasFileId(long id) {
        return tables.hasFileId(id);
    }

    public FileEntryIterator acquireLock(long id, boolean writeLock,
            long timeoutMs, LockHolder holder) {
        // Passes the lock mode, timeout and holder through to the accessor's iterator. The
        // session's transaction is not involved.
        return tables.getFileEntryIterator(id, writeLock, timeoutMs, holder);
    }

    public DirectoryTreeIterator readRawEntry(byte[] fromToken) {
        return tables.getDynamicMetadataIteratorForKey(fromToken);
    }

    public FileIdIndexIterator getChunkMapping(long fileId,
            long offset, ResultConsumer mode) {
        // getChunkMapping lets the caller choose the ResultConsumer, while getChunk uses the
        // store's id-only lookup. Neither takes the transaction.
        return store.getIndexEntry(fileId, offset, mode);
    }

    public FileIdIndexIterator getChunk(long fileId, long offset) {
        return store.getIndexEntryForId(fileId, offset);
    }

    public MRCDATAMODEL$FileIdIndexEntry getFileIdIndexEntry(byte[] fileIdKey) {
        // Unlike the chunk lookups just above, this read of one file id index entry by raw key
        // goes through the session's transaction.
        return store.getFileIdIndexEntryByKey(fileIdKey, transaction);
    }

    public LegacyDirectoryTreeLookup getTreeEntry(byte[] key, long volumeVersion) {
        return tables.getLegacyDirectoryTreeLookup(key, volumeVersion);
    }

    public EntryIterator getDirectoryIndexEntry(LogSequenceNumber targetVersion,
            long parentId) {
        assert parentId >= 0;
        // parentId 0 means no parent filter: a null prefix is passed, so the iterator covers every
        // parent. A positive id becomes its 8 big-endian bytes, so 5 gives 00 00 00 00 00 00 00
        // 05. Negative ids are rejected by the assertion.
        byte[] parentIdBytes = parentId == 0 ? null : Longs.toByteArray(parentId);
        return tables.getFileIdIterator(targetVersion, volumeUuid, parentIdBytes);
    }


    public void updateRange(
            MRCMANAGEMENT$LogSequenceNumber baseVersion,
            MRCMANAGEMENT$LogSequenceNumber snapshotVersion,
            RecoveryRange range) throws ErrorResponseException {
        // Converts both protocol versions, either of which may be null, and sets the store's
        // recovery point together with the range.
        store.setRecoveryPoint(
                toLogSequenceNumber(baseVersion),
                toLogSequenceNumber(snapshotVersion),
                range);
    }

    private static LogSequenceNumber toLogSequenceNumber(MRCMANAGEMENT$LogSequenceNumber
            version) {
        // Null maps to null, meaning no version. Otherwise the epoch and sequence numbers are
        // copied, so epoch 3 and sequence 17 give LogSequenceNumber(3, 17).
        if (version == null) {
            return null;
        } else {
            return new LogSequenceNumber(version.getEpochNo(), version.getSequenceNo());
        }
    }

    public long getNextFileId(long count) throws ErrorResponseException {
        return tables.getParentId(count, transaction);
    }

    public FileEntry getFileAttributes(long fileId) {
        return getFileAttributesAtVersion(fileId, null);
    }

    public FileEntry getDeletedFileAttributes(long id) {
        // Reads the stored dynamic metadata directly, with a null version, within this session's
        // transaction.
        return store.getDynamicMetadataDirect(id, null, transaction);
    }

    public FileEntry getFileAttributesAtVersion(long fileId, LogSequenceNumber version) {
        // Non-transactional sessions use the store's plain lookup, and transactional ones use the
        // variant that also takes the transaction. A null version asks for the current state in
        // both cases.
        if (transaction == null) {
            return store.getDynamicMetadata(fileId, version);
        } else {
            return store.getDynamicMetadataWithRef(fileId, version, transaction);
        }
    }

    public long getNextSequence() throws ErrorResponseException {
        // Read with the session's transaction, which is null for NON_ISOLATED access.
        return store.getVolume().readLogSequenceNumberVersion(transaction);
    }

    public long getFileCount() {
        // This and the following volume counters are read straight from the store's volume, and
        // none of them takes the transaction.
        return store.getVolume().getFileCount();
    }

    public long getErrorFileCount() {
        return store.getVolume().getErrorCount();
    }

    public long getDirectoryCount() {
        return store.getVolume().getDirectoryCount();
    }

    public long getSpecialFileCount() {
        // Returns the volume's symlink count.
        return store.getVolume().getSymlinkCount();
    }

    public long getDeleteAfterRetentionFileCount() {
        return store.getVolume().getDeleteAfterRetentionFileCount();
    }

    public long getSnapshotFileCount() {
        return store.getVolume().getSnapshotFileCount();
    }

    public long getDeviceFileCount(long deviceId) {
        return store.getVolume().getDeviceFileCount(deviceId);
    }

    public long getLogicalBytes() {
        return store.getVolume().getDataSize();
    }

    public long getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass deviceClazz) {
        return store.getVolume().getSizeUsage(deviceClazz);
    }

    public long getAllocatedBytesForDeviceClass(MRCDATAMODEL$DeviceClass deviceClazz) {
        return store.getVolume().getObjectUsage(deviceClazz);
    }

    /**
     * Add the given directory tree entry to the database.
     *
     * @param parent long
     * @param name ByteString
     * @param dte DirectoryTreeIndexEntry
     */
    public void putDirectoryEntry(long parent, ByteString name,
            MRCDATAMODEL$DirectoryTreeIndexEntry dte) {
        // An entry may carry embedded metadata or a file id link, but not both. The assertion
        // message prints the offending entry.
        assert !dte.hasMetadata() || !dte.hasFileId() : dte;
        tables.putDirectoryTreeEntry(parent, name, dte, transaction);
    }

    public boolean updateFileIdEntry(byte[] tableKey,
            MRCDATAMODEL$FileIdIndexEntry entry) {
        // Returns the accessor's result for moving the file id index entry under tableKey into the
        // directory tree, within the session's transaction.
        return tables.migrateFileIdEntryToDirectoryTree(tableKey, entry, transaction);
    }

    public long getCatchUpRequiredFileCount() {
        return store.getVolume().getCatchUpRequiredFileCount();
    }

    public VolumeCounters getFailureDomainStats(GLOBALCONFIGURATION$FailureDomainType type) {
        return store.getVolume().getFailureDomainUsage(type);
    }

    public boolean containsEntry(long parent, ByteString name, long version) {
        // True only when an entry exists at the given version and
        // DirectoryTreeIndex.ifNotDeletedBy, called with null as its second argument, still
        // returns it.
        return com.peldavik.metadata.index.DirectoryTreeIndex.ifNotDeletedBy(
                tables.getDirectoryTreeEntry(parent, name, version, transaction), null) != null;
    }

    public void deleteFileIdEntry(byte[] key) {
        // Needs a write transaction, so the session's transaction is cast to one.
        tables.deleteFileIdIndexEntryByKey(key, (WriteTransaction) transaction);
    }

    public DirectoryTreeRecord getNodeForKey(DirectoryTreeRow row) {
        return tables.readDirectoryTreeRecord(row, null, null, false, transaction);
    }

    public DirectoryTreeIterator readKeyValue(byte[] key) {
        // readKeyValue fixes the iterator's first flag to false and its second to true. readValue
        // lets the caller set the first and fixes the second to false. createLegacyFileHandle
        // opens the same kind of iterator as readKeyValue.
        return tables.getDirectoryTreeIterator(key, false, true);
    }

    public DirectoryTreeIterator readValue(byte[] key, boolean forward) {
        return tables.getDirectoryTreeIterator(key, forward, false);
    }

    public void putFileAttribute(DirectoryTreeRecord top,
            long userId, DirectoryTreeRow row) {
        // Applies one replicated row under top for the given user, within the session's
        // transaction.
        store.applyReplicationEntry(top, userId, row, transaction);
    }

    public DirectoryTreeKeyType getInlineVersion() {
        return store.getVolume().getInlineVersion();
    }

    public int getMetadataLayoutVersion() {
        return store.getVolume().getMetadataLayoutVersion();
    }

    public VersioningMode getFormatVersion() {
        // The volume's VersioningMode. createLegacyFileHandle accepts only LEGACY.
        return store.getVolume().getSnapshotType();
    }

    public boolean isStable() {
        return store.getVolume().isCheckpointBased();
    }

    public boolean isReplicating() {
        return store.getVolume().hasAnySnapshot();
    }

    public long getSnapshotVersion() {
        return store.getVolume().getSnapshotVersion();
    }

    public boolean isVersionReachable(long version) {
        return store.getVolume().isSnapshotInUse(version);
    }

    public boolean isUnlinkedButReferenced(FileMetadataRecord file) {
        // Passes the file's created-at and deleted-at snapshot versions to the volume's visibility
        // check. getFilePath uses the result to choose between its two unlinked-file messages.
        return store.getVolume().isVisibleInSnapshot(file.getCreatedAtSnapshotVersion(),
                file.getDeletedAtSnapshotVersion());
    }

    public boolean isRangeLive(long fromVersion, long toVersion) {
        return store.getVolume().isVisibleWithoutInline(fromVersion, toVersion);
    }

    @SneakyThrows
    public void checkSnapshotExists(ByteString snapshotUuid) {
        // An unknown uuid throws ENTITY_NOT_FOUND through SneakyThrows even though no throws
        // clause is declared. The uuid bytes are decoded as UTF-8 for the message.
        if (store.getVolume().getSnapshotByUuid(snapshotUuid) == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                "Requested snapshot " + snapshotUuid.toStringUtf8() + " is unknown");
        }
    }

    public LogSequenceNumber toFileVersion(long inclusiveSnapshotVersion) {
        // Version 0 maps to null, the same null that getFileById uses for the current state. Any
        // other value is resolved to a snapshot record by the volume.
        if (inclusiveSnapshotVersion == 0) {
            return null;
        }
    	return store.getVolume().getSnapshotRecord(inclusiveSnapshotVersion);
    }

    public void checkVolumeSnapshotVersion(long exclusiveSnapshotVersion) throws ErrorResponseException {
        // Zero and negative versions return without any check. Otherwise a false answer from the
        // volume's isSnapshotDeleted throws ENOENT.
        if (exclusiveSnapshotVersion <= 0) {
            return;
        }
        if (!store.getVolume().isSnapshotDeleted(exclusiveSnapshotVersion)) {
            throw new ErrorResponseException(
                    RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "Volume snapshot version " + exclusiveSnapshotVersion + " does not exist");
        }
    }

    public Collection getSnapshots() {
        return store.getVolume().getSnapshots();
    }

    public MRCMANAGEMENT$VolumeSnapshot getSnapshot(ByteString uuid) {
        return store.getVolume().getSnapshotByUuid(uuid);
    }

    public void createSnapshot(MRCMANAGEMENT$VolumeSnapshot$Builder snapshot) {
        // Requires an ISOLATED session. Root metadata is restored under the snapshot's name first,
        // with this session passed in, and then the snapshot metadata is written, both in the same
        // transaction.
        assert transaction != null;
        store.restoreRootMetadata(snapshot.getNameBytes(), transaction, this);
        store.writeSnapshotMetadata(snapshot, transaction);
    }

    public void setSnapshotVersion(long type, long version) {
        store.markDeletedAtSnapshotVersion(type, version, transaction);
    }

    public void removeDirectoryEntry(long id) {
        store.deleteIndexEntries(id, FileType.DIRECTORY, transaction);
    }

    public SnapshotDeleter createLegacyFileHandle(byte[] key) {
        // Only for LEGACY volumes: Preconditions throws IllegalArgumentException otherwise. The
        // deleter gets this session and an iterator starting at the key, and initialize is called
        // before the handle is returned.
        Preconditions.checkArgument(getFormatVersion() == VersioningMode.LEGACY);
        DirectoryTreeIterator iter = tables.getDirectoryTreeIterator(key, false, true);
        SnapshotDeleter handle = new SnapshotDeleter(this, iter);
        handle.initialize();
        return handle;
    }

    public void deleteSnapshot(ByteString uuid) throws ErrorResponseException {
        MRCMANAGEMENT$VolumeSnapshot snapshot = store.getVolume().getSnapshotByUuid(uuid);
        // Precondition: the snapshot exists, which callers can check with checkSnapshotExists.
        // Nothing here handles a missing one beyond the assertion.
        assert snapshot != null : "should have been verified that snapshot exists";
        // The directory entry is created without the transaction, while the snapshot entry is then
        // deleted from the volume within it.
        store.createSnapshotDirectoryEntry(snapshot.getVersion(), uuid);
        store.getVolume().deleteSnapshotEntry(snapshot.getVersion(), transaction);
    }

    public long getSnapshotsDirectoryId() {
        // Returns the store's allocateFileId result for this session's transaction.
        return store.allocateFileId(transaction);
    }

    public void flush() {
        store.flushMirror();
    }

    /**
     * Makes the accounting layout current: the per-entity usage records are dropped and counted
     * anew from the volume's files (per device its stripe replicas, per owner, group and failure
     * domain its files).
     */
    public void setVolumeLimits(StorageLocation storageLocation) {
        // The layout is marked current for the given location before the recount, and the totals
        // below are written in the same transaction.
        store.getVolume().markAccountingLayoutCurrent(storageLocation, transaction);
        // Keys are type-prefixed entity ids held as ByteString, whose equals compares content, so
        // the same entity seen in different files merges into one counter. Raw byte[] keys would
        // compare by identity and never merge.
        Map<ByteString, Long> counts = new java.util.HashMap<>();
        // Scans the whole file id index from the backend, called with 0, 0. try-with-resources
        // closes the iterator even if a lookup inside the loop throws.
        try (FileIdIndexIterator rows = store.getBackend().getFileIdIndexIterator(0, 0)) {
            while (rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                FileMetadataRecord file = getFile(row);
                // Only regular files with dynamic attributes are counted. Missing records,
                // directories and other types, and files without an entry are skipped.
                FileEntry entry = file == null || file.getFileType() != FileType.FILE ? null
                        : getFileAttributes(row.getFileId());
                if (entry == null) {
                    continue;
                }
                // Each device's usage value is summed across files. For example, one file with 2
                // on device 7 and another with 3 on device 7 give DEVICE/7 a total of 5.
                for (Map.Entry<Long, Long> device : entry.getDeviceUsage().entrySet()) {
                    counts.merge(entityKey(AccountingType.DEVICE, Longs.toByteArray(device.getKey())),
                            device.getValue(), Long::sum);
                }
                // Owner, group and failure domain each add 1 per file, so two files of one owner
                // give that owner's key a count of 2.
                counts.merge(entityKey(AccountingType.USER, file.getOwnerBytes().toByteArray()), 1L, Long::sum);
                counts.merge(entityKey(AccountingType.GROUP, file.getGroupBytes().toByteArray()), 1L, Long::sum);
                counts.merge(entityKey(AccountingType.FAILURE_DOMAIN,
                        VolumeAccounting.failureDomainKey(entry.getFailureDomain())), 1L, Long::sum);
            }
        }
        // A record is written only for entities seen in the scan. Each total is wrapped in an
        // AccountingValue and stored under the key's bytes.
        counts.forEach((key, count) ->
                store.getVolume().putAccounting(key.toByteArray(), new AccountingValue(count), transaction));
    }

    private static ByteString entityKey(AccountingType type, byte[] key) {
        // Prefixes the raw id with the type's prefix and copies the result into a ByteString, so
        // it can serve as a map key by content.
        return ByteString.copyFrom(type.addPrefixToKey(key));
    }

	public FileMetadataRecord[] listFiles(FilePath path, Long inclusiveSnapshotVersion) {
    	// Resolves the path within the session's transaction. A null snapshot version is passed on
    	// as is.
    	return store.resolvePath(path, inclusiveSnapshotVersion, transaction);
    }

    public ByteString getPathName(FileMetadataRecord file) {
    	// Builds the name bottom-up by prepending each ancestor's name and SEPARATOR. For file c
    	// in b in a, where a's parent id is 1, the result is a, b and c joined by SEPARATOR.
    	FileMetadataRecord cur = file;
    	ByteString name = file.getFileName();
    	long parentId;
    	// The walk stops once the parent id is 1 or below, so the name of the directory with id 1
    	// is never added.
    	while((parentId = cur.getParentId()) > 1) {
    		cur = getFileById(parentId);
    		if (cur == null) {
    			// An ancestor that cannot be found is replaced by MISSING_PARENT and ends the
    			// walk, so a partial name is still returned.
    			name = FilePath.MISSING_PARENT.concat(FilePath.SEPARATOR).concat(name);
    			break;
    		}
    		name = cur.getFileName().concat(FilePath.SEPARATOR).concat(name);
    	}
    	return name;
    }

    @SneakyThrows
    public ByteString getFilePath(long fileFid) {
        FileMetadataRecord file = getFileById(fileFid);
        // An unknown id throws ENOENT through SneakyThrows, with the volume name in the message.
        if (file == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "File %d in volume %s does not exist", fileFid,
                store.getVolumeNameBytes().toStringUtf8());
        }
        // A deleted-at version of 0 means the file is still linked, so its real path is built.
        if (file.getDeletedAtSnapshotVersion() == 0) {
            return getPathName(file);
        }
        // Unlinked files have no name. The result is the volume name, a colon and the id with a
        // note, and the note gives the snapshot range only when isUnlinkedButReferenced is true.
        if (!isUnlinkedButReferenced(file)) {
            return store.getVolumeNameBytes().concat(ByteString.copyFromUtf8(":" + fileFid
                    + ". There is no filename because it is already unlinked (it will be deleted automatically)."));
        }

        return store.getVolumeNameBytes().concat(ByteString.copyFromUtf8(":" + fileFid
                + ". There is no filename because it is already unlinked"
                + " (but is still referenced in snapshots "
                + file.getCreatedAtSnapshotVersion() + " to "
                + file.getDeletedAtSnapshotVersion() + ")"));
    }

	public long lookupFileId(FilePath fileName) {
    	return store.getVersionForPath(fileName);
    }

    public LogSequenceNumber getFileVersionForPath(FilePath filePath) {
        return store.getSnapshotLogSequence(filePath);
    }

    public boolean existsInSnapshot(long snapshotVersion) {
        // Asks the volume whether a snapshot exists at exactly this version.
        return store.getVolume().hasSnapshotAtVersion(snapshotVersion);
    }

    /**
     * Resolves the entry in the given parent directory.
     *
     * @param parentId - the parent directory of the entry
     * @param fileName - the filename
     * @return {@code 1} if the snapshot version is {@code 1}, else the resolved id; {@code 0} on failure.
     */
    public long tryCreateEntry(long parentId, ByteString fileName) {
        try {
            // Snapshot version 1 short-circuits before any lookup and returns 1. tryRemoveEntry
            // returns 0 in the same case.
            if (store.getVolume().getSnapshotVersion() == 1) {
                return 1;
            }
            return store.getVersionForLink(parentId, fileName, transaction);
        } catch (Exception e) {
            // The store reports a missing entry with a sneaky ErrorResponseException.
            if (e instanceof ErrorResponseException) {
                return 0;
            }
            // Other exceptions, including unchecked ones, are rethrown as they are.
            throw e;
        }
    }

    /**
     * Same shape as tryCreateEntry, but the lookup resolves the file id of the name. Snapshot
     * version 1 and a missing entry both give 0.
     */
    public long tryRemoveEntry(long parentId, ByteString fileName) {
        try {
            if (store.getVolume().getSnapshotVersion() == 1) {
                return 0;
            }
            return store.resolveFileIdFromDirectory(parentId, fileName, transaction);
        } catch (Exception e) {
            // The store reports a missing entry with a sneaky ErrorResponseException.
            if (e instanceof ErrorResponseException) {
                return 0;
            }
            throw e;
        }
    }

    public void updateFile(FileMetadataRecord record) {
        // Both updateFile and markFileUpdated accept only regular files and need an ISOLATED
        // session. This one writes the record, while markFileUpdated replaces the head of the
        // file's version list, passing true.
        assert record.getFileType() == FileType.FILE : record;
        assert transaction != null : "requested update on non-transactional access session";
        store.updateMetadata(record, transaction);
    }

    public void markFileUpdated(FileMetadataRecord file) {
        assert file.getFileType() == FileType.FILE : file;
        assert transaction != null : "requested update on non-transactional access session";
        store.replaceHeadOfVersionList(file, true, transaction);
    }

	public List listChildren(FileMetadataRecord file) {
    	// Returns the store's list of versions for the file, read within the session's
    	// transaction.
    	return store.listVersions(file, transaction);
    }

    public FileMetadataRecord createFileWithVersion(long parentId, ByteString name, long uniqueGroupId,
		    long generation) {
        // generation is passed both as a plain number and, through toFileVersion, as a log
        // sequence version. A generation of 0 gives a null version.
        return store.getVersionAt(parentId, name, uniqueGroupId,
		        generation, toFileVersion(generation), transaction);
    }

    public boolean moveEntry(long oldParentId, long newParentId, ByteString newName,
            int flags) {
        // moveEntry works from directory ids and the new name. moveFileEntry starts from a file
        // record. Both pass the caller's flags through and return the store's answer.
        return store.linkFileInDirectory(oldParentId, newParentId, newName, flags, transaction);
    }

    public boolean moveFileEntry(FileMetadataRecord record, long newParentId,
            ByteString newName, int flags) {
        return store.addLinkToFile(record, newParentId, newName, flags, transaction);
    }

    /**
     * Re-checks the entry behind {@code key} and repairs it in an isolated transaction.
     *
     * @return {@code false} if a repair was committed, {@code true} otherwise.
     */
    public boolean checkAndRename(byte[] key, long oldVersion, boolean isDirectory) {
        // The parent id and the name are decoded from the index key itself.
        long oldParentId = IndexKeys.getParentId(key);
        ByteString oldName = IndexKeys.getFileName(key);
        if (isDirectory) {
            // Directories need repair when the old version still has obsolete metadata or still
            // has a link from the entry. This quick check runs in the current session's
            // transaction before any new one is opened.
            if (!store.hasObsoleteMetadata(oldVersion, transaction)
                && !store.hasLinkFromEntry(oldVersion, oldName, oldParentId, transaction)) {
                return true;
            }
            // The repair runs in a fresh ISOLATED session that commits on its own. The entry is
            // checked again inside it, since it may be gone by then.
            try (MetadataSession session = openTransaction(IsolationMode.ISOLATED)) {
                if (!session.hasEntry(oldParentId, oldName)) {
                    return true;
                }
                // Link removal is tried first, and || skips clearing obsolete fields when the
                // removal already changed something.
                if (store.removeLink(oldVersion, oldName, oldParentId, session.transaction)
                    || store.clearObsoleteFields(oldVersion, session.transaction)) {
                    // Commits only when something changed. Otherwise try-with-resources closes the
                    // session without a commit, and the method falls through to return true.
                    session.commit();
                    return false;
                }
            }
        } else {
            // Files are the mirror case: repair is needed when obsolete metadata remains or the
            // link from the entry is missing, and the repair adds the missing link.
            if (!store.hasObsoleteMetadata(oldVersion, transaction)
                && store.hasLinkFromEntry(oldVersion, oldName, oldParentId, transaction)) {
                return true;
            }
            try (MetadataSession session = openTransaction(IsolationMode.ISOLATED)) {
                if (!session.hasEntry(oldParentId, oldName)) {
                    return true;
                }
                if (store.addLinkIfMissing(oldVersion, oldName, oldParentId, session.transaction)
                    || store.clearObsoleteFields(oldVersion, session.transaction)) {
                    session.commit();
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Looks up a volume connection.
     *
     * @param connectionId connectionId of the remote volume.
     */
    public MRCDATAMODEL$VolumeConnection getVolumeConnection(int connectionId) {
        return store.getVolume().getVolumeConnection(connectionId);
    }

    /**
     * Adds a volume connection.
     *
     * @param streamId connectionId of the remote volume.
     * @param connection the connection to add.
     */
    public void addVolumeConnection(int streamId, MRCDATAMODEL$VolumeConnection connection, boolean doPut) {
        // Writes through VolumeAccounting with this session's transaction. doPut is passed on
        // unchanged, and getOrCreateReplicationSource passes true.
        VolumeAccounting.writeVolumeConnection(transaction, streamId, connection, doPut);
    }

    /**
     * Get the directory tree index entry for a given volume connection id, fileId
     * and name.
     */
    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeEntry(int remoteConnectionId, long fileId, ByteString name) {
        assert transaction != null : "requested update on non-transactional access session";
        // Reads and writes of connection-scoped directory tree entries both require an ISOLATED
        // session.
        return store.getDirectoryTreeEntry(remoteConnectionId, fileId, name, transaction);
    }

    /**
     * Store the given directory tree index entry for a given volume connection id, fileId
     * and name.
     */
    public void setDirectoryTreeEntry(int remoteConnectionId, long fileId, ByteString name, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
        assert transaction != null : "requested update on non-transactional access session";
        store.putDirectoryTreeEntry(remoteConnectionId, fileId, name, entry, transaction);
    }

    public boolean isIndexEmpty(int layoutVersion) {
        return tables.isIndexEmpty(layoutVersion);
    }

    public void updateFileAttributes(
            FileMetadataRecord file,
            FileEntry entry,
            long version,
            ByteString path) {
        assert transaction != null : "requested update on non-transactional access session";
        // Hands the record, the entry, the version and the path to the store's unversioned
        // metadata write.
        store.storeMetadataUnversioned(file, entry, version, path, transaction);
    }

    public void moveFile(FileMetadataRecord record, FileMetadataRecord original, FileEntry attributes) {
        assert transaction != null : "requested update on non-transactional access session";
        // The accessor needs a write transaction here, so the transaction is cast.
        store.updateBacklinks(record, original, attributes, (WriteTransaction) transaction);
    }

    public void setFileVersion(FileMetadataRecord record, long fileId, ByteString fileName, long version) {
        assert transaction != null : "requested update on non-transactional access session";
        store.addLink(record, fileId, fileName, version, transaction);
    }

    public void setFileRange(FileMetadataRecord fileRecord,
                             long fromFileId, ByteString fromFileName,
                             long toFileId, ByteString toFileName, long newVersion) {
        assert transaction != null : "requested update on non-transactional access session";
        // Passes both the source and the target directory and name, with the new version, to the
        // store's linkEntry.
        store.linkEntry(fileRecord, fromFileId, fromFileName, toFileId, toFileName,
                        newVersion, transaction);
    }

    public void setFileFlags(FileMetadataRecord fileRecord, long fromFileId,
            ByteString fromFileName, boolean isDirectory, Long exclusiveToVersion) {
        assert transaction != null : "requested update on non-transactional access session";
        // Passes the directory and name to unlink, whether the entry is a directory, and an
        // optional exclusive end version, which may be null.
        store.unlinkEntry(fileRecord, fromFileId, fromFileName, isDirectory, exclusiveToVersion, transaction);
    }

    public void deleteFileRecord(FileMetadataRecord file) {
        assert transaction != null : "requested update on non-transactional access session";
        store.deleteMetadataEntries(file, (WriteTransaction) transaction);
    }

    public void writeFileRecord(FileMetadataRecord file) {
        assert transaction != null : "requested update on non-transactional access session";
        store.updateMetadata(file, transaction);
    }

    public void putFileIdEntry(byte[] key, MRCDATAMODEL$FileIdIndexEntry entry) {
        assert transaction != null : "requested update on non-transactional access session";
        tables.putFileIdIndexEntryByKey(key, entry, (WriteTransaction) transaction);
    }

    public void removeKey(byte[] key) {
        assert transaction != null : "requested update on non-transactional access session";
        tables.deleteDirectoryTreeEntryByKey(key, (WriteTransaction) transaction);
    }

    public void putDirectoryEntryByKey(byte[] key, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
        assert transaction != null : "requested update on non-transactional access session";
        tables.putDirectoryTreeEntryByKey(key, entry, transaction);
    }

    public void removeFileEntry(FileMetadataRecord file) {
        assert transaction != null : "requested update on non-transactional access session";
        // Only a file with no links left may be removed, as asserted. Its index entries are
        // removed by id and file type.
        assert file.hasNoLinks() : file;
        store.deleteIndexEntries(file.getId(), file.getFileType(), transaction);
    }

    public void unlinkName(long parentId, ByteString name) {
        assert transaction != null : "requested update on non-transactional access session";
        store.removeDeletionMarker(parentId, name, transaction);
    }

    public void writeFileEntry(FileMetadataRecord file, FileEntry entry) {
        assert transaction != null : "requested update on non-transactional access session";
        // The two writeFileEntry forms differ only in taking a record or a raw id. Both store
        // entry.getMetadata() as the file's dynamic metadata.
        tables.putDynamicFileMetadata(file.getId(), entry.getMetadata(), transaction);
    }

    public void writeFileEntry(long fileId, FileEntry entry) {
        assert transaction != null : "requested update on non-transactional access session";
        tables.putDynamicFileMetadata(fileId, entry.getMetadata(), transaction);
    }

    public void deleteFileEntry(FileMetadataRecord file) {
        assert transaction != null : "requested update on non-transactional access session";
        tables.deleteDynamicFileMetadata(file.getId(), (WriteTransaction) transaction);
    }

    public MetadataWriter getMetadataWriter() {
        // The writer getters assert a transaction even though they only return a field, so writers
        // are handed out only by sessions that can commit.
        assert transaction != null : "requested update on non-transactional access session";
        return metadataWriter;
    }

    public FileMetadataWriter getFileMetadataWriter() {
        assert transaction != null : "requested update on non-transactional access session";
        return fileMetadataWriter;
    }

    public void markFileVersion(FileMetadataRecord file, long version) {
        // Passes the file and version to the store's access-time update. unmarkFileVersion does
        // the same for ctime and mtime.
        store.updateAtime(file, version, transaction);
    }

    public void unmarkFileVersion(FileMetadataRecord file, long version) {
        store.updateCtimeAndMtime(file, version, transaction);
    }

    /**
     * Order matters here. The attributes are removed using the current file entry and error state,
     * so they must be read before the file record and the entry are deleted below.
     */
    public void deleteFileById(long id) {
        // The current entry is read with a null version, and hasFileError reads the error index
        // within this session's transaction, both before any deletion.
        fileMetadataWriter.removeAttributesById(id, tables.getFileEntry(id, null), hasFileError(id), transaction);
        // With the attributes removed, the file id index entry is deleted, and then the dynamic
        // metadata, which needs a write transaction.
        tables.deleteFileIdIndexEntry(id, transaction);
        tables.deleteDynamicFileMetadata(id, (WriteTransaction) transaction);
    }

    public void visitAccounting(AccountingVisitor visitor) {
        // Lets the visitor walk the volume's usage entries. No transaction is passed.
        store.getVolume().applyUsageEntry(visitor);
    }

    public void refresh() {
        store.refresh();
    }

    public void validateTransaction() throws ErrorResponseException {
        // Requires an ISOLATED session, because the transaction is dereferenced without a check.
        // The same holds for setTransactionVersion and addRecord.
        transaction.validate();
    }

    public void setTransactionVersion(LogSequenceNumber version) {
        transaction.setVersion(version);
    }

    public void setVolumeMode(MRCMANAGEMENT$VolumeMode mode, boolean force, int version) {
        // force and version are passed to the volume's checked mode update.
        store.getVolume().updateVolumeModeChecked(mode, force, version);
    }

    public MRCMANAGEMENT$VolumeMode getVolumeMode() {
        return store.getVolume().getVolumeMode();
    }

    public void persistAccounting() {
        // Makes the same call that starts setVolumeLimits, but with a null storage location and no
        // recount.
        store.getVolume().markAccountingLayoutCurrent(null, transaction);
    }

    public VolumeStatistics getStatistics() {
        return store.getStatistics();
    }

    public void deleteSnapshotVersion(long version) {
        // Unlike createSnapshot and deleteSnapshot, deleteSnapshotVersion and storeSnapshot act on
        // the snapshot record alone.
        store.getVolume().deleteSnapshotEntry(version, transaction);
    }

    public void storeSnapshot(MRCMANAGEMENT$VolumeSnapshot$Builder snapshot) {
        store.writeSnapshotMetadata(snapshot, transaction);
    }

    public void addRecord(DbRecordEntry entry) {
        transaction.addRecord(entry);
    }

    public int getHighestConnectionId() {
        return store.getVolume().getMaxConnectionId();
    }

    /**
     * Returns the identifier of the matching replication source connection,
     * adding a new one if there is none.
     */
    public int getOrCreateReplicationSource(String clusterUuid, ByteString sourceVolumeUuid) {
        // ConnectionMatcher is given this session. A match returns its identifier, and nothing is
        // written.
        MRCDATAMODEL$VolumeConnection connection = store.getVolume().findVolumeConnection(new ConnectionMatcher(this));
        if (connection != null) {
            return connection.getIdentifier();
        }
        // A new id is one above the highest in use: with a highest id of 4, the new connection
        // gets 5. The assertion catches a non-positive result, such as a wrapped Integer.MAX_VALUE
        // + 1.
        int connectionId = getHighestConnectionId() + 1;
        assert connectionId > 0;
        MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder location = MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.newBuilder()
                .setVolumeUuidBytes(sourceVolumeUuid);
        // The cluster uuid is optional and left unset when null. The source volume uuid is always
        // set.
        if (clusterUuid != null) {
            location.setClusterUuid(clusterUuid);
        }
        // The connection is typed as an async replication source over the PELDAVIK protocol, and
        // it is written with doPut true within this session's transaction.
        addVolumeConnection(connectionId, MRCDATAMODEL$VolumeConnection.newBuilder()
                .setConnectionType(MRCDATAMODEL$VolumeConnection$Type.ASYNC_REPLICATION_SOURCE)
                .setIdentifier(connectionId)
                .setExternalStorageLocation(MRCDATAMODEL$ExternalStorageLocation.newBuilder()
                        .setProtocol(MRCDATAMODEL$ExternalStorageLocation$Protocol.PELDAVIK)
                        .setPeldavikLocation(location))
                .build(),
                true);
        return connectionId;
    }

    public void setSequenceNumber(MRCDATAMODEL$LogSequenceNumber sequenceNumber) {
        store.getVolume().setLogSequenceNumber(transaction, sequenceNumber);
    }

    public MRCDATAMODEL$LogSequenceNumber getSequenceNumber() {
        return store.getVolume().getLogSequenceNumber();
    }

    @Override
    public void close() {
        // Idempotent: a second close, or a close after commit, does nothing, because both set
        // closed. A NON_ISOLATED session has nothing to release but is still marked closed.
        if (!closed) {
            if (transaction != null) {
                transaction.close();
            }
            closed = true;
        }
    }

    public boolean hasEntryChanged(byte[] key, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
        assert transaction != null : "non-transactional entry change check has no merit";
        // Protobuf equals compares the stored entry and the given one by value. A missing stored
        // entry counts as changed.
        MRCDATAMODEL$DirectoryTreeIndexEntry current = store.getBackend().getDirectoryTreeEntryAt(key, null, null, transaction);
        return current == null || !entry.equals(current);
    }

    public MetadataSession openTransaction(IsolationMode mode) {
        // Opens a sibling session with no release handler.
        return openSession(mode, null);
    }

    public MetadataSession openSession(IsolationMode mode, ResultHandler releaseOnCommit) {
        // The new session has its own transaction and must be committed or closed on its own.
        // Closing this session does not close it.
        assert !closed : "transaction already closed";
        return new MetadataSession(store, mode, metadataWriter, fileMetadataWriter, releaseOnCommit);
    }

    @SneakyThrows
    void checkModeTransition(MRCMANAGEMENT$VolumeMode transitionTo) {
        // Current mode ONLINE accepts only ONLINE as the target. OFFLINE and DECOMMISSIONED each
        // reject the two targets checked below and let any other target pass.
        MRCMANAGEMENT$VolumeMode currentMode = store.getVolume().getVolumeMode();
        switch (currentMode) {
        case OFFLINE:
            // From OFFLINE, a request for ONLINE gets RETRY, while DECOMMISSIONED gets an internal
            // server error.
            if (transitionTo == MRCMANAGEMENT$VolumeMode.ONLINE) {
                throw new ErrorResponseException(RPC$ErrorType.RETRY, "volume offline");
            }
            if (transitionTo == MRCMANAGEMENT$VolumeMode.DECOMMISSIONED) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "volume has been set to offline");
            }
            break;
        case DECOMMISSIONED:
            // From DECOMMISSIONED, ONLINE gets ENTITY_NOT_FOUND, and OFFLINE gets an internal
            // server error.
            if (transitionTo == MRCMANAGEMENT$VolumeMode.ONLINE) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "volume has been deleted");
            }
            if (transitionTo == MRCMANAGEMENT$VolumeMode.OFFLINE) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "volume has been set to offline");
            }
            break;
        case ONLINE:
            if (transitionTo != MRCMANAGEMENT$VolumeMode.ONLINE) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "volume not in mode " + transitionTo.toString() + " for maintenance");
            }
            break;
        default:
            // Any current mode other than these three throws, whatever the target is.
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "unknown volume mode");
        }
    }

    public boolean isInitialized() {
        return store.isInitialized();
    }

    public void writeFileVersion(long id, long version) {
        // The error state is taken at call time from this session's transaction and handed to the
        // writer. The same is done in clearFileVersion, updateFileMaps and deleteFileById.
        fileMetadataWriter.setFileError(id, version, hasFileError(id), transaction);
    }

    public void writeFileItems(long id, Collection items, boolean flag) {
        // The caller's flag is passed unchanged to the replica writers, here and in
        // removeFileItems. Neither call looks up the error state.
        fileMetadataWriter.addReplicas(id, items, flag, transaction);
    }

    public void removeFileItems(long id, List items, boolean flag) {
        fileMetadataWriter.removeReplicas(id, items, flag, transaction);
    }

    public void clearFileVersion(long id, long version) {
        fileMetadataWriter.clearFileError(id, version, hasFileError(id), transaction);
    }

    public void updateFileMaps(long id, Map oldValues, Map newValues) {
        // Old and new maps are passed together with the current error state read in this
        // transaction.
        fileMetadataWriter.updatePlacement(id, oldValues, newValues, hasFileError(id), transaction);
    }

    public void registerFile(FileMetadataRecord file) {
        metadataWriter.registerFile(file, transaction);
    }

    public void unregisterFile(FileMetadataRecord file) {
        metadataWriter.unregisterFile(file, transaction);
    }

    public void deleteFile(FileMetadataRecord file, FileEntry entry, boolean flag) {
        // Regular files must come with their dynamic entry. Other types may pass null.
        assert entry != null || file.getFileType() != FileType.FILE : "Deletion of file without dynamic metadata " + file;
        metadataWriter.deleteFile(file, entry, flag, transaction);
    }

    public void setFailureDomain(FileMetadataRecord file,
                                 GLOBALCONFIGURATION$FailureDomainType oldDomain,
                                 GLOBALCONFIGURATION$FailureDomainType newDomain) {
        // The old and new values are both handed to the writer, here and in changeGroup,
        // changeOwner and setDeleteAfterRetention.
        metadataWriter.setFailureDomain(file, oldDomain, newDomain, transaction);
    }

    public void changeGroup(FileMetadataRecord file, ByteString oldGroup, ByteString newGroup) {
        metadataWriter.changeGroup(file, oldGroup, newGroup, transaction);
    }

    public void changeOwner(FileMetadataRecord file, ByteString oldOwner, ByteString newOwner) {
        metadataWriter.changeOwner(file, oldOwner, newOwner, transaction);
    }
	public void setFileStat(FileMetadataRecord file,
                            boolean setSize,
                            boolean setTimestamp,
                            MRCLOWLEVEL$Stat stat) {
        metadataWriter.setFileStat(file, setSize, setTimestamp, stat, transaction);
    }
	public void setDeleteAfterRetention(FileMetadataRecord file,
                                 boolean hadFlag,
                                 boolean hasFlag) {
        metadataWriter.setDeleteAfterRetention(file, hadFlag, hasFlag, transaction);
    }

    public void detachFile(FileMetadataRecord file) {
        metadataWriter.detachFile(file, transaction);
    }
    public void detachFileAttributes(FileMetadataRecord file, FileEntry entry) {
        metadataWriter.detachFileAttributes(file, entry, transaction);
    }
    public void attachFile(FileMetadataRecord file) {
        metadataWriter.attachFile(file, transaction);
    }
    public void attachFileAttributes(FileMetadataRecord file, FileEntry entry) {
        metadataWriter.attachFileAttributes(file, entry, transaction);
    }

    public void addFileBlocks(FileMetadataRecord file, FileEntry entry,
            long oldSizeBytes, Collection blocks) {
        // The file's size before the change is passed with the new blocks.
        metadataWriter.addFileBlocks(file, entry, oldSizeBytes, blocks, transaction);
    }
	public void refreshFile(FileMetadataRecord file) {
        metadataWriter.refreshFile(file, transaction);
    }

    public void writeFileAttributes(FileMetadataRecord file, FileEntry entry) {
        fileMetadataWriter.writeAttributes(file, entry, transaction);
    }
    public void setFileFlagForId(long id, boolean allFlagsSet) {
        // Passes allFlagsSet to the writer's catch-up-required update for the id.
        fileMetadataWriter.setCatchUpRequired(id, allFlagsSet, transaction);
    }
    public void writeFileAttributesById(
            long id, FileEntry entry, boolean removeOld) {
        fileMetadataWriter.writeAttributesById(id, entry, removeOld, transaction);
    }

    public Set getVolumeIds() {
		// These four volume-level getters ask the store directly, without the transaction.
		return store.getVolumeIds();
	}
	public boolean isMaintenance() {
		return store.isMaintenance();
	}
	public boolean isWritable() {
		return store.isWritable();
	}
	public boolean isConsistent() {
		return store.isConsistent();
	}

    /**
     * True for a mirrored volume (the target of a mirror connection): it takes its changes from
     * the mirror source only, so clients may read but not change it, and no access times are kept.
     */
    public boolean isAccessible() {
        return store.isMirrored();
    }

    /** Id of the volume's snapshots directory (the root under which snapshots appear). */
    public long getSnapshotRootId() {
        return store.getSnapshotsDirectoryId(transaction);
    }

    /** Records a client access to the volume (seconds); stored at most once a minute. */
    public void recordAccessTime(long nowSeconds) {
        store.getVolume().updateLastAtime(nowSeconds, transaction);
    }

    /** Marks a file whose last link is gone as deleted at the current snapshot version. */
    public void updateFileSnapshot(FileMetadataRecord file) {
        // Only the first unlink records a version, so an already-set deleted-at version is kept.
        // The change is made on the record object only and is not written here.
        if (!file.isDeletedAtSnapshot()) {
            file.setDeletedAtSnapshotVersion(getSnapshotVersion());
        }
    }

    /** The mode a new file gets: the volume policy's override if set, else the requested one. */
    public int getFileCreateMode(int requestedMode) {
        return store.getMaxFileCount(requestedMode);
    }

    /** The mode a new directory gets: the volume policy's override if set, else the requested one. */
    public int getDirectoryCreateMode(int requestedMode) {
        return store.getMaxCapacity(requestedMode);
    }

    public PolicyContext getPolicyEngine() {
        return store.getPolicyEngine();
    }

    public boolean hasFileError(long fileId) {
        // Reads the error index within this session's transaction. writeFileVersion,
        // clearFileVersion, updateFileMaps and deleteFileById hand the result to the writer.
        return tables.hasErrorDetails(fileId, transaction);
    }

    public MRCDATAMODEL$FileErrorDetails getFileErrorDetails(long fileId) {
        return tables.getErrorDetails(fileId, transaction);
    }

    public DirectoryTreeIterator readRawValue(byte[] key) {
        return tables.getErrorDetailsIterator(key, transaction);
    }

    public void recordFileError(long id, final MRCDATAMODEL$FileErrorDetails$ErrorCode code,
            final long timestampSeconds, String details) {
        // Builds the details from the code, the time in seconds and the text, and stores them
        // under the id. details must not be null, since generated protobuf setters throw
        // NullPointerException on null.
        ErrorDetailsIndex.put(id, MRCDATAMODEL$FileErrorDetails.newBuilder()
                .setErrorCode(code)
                .setTimestampS(timestampSeconds)
                .setDetails(details)
                .build(), transaction);
    }

    public void clearFileError(long id) {
        // Needs a write transaction, so the session's transaction is cast.
        ErrorDetailsIndex.remove(id, (WriteTransaction) transaction);
    }

    /**
     * A new session over the same volume, bound to the given transaction attempt (legacy snapshot
     * deletion retries each step in a fresh session).
     */
    public MetadataSession newSession(IsolationMode mode, com.peldavik.foundation.transaction.Transaction attempt) {
        return openTransaction(mode);
    }

    /**
     * The directory tree entry of a (versioned) key: null if its value cannot be read. A tombstone
     * marks a deleted name; an entry that only links the file id (its metadata lives in the file
     * id index) counts as moved.
     */
    public com.peldavik.metadata.store.keyvalue.accounting.VersionedEntry toVersionedEntry(
            com.peldavik.database.cursor.CursorEntry entry) {
        byte[] key = entry.getKey();
        MRCDATAMODEL$DirectoryTreeIndexEntry value;
        try {
            // A value that fails to parse gives null instead of an exception, so callers must
            // expect null.
            value = entry.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
        } catch (RuntimeException e) {
            return null;
        }
        // Parent, name and version all come from the key, and the name is taken without the
        // version.
        long parentId = com.peldavik.metadata.index.DirectoryTreeIndexKeys.parseParentId(key);
        ByteString name = com.peldavik.metadata.index.DirectoryTreeIndexKeys.parseNameWithoutVersion(key);
        // Embedded metadata is decoded from the entry itself. A positive file id instead loads the
        // file by id, which may give null. Otherwise there is no metadata.
        FileMetadataRecord metadata = value.hasMetadata()
                ? FileMetadataRecord.fromDirectoryTreeIndexEntry(value, key, parentId, name, getVolumeUuid(),
                        getVolumeName())
                : value.getFileId() > 0 ? getFileById(value.getFileId()) : null;
        // A tombstone is an entry marked deleted, or one with neither metadata nor a positive file
        // id. No metadata with fileId 0 gives tombstone true and moved false. No metadata with
        // fileId 9 gives moved true and tombstone only if marked deleted.
        boolean tombstone = value.getDeleted() || (!value.hasMetadata() && value.getFileId() <= 0);
        return new com.peldavik.metadata.store.keyvalue.accounting.VersionedEntry(parentId, name,
                com.peldavik.metadata.index.DirectoryTreeIndexKeys.parseVersion(key), metadata, tombstone,
                !value.hasMetadata() && value.getFileId() > 0, key);
    }

    /**
     * Re-keys a newer version of a name to the given (older) version, so that it stays visible to
     * the snapshots the version it supersedes was kept for.
     */
    public void moveEntry(com.peldavik.metadata.store.keyvalue.accounting.VersionedEntry entry, long version,
            com.peldavik.database.cursor.CursorEntry cursorEntry) {
        // The value is copied unchanged, and only the key changes.
        MRCDATAMODEL$DirectoryTreeIndexEntry value =
                cursorEntry.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
        // The new key is written before the old one is removed, both through methods that assert
        // an ISOLATED session. For example, name x under parent 5 at version 12 moved to version 8
        // writes (5, x, 8) and deletes (5, x, 12).
        putDirectoryEntryByKey(com.peldavik.metadata.index.DirectoryTreeIndexKeys.makeVersionedKey(
                entry.getParentId(), entry.getFileName(), version), value);
        removeKey(cursorEntry.getKey());
    }
}
