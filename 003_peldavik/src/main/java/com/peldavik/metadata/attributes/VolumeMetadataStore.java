/*
 * Keeps the metadata of one volume in two database indexes: a directory tree index with one row
 * per (parent id, name), optionally keyed with an inline version, and a file id index keyed by
 * file id that holds backlinks and, for moved or hard-linked files, the file metadata itself. Most
 * write paths branch on the volume's directory tree key type (WITH_INLINE_VERSION_2X or
 * NO_INLINE_VERSION) and its snapshot type (CHECKPOINT_BASED or LEGACY), which decide whether keys
 * carry a version and whether old rows are deleted or marked. A lifecycle state moves from
 * INSTANTIATED through initialize() to INITIALIZED, and close() sets CLOSED. While an initial
 * mirror checkpoint is pending, entry points that open sessions or transactions fail with a RETRY
 * error unless the instance was built for preprocessing. Replica-set, mirror-version and
 * start/stop requests go to the BackendManager, and the policy getters read settings built by
 * setPolicy or setPolicyEngine.
 */
package com.peldavik.metadata.attributes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.database.rocksdb.ROCKSDB_DATABASE_INFO;
import com.peldavik.database.store.AccountingStore;
import com.peldavik.db.stats.locking.LockHolder;
import com.peldavik.database.transaction.IndexLocation;
import com.peldavik.database.transaction.IndexSpecList;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.database.transaction.WriteTransaction;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataLocation;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.TenantMetadata;
import com.peldavik.metadata.accounting.AccountingSink;
import com.peldavik.metadata.attributes.storage.AccountingKeyParser;
import com.peldavik.metadata.attributes.backend.BackendManager;
import com.peldavik.metadata.attributes.storage.ResultConsumer;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.metadata.attributes.storage.FileEntryIterator;
import com.peldavik.metadata.attributes.storage.UsageStore;
import com.peldavik.metadata.attributes.storage.FileIdIndexIterator;
import com.peldavik.metadata.attributes.backend.LogPosition;
import com.peldavik.metadata.attributes.storage.RecoveryRange;
import com.peldavik.metadata.attributes.backend.TimestampField;
import com.peldavik.metadata.attributes.backend.TimestampUpdate;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeEntries;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.metadata.attributes.storage.tree.DirectoryTreeRecord;
import com.peldavik.metadata.mirror.VolumeMirror;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.snapshots.SnapshotReference;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation;
import com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection$Type;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.proto.POLICIESDATAMODEL$OrdinaryUserPrivilegePolicy;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;
import com.peldavik.db.stats.VolumeStatistics;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Exposes all metadata related operations on one Peldavik volume.
 */
public class VolumeMetadataStore {

    /**
     * Sets up a new volume's root directory. Indexes are registered into one IndexSpecList, the
     * root record (id 1, stamped with the current time, given owner, group, mode and ACL) is
     * built, the database indexes are initialized, the root rows are written under parent 0 with
     * the volume name as entry name, and the same spec list is handed to initializeVolume last.
     * The root's rows must exist before initializeVolume runs, and the spec list must already hold
     * both the accounting indexes and the root registration when it is passed on.
     */
    public static void createRootMetadata(
            VolumeStore store,
            ByteString volumeName,
            ByteString ownerId,
            ByteString groupId,
            ByteString tenantId,
            int mode,
            GlobalTypes$AccessControlList acl,
            Collection deviceIds) {
        // One spec list collects the accounting indexes and the root registration, so
        // initializeVolume later sees every index the volume needs.
        IndexSpecList indexSpecs = new IndexSpecList();
        VolumeAccounting.registerIndexes(indexSpecs);
        // The root is registered with id 1; resolvePath and getParentId treat id 1 as the root as
        // well.
        AccountingKeyParser.registerRoot(1L, indexSpecs);
        // The creation time comes from TimeSync in milliseconds and is used as the root's
        // timestamp.
        long now = TimeSync.getMillisFromMicros();
        FileMetadataRecord root = FileMetadataRecord.createDirectory(tenantId,
                volumeName, 0L, ByteString.EMPTY, 1L, now,
                ownerId, groupId, mode, 0L, acl);
        // Indexes are initialized before any row is written, since storeMetadataIndexes writes
        // into them right away.
        store.getDatabaseAccessor().initializeIndexes();
        VolumeMetadataStore.storeMetadataIndexes(store.getDatabaseAccessor(), root, volumeName, indexSpecs);
        store.initializeVolume(indexSpecs, deviceIds);
    }

    /**
     * Factory for a store over an existing volume: it builds the VolumeAccounting from the store's
     * database accessor, the given indexes and the accounting sink, then returns an instance in
     * state INSTANTIATED that is not a preprocessing copy. initialize() or startMirroredVolume()
     * must run before the volume state is loaded. The mirror may be null; the instance then counts
     * as not mirrored and stopMirroring does nothing.
     */
    public static VolumeMetadataStore create(long deviceId,
                                             ByteString volumeUuid,
                                             ByteString tenantId,
                                             VolumeStore volumeStore,
                                             VolumeAttributesIndex volumeAttributesIndex,
                                             UsageStore fileIdIndex,
                                             VolumeSnapshotIndex volumeSnapshotIndex,
                                             AccountingSink accountingSink,
                                             TenantMetadata tenantMetadata,
                                             VolumeMirror volumeMirror, SnapshotReference snapshot) {
        VolumeAccounting accounting = new VolumeAccounting(
                volumeUuid, volumeStore.getDatabaseAccessor(), volumeAttributesIndex, fileIdIndex,
                volumeSnapshotIndex, accountingSink);
        return new VolumeMetadataStore(deviceId, tenantId, volumeStore, accounting, volumeMirror, snapshot, false, LifecycleState.INSTANTIATED, tenantMetadata);
    }

    /**
     * Returns a second instance over the same store, accounting, mirror and tenant metadata, with
     * preprocessing set and no snapshot reference. On this copy checkInitialCheckpointDone never
     * throws, so it can work while the initial checkpoint is still pending, and close() must not
     * be called on it (it asserts against that). The copy takes the current lifecycle state by
     * value and gets its own directory tree index and read/write helpers; later state changes on
     * either instance are not seen by the other.
     */
    public VolumeMetadataStore forPreprocessing() {
        return new VolumeMetadataStore(deviceId, tenantId, store, volume, mirroringManager, null, true, state, tenantMetadata);
    }

    /**
     * Device this volume instance belongs to; used in log messages only within this class.
     */
    final long deviceId;
    /**
     * Database accessor taken from the store in the constructor; nearly every read and write goes
     * through it.
     */
    private final DatabaseAccessor backend;
    /**
     * Also taken from the store; handles replica sets, mirror versions, recovery points and
     * start/stop requests.
     */
    private final BackendManager backendManager;
    private final VolumeStore store;
    /**
     * Volume accounting shared with any preprocessing copy; it holds snapshot version, snapshot
     * type, key type, volume mode and counts, and reloadFromStore refreshes them.
     */
    final VolumeAccounting volume;
    /**
     * Null when the volume has no mirror; stopMirroring and isMirrorConnected check for that.
     */
    private final VolumeMirror mirroringManager;
    /**
     * Per-instance helper that yields the snapshots directory id; close() and flushMirror() call
     * its invalidate().
     */
    private final DirectoryTreeIndex dirTreeIndex;
    final TenantMetadata tenantMetadata;
    /**
     * True only on copies made by forPreprocessing; it disables the pending-checkpoint check.
     */
    private final boolean preprocessing;
    /**
     * Attached to the backend manager in initialize() when non-null; null on preprocessing copies.
     */
    private final SnapshotReference snapshotRef;
    private final ReadHelper readHelper;
    private final WriteHelper writeHelper;

    /** Names of the system extended attributes start with this (see fileops.SystemAttribute). */
    public static final ByteString SYSTEM_XATTR_PREFIX = ByteString.copyFromUtf8("system.");

    /**
     * Tenant id as given; the constructor asserts it is non-empty and caches its UTF-8 string in
     * tenantIdString.
     */
    private final ByteString tenantId;
    private final String tenantIdString;
    /**
     * Lifecycle state, volatile so isClosed and isInitialized see changes made under the
     * synchronized initialize() and close().
     */
    private volatile LifecycleState state;
    /**
     * Set through setInitialCheckpointPending; while true, sessions, transactions and closeAll
     * fail with RETRY on non-preprocessing instances.
     */
    private boolean initialCheckpointPending;
    /**
     * Starts true when a mirror is supplied and becomes false once stopMirroring succeeds;
     * isWritable requires it to be false.
     */
    private boolean mirrored;

    /**
     * Prefix "peldavik." as bytes, built once.
     */
    public static final ByteString PELDAVIK_PREFIX = ByteString.copyFromUtf8("peldavik.");

    /**
     * Returned by getVolumeConfiguration; while null the default configuration instance is
     * returned instead.
     */
    private VOLUMECONFIGURATION$VolumeConfiguration volumeConfiguration;
    /**
     * Set only by setPolicyEngine; getPolicyEngine asserts it is non-null.
     */
    private PolicyContext policyEngine;
    /**
     * Read by the chown, chgrp, setuid, denied-group and mode getters, so setPolicy or
     * setPolicyEngine must have run before any of them.
     */
    private UserPrivilegeSettings policySettings;

    /**
     * Wires the instance from the store: backend and backend manager come from the VolumeStore,
     * the directory tree index and both helpers are new per instance, and mirrored is derived from
     * whether a mirror was passed. The tenant id must be non-empty; this is only checked when
     * assertions are enabled.
     */
    VolumeMetadataStore(long deviceId,
                        ByteString tenantId,
                        VolumeStore store,
                        VolumeAccounting volumeAccounting,
                        VolumeMirror volumeMirror,
                        SnapshotReference snapshotReference,
                        boolean preprocessing,
                        LifecycleState state,
                        TenantMetadata tenantMetadata) {
        this.deviceId = deviceId;
        this.tenantId = tenantId;
        // The string form is computed once so getTenantIdString does not decode on each call.
        this.tenantIdString = tenantId.toStringUtf8();
        this.store = store;
        this.backend = store.getDatabaseAccessor();
        this.backendManager = store.getBackendManager();
        this.mirroringManager = volumeMirror;
        this.volume = volumeAccounting;
        this.snapshotRef = snapshotReference;
        this.preprocessing = preprocessing;
        this.state = state;
        this.dirTreeIndex = new DirectoryTreeIndex(tenantId, this);
        this.mirrored = volumeMirror != null;
        this.tenantMetadata = tenantMetadata;
        // ReadHelper and WriteHelper both work on the same VolumeAccounting as this instance and
        // are passed to every MetadataSession created here.
        this.readHelper = new ReadHelper(volumeAccounting);
        this.writeHelper = new WriteHelper(volumeAccounting);

        assert !tenantId.isEmpty() : "Empty tenant id for volume";
    }

    /**
     * Guard used by session and transaction entry points: when the initial checkpoint is still
     * pending and this is not a preprocessing copy, it throws an ErrorResponseException of type
     * RETRY naming the volume uuid. SneakyThrows lets callers raise this checked exception without
     * declaring it.
     */
    @SneakyThrows
    private void checkInitialCheckpointDone() {
        if(initialCheckpointPending && !preprocessing) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY, "Volume %s is still preprocessing the initial checkpoint from its mirror source", volume.getVolumeUuid().toStringUtf8());
        }
    }

    /**
     * Each call makes a new MetadataSession sharing this store and its helpers; it fails with
     * RETRY while the initial checkpoint is pending.
     */
    public MetadataSession createOperation(IsolationMode isolationMode, ResultHandler resultHandler) {
        checkInitialCheckpointDone();
        return new MetadataSession(this, isolationMode, readHelper, writeHelper, resultHandler);
    }

    /**
     * Same as createOperation but passes a volume mode to the session.
     */
    public MetadataSession createOperationWithMode(IsolationMode isolationMode, MRCMANAGEMENT$VolumeMode mode, ResultHandler resultHandler) {
        checkInitialCheckpointDone();
        return new MetadataSession(this, isolationMode, mode, readHelper, writeHelper, resultHandler);
    }
    /**
     * Opens a read transaction on the backend; a null result handler is replaced with the NullSink
     * instance so the backend always gets a handler.
     */
    public ReadTransaction openRootDirectory(ResultHandler resultHandler) {
        checkInitialCheckpointDone();
        return backend.openReadTransaction(null == resultHandler ? NullSink.getInstance() : resultHandler);
    }

    /**
     * Reads the latest record of a file id with no log position and no transaction. A
     * TransactionAbortException is reported to ErrorReporter and rethrown wrapped in a
     * RuntimeException, so callers see an unchecked failure.
     */
    public FileMetadataRecord getMetadata(long id) {
        try {
            if(false) {
                throw (TransactionAbortException) null;
            }
            return backend.getFileMetadata(id, null, null);
        } catch(TransactionAbortException e) {
            ErrorReporter.report(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null log sequence number asks the backend for the latest state rather than a past one.
     */
    public FileMetadataRecord getMetadataById(long fileId, ReadTransaction rtx) {
        return getMetadataAtLsn(fileId, (LogSequenceNumber) null, rtx);
    }

    public FileMetadataRecord getMetadataAtLsn(long fileId, LogSequenceNumber lsn, ReadTransaction rtx) {
        return backend.getFileMetadata(fileId, lsn, rtx);
    }

    /**
     * Looks up the entry name below directoryId. A version of 0 on inline-version keys means the
     * current snapshot version (see createMetadataEntryImpl). Unlike createMetadataEntryOverwrite
     * it passes overwrite=false to the backend lookup.
     */
    public FileMetadataRecord createMetadataEntry(
            long directoryId, ByteString name, long version,
            LogSequenceNumber lsn, Long fileId,
            ReadTransaction readTxn) {
        return createMetadataEntryImpl(directoryId, name, version, lsn, fileId, false, readTxn);
    }

    /**
     * Identical to createMetadataEntry except that overwrite=true is passed to
     * getFileByIdAndParent.
     */
    public FileMetadataRecord createMetadataEntryOverwrite(
            long directoryId, ByteString name, long version,
            LogSequenceNumber lsn, Long fileId,
            ReadTransaction readTxn) {
        return createMetadataEntryImpl(directoryId, name, version, lsn, fileId, true, readTxn);
    }

    /**
     * Looks up an entry and adjusts snapshot roots. On inline-version keys a version of 0 is
     * replaced with the current snapshot version, and then the LSN must be null. If the found
     * record is not deleted, has id 1 and sits directly below the snapshots directory, it is a
     * snapshot root linked by restoreRootMetadata, and its snapshot version is set from the
     * snapshot whose uuid equals the entry name. Example: name "s1" under the snapshots directory
     * yields record 1; snapshot s1 has version 7, so the record gets snapshot version 7. A missing
     * snapshot throws ENOENT.
     */
    @SneakyThrows
    private FileMetadataRecord createMetadataEntryImpl(
            long directoryId, ByteString name, long version,
            LogSequenceNumber lsn, Long fileId, boolean overwrite,
            ReadTransaction readTxn) {
        if (backend.getDirectoryTreeKeyType() == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X && version == 0) {
            // default to snapshot version
            assert lsn == null;
            version = volume.getSnapshotVersion();
        }
        FileMetadataRecord newFile = backend.getFileByIdAndParent(
                directoryId, name, version, lsn, fileId, readTxn, overwrite);
        // The snapshots directory id is looked up only when the first three conditions hold, so
        // ordinary lookups skip it.
        if (newFile != null
                && newFile.getDeletedByRpcRequestId() == null
                && newFile.getId() == 1L
                && directoryId == dirTreeIndex.getSnapshotsDirectoryId(readTxn)) {
            // root of a snapshot below the snapshots directory: use the snapshot's version
            MRCMANAGEMENT$VolumeSnapshot snapshot = volume.getSnapshotByUuid(name);
            if(snapshot == null) {
                throw new ErrorResponseException(
                        RpcChecks.posixError(
                                RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                                "Snapshot " + name.toStringUtf8()
                                + " not found, please delete snapshot directory manually"));
            }
            // The returned record is changed in place; it is not written back here.
            newFile.setSnapshotVersion(snapshot.getVersion());
        }

        return newFile;
    }

    /**
     * Create a metadata row with the given parameters.
     *
     * <p>Unlike {@link #createMetadataEntry} this will not set the version to the
     * current snapshot version when {@code version} is zero.
     */
    public FileMetadataRecord createMetadataEntryRaw(
            long directoryId, ByteString name, long version,
            LogSequenceNumber lsn, Long fileId, ReadTransaction readTxn) {
        // The version is passed through unchanged, even 0, and the snapshot-root adjustment of
        // createMetadataEntryImpl is not applied.
        return backend.getFileByIdAndParent(directoryId, name, version, lsn, fileId, readTxn, false);
    }


    /**
     * Reads the dynamic (per-file) metadata up to the given log position, outside any transaction.
     */
    public FileEntry getDynamicMetadata(long fileId, LogSequenceNumber lsn) {
        return backend.getFileEntry(fileId, lsn);
    }

    /**
     * Reads dynamic metadata within the given transaction via readFileEntry.
     */
    public FileEntry getDynamicMetadataWithRef(long fileId, LogSequenceNumber maxLsn, ReadTransaction readTxn) {
        return backend.readFileEntry(fileId, maxLsn, readTxn);
    }

    /**
     * Like getDynamicMetadataWithRef but uses the backend's version-based lookup
     * getFileEntryByVersion.
     */
    public FileEntry getDynamicMetadataDirect(long fileId, LogSequenceNumber maxLsn, ReadTransaction readTxn) {
        return backend.getFileEntryByVersion(fileId, maxLsn, readTxn);
    }

    /**
     * The entries of directory fileNodeId from the cursor key on (null: from its first entry), at
     * most size of them, as of the snapshot version. The cursor key must belong to the directory.
     * Legacy snapshots take no log position.
     */
    public EntryIterator writeDataBlock(long fileNodeId,
                                        LogSequenceNumber lsn,
                                        byte[] dataBlockKey,
                                        int size,
                                        long snapshotVersion) {
        // A cursor key from a previous page is checked to belong to the same directory before it
        // is used as the lower bound.
        if (dataBlockKey != null) {
            IndexKeys.checkDataBlockKey(fileNodeId, dataBlockKey);
        }
        // the directory's rows are those keyed by its id: [id, id + 1)
        byte[] fromKey = dataBlockKey != null ? dataBlockKey : FileIdKeys.toKey(fileNodeId);
        // The upper bound is the key of the next id, so the scan stops before rows of directory
        // fileNodeId + 1. Example: directory 5 with no cursor scans from key(5) up to, but not
        // including, key(6).
        byte[] toKey = FileIdKeys.toKey(fileNodeId + 1);

        // Checkpoint-based volumes read through a log position; legacy volumes use the versioned
        // directory tree iterator and take no position. Any other type raises
        // IllegalArgumentException.
        VersioningMode snapshotType = volume.getSnapshotType();
        switch(snapshotType) {
            case CHECKPOINT_BASED:
                return backend.getDirectoryEntryIterator(lsn, tenantId, fromKey, toKey, size, snapshotVersion);
            case LEGACY:
                assert null == lsn;
                return backend.getDirectoryTreeEntryIterator(tenantId, fromKey, toKey, size, snapshotVersion);
            default:
                throw new IllegalArgumentException("Unknown snapshot type: " + snapshotType);
        }
    }

    /**
     * Scans between the two given keys as lower and upper bounds at the volume's current snapshot
     * version. Unlike writeDataBlock, no key is checked against a directory, and checkpoint-based
     * volumes get a null log position, meaning the latest state.
     */
    public EntryIterator writeDataBlockAtCurrentVersion(byte[] headerKey, byte[] dataBlockKey, int size) {
        long snapshotVersion = volume.getSnapshotVersion();
        VersioningMode snapshotType = volume.getSnapshotType();
        switch(snapshotType) {
            case CHECKPOINT_BASED:
                return backend.getDirectoryEntryIterator(null, tenantId, headerKey, dataBlockKey, size, snapshotVersion);
            case LEGACY:
                return backend.getDirectoryTreeEntryIterator(tenantId, headerKey, dataBlockKey, size, snapshotVersion);
            default:
                throw new IllegalArgumentException("Unknown snapshot type: " + snapshotType);
        }
    }

    /**
     * Hands the lease request to the backend's file entry iterator unchanged.
     */
    public FileEntryIterator createLeaseHandle(long fileNodeId, boolean writeLease, long minValid, LockHolder leaseOwner) {
        return backend.getFileEntryIterator(fileNodeId, writeLease, minValid, leaseOwner);
    }

    /**
     * Passes this volume's accounting along with the consumer, so the backend iterator can use the
     * volume while mapping results.
     */
    public FileIdIndexIterator getIndexEntry(long fileNodeId, long version, ResultConsumer chunkMapper) {
        return backend.getFileIdIndexIteratorWithConsumer(fileNodeId, version, volume, chunkMapper);
    }

    public FileIdIndexIterator getIndexEntryForId(long fileId, long version) {
        return backend.getFileIdIndexIterator(fileId, version);
    }

    /**
     * Reading by raw key also fails with RETRY while the initial checkpoint is pending, unlike
     * most other reads in this class.
     */
    MRCDATAMODEL$FileIdIndexEntry getFileIdIndexEntryByKey(byte[] key, ReadTransaction readTransaction) {
        checkInitialCheckpointDone();
        return backend.getFileIdIndexEntry(key, readTransaction);
    }

    /**
     * Iterates file id rows from a handle. A handle id of 0 means start from the beginning and is
     * sent as a null handle; any other id is sent as its 8-byte big-endian form, e.g. 258 becomes
     * 00 00 00 00 00 00 01 02. Negative ids fail the assertion.
     */
    public EntryIterator writeVersionedData(LogSequenceNumber lsn, long handleId) {
        assert handleId >= 0;
        byte[] handle;
        if(handleId == 0) {
            handle = null;
        } else {
            handle = Longs.toByteArray(handleId);
        }
        return backend.getFileIdIterator(lsn, tenantId, handle);
    }

    /**
     * Returns 0 for root directory.
     */
    public long getParentId(long id, ReadTransaction
            readTransaction) throws ErrorResponseException {
        // Id 1 is the root, whose parent is the virtual id 0 under which storeMetadataIndexes
        // writes the root row.
        if(id == 1L) {
            return 0;
        } else {
            // The parent is only returned when the file id entry has exactly one backlink. A
            // missing entry, no backlink, or several hard links all end in an IO_ERROR, since no
            // single parent exists.
            MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(id, readTransaction);
            if (entry != null && entry.getParentIdCount() == 1) {
                return entry.getParentId(0);
            }

            throw new ErrorResponseException(
                    RPC$ErrorType.IO_ERROR, "corrupted metadata: cannot retrieve parent ID of directory " + id);
        }
    }

    /**
     * Resolves every component of a path and returns one record per component. For a path inside a
     * snapshot the version and log position come from that snapshot, and the snapshot prefix is
     * stripped. The walk starts at parent 0 (component 0, the volume name, resolves to the root id
     * 1) and each found id becomes the next parent. Example: "vol/a/b" looks up vol under 0, a
     * under 1, then b under a's id. The array always has one slot per component; a null slot and
     * all slots after it mean that component could not be resolved.
     */
    @SneakyThrows
    public FileMetadataRecord[] resolvePath(FilePath path, Long requestId, ReadTransaction readTxn) {
        // The version and log position must be taken from the full path, because
        // getInnerSnapshotPath removes the snapshot name they depend on.
        long snapshotVersion = getVersionForPath(path);
        LogSequenceNumber snapshottedAt = getSnapshotLogSequence(path);
        FilePath innerPath = getInnerSnapshotPath(path);
        // the snapshots directory inside a snapshot cannot be resolved
        if(innerPath == null) {
            throw new ErrorResponseException(
                    RpcChecks.posixError(
                            RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                            ".snapshots not available on snapshot"));
        }

        long parentId = 0;
        // Slots are left null by default, so a break leaves every later component unresolved.
        FileMetadataRecord[] entries = new FileMetadataRecord[innerPath.getComponentCount()];

        for(int i = 0; i < entries.length; ++i) {
            FileMetadataRecord result = createMetadataEntry(
                    parentId, innerPath.getComponent(i), snapshotVersion, snapshottedAt, requestId, readTxn);
            entries[i] = result;
            if(result == null) {
                break;
            } else if (result.getDeletedByRpcRequestId() != null &&
                    !result.getDeletedByRpcRequestId().equals(requestId)) {
                // The entry was deleted by an operation of another RPC.
                // Stop resolving the path
                entries[i] = null;
                break;
            }

            // Continue descending unless the current entry was found as the final entry
            // in the path
            parentId = result.getId();
            // A non-file directory in the middle of the path clears its slot too. Example:
            // "vol/f/x" with f a file gives [root, null, null]; a file as the last component is
            // kept.
            if (i < entries.length - 1 && result.getFileType() != FileType.DIRECTORY) {
                entries[i] = null;
                break;
            }
        }

        return entries;
    }

    /**
     * Adds the backlink (directoryId, fileName) to a file's file id entry and returns whether the
     * entry existed. If the entry has names but no metadata yet, the metadata is copied from the
     * directory tree row of the first backlink, and that row is rewritten as a pure link carrying
     * only the file id. The link count is set to the number of names after adding. Returns false
     * when the file id entry is missing or the first backlink's row has no metadata, writing
     * nothing in those cases.
     */
    boolean linkFileInDirectory(long fileId, long directoryId, ByteString fileName, int directoryTreeId, ReadTransaction readTxn) {
        MRCDATAMODEL$FileIdIndexEntry fileIndexEntry = backend.getFileIdIndexEntryById(fileId, readTxn);
        if(null == fileIndexEntry) {
            return false;
        }

        MRCDATAMODEL$FileIdIndexEntry$Builder updateEntry = null;
        if (!fileIndexEntry.hasMetadata() && fileIndexEntry.getFileNameCount() > 0) {
            // we have files that have all metadata in the dir tree that we need
            // to move into the file index entry
            MRCDATAMODEL$DirectoryTreeIndexEntry dirEntry = backend.readDirectoryTreeEntry(directoryTreeId, fileIndexEntry.getParentId(0), fileIndexEntry.getFileName(0), readTxn);
            if (dirEntry == null || !dirEntry.hasMetadata()) {
                return false;
            }
            // The metadata is copied into the builder before the row is stripped, so nothing is
            // lost if the row write happens first.
            updateEntry = fileIndexEntry.toBuilder();
            updateEntry.setMetadata(dirEntry.getMetadata());

            // now we push the file id to the union entry and store it at the old location
            backend.writeDirectoryTreeEntry(directoryTreeId, fileIndexEntry.getParentId(0), fileIndexEntry.getFileName(0),
                    dirEntry.toBuilder().setFileId(fileId).clearMetadata().build(), readTxn);
        }

        // scan for existing link
        if (!containsLink(fileIndexEntry, fileName, directoryId)) {
            if(updateEntry == null) {
                updateEntry = fileIndexEntry.toBuilder();
            }
            assert updateEntry.hasMetadata();
            // nlinks follows the number of names: an entry with one name that gains one ends with
            // nlinks 2.
            updateEntry.addParentId(directoryId)
                    .addFileName(fileName)
                    .getMetadataBuilder().getPosixAttrsBuilder().setNlinks(updateEntry.getFileNameCount());
        }
        // Nothing is written when the entry already had metadata and the link was already present.
        if (updateEntry != null) {
            backend.putFileIdIndexEntry(fileId, updateEntry.build(), readTxn);
        }
        return true;
    }

    /**
     * Records the link (parentId, name) for inode in the file id index and returns false when the
     * caller has to reload the metadata, true otherwise. With no entry yet, a backlink-only entry
     * is created (directories with version 1). Otherwise the backlink is added if missing, and
     * either the stored metadata is reconciled with inode, or, when the entry had no metadata and
     * now has two names, the metadata moves from the directory tree into the file id entry.
     */
    boolean addLinkToFile(FileMetadataRecord inode, long parentId, ByteString name, int treeId, ReadTransaction readTxn) {
        long fileId = inode.getId();
        MRCDATAMODEL$FileIdIndexEntry fileIndexEntry = backend.getFileIdIndexEntryById(fileId, readTxn);
        if(fileIndexEntry == null) {
            MRCDATAMODEL$FileIdIndexEntry newEntry;
            if (inode.getFileType() == FileType.DIRECTORY) {
                // A new directory entry carries version 1; plain files get a backlink without a
                // version.
                newEntry = IndexEntryFactory.directoryFileIdEntry(parentId, name, 1L);
            } else {
                newEntry = IndexEntryFactory.fileIdEntry(parentId, name);
            }
            backend.putFileIdIndexEntry(fileId, newEntry, readTxn);
            return true;
        } else {
            boolean reloadRequired = false;
            MRCDATAMODEL$FileIdIndexEntry$Builder updateEntry = fileIndexEntry.toBuilder();
            if (!containsLink(fileIndexEntry, name, parentId)) {
                updateEntry.addParentId(parentId).addFileName(name);
            }

            if (fileIndexEntry.hasMetadata()) {
                FileMetadataRecord oldInode = FileMetadataRecord.fromFileIdIndexEntry(fileIndexEntry, null, inode.getVolumeUuid(), inode.getVolumeName());
                // The given inode wins when the stored metadata belongs to another id or has an
                // older access time. Example: stored atime 100, given atime 120, so the given
                // metadata replaces it with nlinks set to the name count.
                if (oldInode.getId() != fileId || inode.getAtimeS() > oldInode.getAtimeS()) {
                    // info in file id entry is outdated. Replace with the metadata we know is newer
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Overriding file metadata from file id index (v:%s, fid:%d, parentId:%d, name:%s) %s with metadata from director tree index %s",
                            inode.getVolumeName().toStringUtf8(), fileId, parentId, name.toStringUtf8(), oldInode, inode);
                    inode.setNlinks(updateEntry.getFileNameCount());
                    updateEntry.setMetadata(inode.toFileMetadata());
                } else if (!inode.toFileMetadata().equals(oldInode.toFileMetadata())) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Overriding file metadata from directory tree id index (v:%s, fid:%d, parentId:%d, name:%s) %s",
                            inode.getVolumeName().toStringUtf8(), fileId, parentId, name.toStringUtf8(), inode);

                    // but keep nlinks up to date
                    if (oldInode.getNlinks() != updateEntry.getFileNameCount()) {
                        oldInode.setNlinks(updateEntry.getFileNameCount());
                        updateEntry.setMetadata(oldInode.toFileMetadata());
                    }
                }
                // Either way the caller's inode may now differ from the stored metadata, so a
                // reload is requested.
                reloadRequired = true;
            } else if (updateEntry.getFileNameCount() > 1) {
                // Without stored metadata, more than one name is only valid as exactly two, the
                // old link plus the new one; three names raise IllegalArgumentException.
                Preconditions.checkArgument(updateEntry.getFileNameCount() == 2, "Metadata %s should have already moved to fid index", inode);
                long otherParentId = fileIndexEntry.getParentId(0);
                ByteString otherName = fileIndexEntry.getFileName(0);

                assert parentId != otherParentId || !name.equals(otherName) : "link must not exist already";
                // move the inode info here
                putDirectoryTreeEntry(treeId, otherParentId, otherName, MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder().setFileId(fileId).build(), readTxn);
                // ... and add the updated metadata here
                inode.setNlinks(updateEntry.getFileNameCount());
                updateEntry.setMetadata(inode.toFileMetadata());
                reloadRequired = true;
            }

            // The entry is written even when neither the backlinks nor the metadata changed.
            backend.putFileIdIndexEntry(fileId, updateEntry.build(), readTxn);
            return !reloadRequired;
        }
    }

    /**
     * Checks that the directory tree row (parentId, name) points at fileId, either as a link
     * carrying the file id or as a row holding metadata with that id. On inline-version keys the
     * row is read at the version its link was written at; otherwise version 1 is used. A missing
     * row yields false.
     */
    boolean hasDirectoryLink(long parentId, ByteString name, long fileId, ReadTransaction readTxn) {
        // Versioned keys hold the row at the version its link was written at.
        long version = volume.getInlineVersion() == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X
                ? getVersionForLink(parentId, name, readTxn) : 1;
        MRCDATAMODEL$DirectoryTreeIndexEntry dirEntry = DirectoryTreeEntries.orElse(backend.getDirectoryTreeEntry(parentId, name, version, readTxn), null);
        return dirEntry != null && (dirEntry.getFileId() == fileId || dirEntry.getMetadataOrBuilder().getPosixAttrsOrBuilder().getId() == fileId);
    }

    /**
     * Reads the file id entry and applies hasObsoleteFields; a missing entry yields false.
     */
    boolean hasObsoleteMetadata(long fileId, ReadTransaction readTxn) {
        return hasObsoleteFields(backend.getFileIdIndexEntryById(fileId, readTxn));
    }

    /**
     * True only when the file id entry exists and lists exactly this directory and name pair.
     */
    boolean hasLinkFromEntry(long fileId, ByteString name, long directoryId, ReadTransaction readTxn) {
        return containsLink(backend.getFileIdIndexEntryById(fileId, readTxn), name, directoryId);
    }

    /**
     * Drops the obsolete file name and parent id fields from the stored metadata and returns true
     * only when it wrote; an entry without them, or no entry, leaves the database untouched.
     */
    boolean clearObsoleteFields(long fileId, ReadTransaction readTxn) {
        MRCDATAMODEL$FileIdIndexEntry fileIndexEntry = backend.getFileIdIndexEntryById(fileId, readTxn);
        if (!hasObsoleteFields(fileIndexEntry)) {
            // no work
            return false;
        } else {
            MRCDATAMODEL$FileIdIndexEntry$Builder entryBuilder = fileIndexEntry.toBuilder();
            entryBuilder.getMetadataBuilder().clearOBSOLETEFileName().clearOBSOLETEParentFileId();
            backend.putFileIdIndexEntry(fileId, entryBuilder.build(), readTxn);
            return true;
        }
    }

    /**
     * Appends the backlink (parentId, name) when it is missing and returns true only in that case.
     * A missing entry is started empty. The link count is kept only when the entry carries
     * metadata (a posix id above 0), and the obsolete name and parent fields are dropped in the
     * same write. Example: one backlink plus this one gives nlinks 2.
     */
    boolean addLinkIfMissing(long fileId, ByteString name, long parentId, ReadTransaction readTxn) {
        MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(fileId, readTxn);
        if (!containsLink(entry, name, parentId)) {
            MRCDATAMODEL$FileIdIndexEntry$Builder builder = entry == null ? MRCDATAMODEL$FileIdIndexEntry.newBuilder() : entry.toBuilder();
            builder.addParentId(parentId).addFileName(name);
            if (builder.getMetadata().getPosixAttrs().getId() > 0) {
                // keep the link count of the metadata up to date
                builder.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(builder.getParentIdCount());
            }
            // drop the obsolete fields
            if (hasObsoleteFields(entry)) {
                builder.getMetadataBuilder().clearOBSOLETEFileName().clearOBSOLETEParentFileId();
            }
            backend.putFileIdIndexEntry(fileId, builder.build(), readTxn);
            return true;
        }

        return false;
    }

    /**
     * Removes the backlink (directoryId, name) and returns false when it is absent, including when
     * no entry exists. With a single backlink the whole file id entry is deleted, including any
     * metadata it holds. Otherwise both lists are rebuilt without the matching pair, the link
     * count follows when metadata is present, and the obsolete fields are cleared. Example: links
     * (5,"a") and (7,"b"); removing (5,"a") leaves (7,"b") with nlinks 1.
     */
    boolean removeLink(long fileId, ByteString name, long directoryId, ReadTransaction readTxn) {
        MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(fileId, readTxn);

        if (!containsLink(entry, name, directoryId)) {
            return false;
        } else if (entry.getParentIdCount() == 1) {
            backend.deleteFileIdIndexEntry(fileId, readTxn);
            return true;
        } else {
            MRCDATAMODEL$FileIdIndexEntry$Builder updated = entry.toBuilder();
            updated.clearFileName().clearParentId();
            // Parent ids and names are parallel lists at the same index; a pair is dropped only
            // when both its directory and its name match, and the others keep their order.
            for (int i = 0; i < entry.getParentIdCount(); i++) {
                if (entry.getParentId(i) != directoryId || !entry.getFileName(i).equals(name)) {
                    updated.addParentId(entry.getParentId(i)).addFileName(entry.getFileName(i));
                }
            }

            if (updated.getMetadata().getPosixAttrs().getId() > 0) {
                // keep the link count of the metadata up to date
                updated.getMetadataBuilder().getPosixAttrsBuilder().setNlinks(updated.getParentIdCount());
            }

            if (hasObsoleteFields(entry)) {
                updated.getMetadataBuilder().clearOBSOLETEFileName().clearOBSOLETEParentFileId();
            }
            backend.putFileIdIndexEntry(fileId, updated.build(), readTxn);
            return true;
        }
    }

    /**
     * A null entry counts as having no obsolete fields, so callers can pass the result of a lookup
     * that found nothing.
     */
    static boolean hasObsoleteFields(MRCDATAMODEL$FileIdIndexEntry fileIdIndexEntry) {
        if(fileIdIndexEntry == null) {
            return false;
        }
        return fileIdIndexEntry.getMetadata().hasOBSOLETEFileName() || fileIdIndexEntry.getMetadata().hasOBSOLETEParentFileId();
    }

    /**
     * Scans the parallel parent id and name lists for a pair matching both values; a null entry
     * never contains a link.
     */
    static boolean containsLink(MRCDATAMODEL$FileIdIndexEntry fileIndexEntry, ByteString name, long parentId) {
        if(fileIndexEntry == null) {
            return false;
        }

        for (int i = 0; i < fileIndexEntry.getParentIdCount(); i++) {
            if (fileIndexEntry.getParentId(i) == parentId && fileIndexEntry.getFileName(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a new root-level entry: a directory tree row under parent 0 holding the full metadata
     * and creating request id, then a file id entry with the single backlink (0, fileName). The
     * record must not have a location yet. Both writes go into the given transaction, and each is
     * followed by a trace line.
     */
    private static void storeMetadataIndexes(
            DatabaseAccessor backend,
            FileMetadataRecord metadata,
            ByteString fileName,
            WriteTransaction writeTx) {
        assert metadata.getMetadataLocation() == MetadataLocation.UNKNOWN;
        backend.putDirectoryTreeEntry(
                0L,
                fileName,
                IndexEntryFactory.directoryTreeEntry(metadata.toFileMetadata(), metadata.getCreatedByRpcRequestId()),
                writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateDirectoryTreeIndex");
        MRCDATAMODEL$FileIdIndexEntry entryForFileIdIndex =
                IndexEntryFactory.fileIdEntry(0L, fileName);

        backend.putFileIdIndexEntry(metadata.getId(), entryForFileIdIndex, writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateFileIdIndex");
    }

    /**
     * Writes a new entry at (parentId, name) on unversioned directory tree keys. The directory
     * tree row holds the full metadata; the file id entry holds only the backlink, and for
     * directories also the version. Dynamic metadata is written only when present and non-empty,
     * and only files may carry it. The record must not have a location yet and may have at most
     * one link.
     */
    void storeMetadata(FileMetadataRecord metadata, FileEntry dynamicMetadata, long parentId,
                                   ByteString name,
                                   long version,
                                   WriteTransaction writeTx) {
        assert metadata.getMetadataLocation() == MetadataLocation.UNKNOWN;
        assert metadata.getFileNames().size() <= 1 : "Too many links to store at the DIR TREE INDEX: " +
                                           metadata;

        MRCDATAMODEL$DirectoryTreeIndexEntry entryForDirTreeIndex =
                IndexEntryFactory.directoryTreeEntry(metadata.toFileMetadata(), metadata.getCreatedByRpcRequestId());
        backend.putDirectoryTreeEntry(
                parentId,
                name,
                entryForDirTreeIndex,
                writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateDirectoryTreeIndex");

        // Only directories record a version in their backlink entry; files get a plain backlink.
        MRCDATAMODEL$FileIdIndexEntry entryForFileIdIndex =
                metadata.getFileType() == FileType.DIRECTORY
                        ? IndexEntryFactory.directoryFileIdEntry(parentId, name, version)
                        : IndexEntryFactory.fileIdEntry(parentId, name);

        backend.putFileIdIndexEntry(metadata.getId(), entryForFileIdIndex, writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateFileIdIndex");

        // Empty dynamic metadata writes nothing, so a missing dynamic row and an empty one look
        // the same to readers.
        if (dynamicMetadata != null && !dynamicMetadata.isEmpty()) {
            assert metadata.getFileType() == FileType.FILE : "Unexpected dynamic metadata - only files contain dynamic file metadata: " + metadata;
            backend.putDynamicFileMetadata(metadata.getId(), dynamicMetadata.getMetadata(), writeTx);
            RequestTrace.logLine("VolumeBackend:storeMetadata:updateDynamicMetadata");
        }
    }

    /**
     * Versioned counterpart of storeMetadata: the directory tree row is written under (parentId,
     * name, version), and the file id entry is a versioned backlink for every file type. The
     * deleted flag is passed as TRUE only when hasDeleted is set, and as null otherwise, so false
     * is never stored.
     */
    void storeMetadataWithDeleted(FileMetadataRecord metadata, FileEntry dynamicMetadata, long parentId,
                                   ByteString name,
                                   long version,
                                   boolean hasDeleted,
                                   WriteTransaction writeTx) {
        assert metadata.getMetadataLocation() == MetadataLocation.UNKNOWN;

        MRCDATAMODEL$DirectoryTreeIndexEntry entryForDirTreeIndex =
                IndexEntryFactory.directoryTreeEntryWithDeleted(metadata.toFileMetadata(), metadata.getCreatedByRpcRequestId(), hasDeleted ? Boolean.TRUE : null);
        backend.putDirectoryTreeEntryWithVersion(
                parentId,
                name,
                version,
                entryForDirTreeIndex,
                writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateDirectoryTreeIndex");

        MRCDATAMODEL$FileIdIndexEntry entryForFileIdIndex =
                IndexEntryFactory.versionedFileIdEntry(parentId, name, version);

        backend.putFileIdIndexEntry(metadata.getId(), entryForFileIdIndex, writeTx);
        RequestTrace.logLine("VolumeBackend:storeMetadata:updateFileIdIndex");

        if (dynamicMetadata != null && !dynamicMetadata.isEmpty()) {
            assert metadata.getFileType() == FileType.FILE;
            backend.putDynamicFileMetadata(metadata.getId(), dynamicMetadata.getMetadata(), writeTx);
            RequestTrace.logLine("VolumeBackend:storeMetadata:updateDynamicMetadata");
        }
    }

    /**
     * Writes a versioned entry while keeping an existing deleted flag. For versions above 1 the
     * current row at that version is read, and a row with deleted=true makes the new row deleted
     * as well; versions 0 and 1 skip the read.
     */
    private void storeMetadataChecked(FileMetadataRecord metadata, FileEntry dynamicMetadata, long
            parentId, ByteString fileName, long version, ReadTransaction readTransaction) {
        // keep the deleted flag of an existing entry
        boolean hasDeleted = false;
        if(version > 1) {
            MRCDATAMODEL$DirectoryTreeIndexEntry oldEntry =
                    backend.getDirectoryTreeIndexEntry(
                            parentId,
                            fileName,
                            version,
                            readTransaction);
            if (null != oldEntry && oldEntry.hasDeleted() && oldEntry.getDeleted()) {
                hasDeleted = true;
            }
        }
        storeMetadataWithDeleted(metadata, dynamicMetadata, parentId, fileName, version, hasDeleted, readTransaction);

    }

    /**
     * Reads a row from the directory tree index named by its id rather than the backend's default
     * one.
     */
    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeEntry(int directoryTreeId,
                                                                      long parentId,
                                                                      ByteString name,
                                                                      ReadTransaction readTx) {
        return backend.readDirectoryTreeEntry(directoryTreeId, parentId, name, readTx);
    }

    /**
     * Writes a row to the directory tree index named by its id.
     */
    public void putDirectoryTreeEntry(int directoryTreeId,
                                      long parentId,
                                      ByteString name,
                                      MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry,
                                      ReadTransaction readTx) {
        backend.writeDirectoryTreeEntry(directoryTreeId, parentId, name, indexEntry, readTx);
    }

    /**
     * Stores a new entry at the current snapshot version, with the write path chosen by the
     * volume's key type: inline-version keys go through storeMetadataChecked, which keeps a
     * deleted flag, and unversioned keys through storeMetadata. Other key types raise
     * UnsupportedOperationException.
     */
    public void storeMetadataVersioned(
            FileMetadataRecord metadata, FileEntry dynamicMetadata, long parentId,
            ByteString name, ReadTransaction rtx) {
        DirectoryTreeKeyType keyType = volume.getInlineVersion();
        long version = volume.getSnapshotVersion();
        switch(keyType) {
            case WITH_INLINE_VERSION_2X:
                storeMetadataChecked(metadata, dynamicMetadata, parentId, name, version, rtx);
                return;
            case NO_INLINE_VERSION:
                storeMetadata(metadata, dynamicMetadata, parentId, name, version, rtx);
                return;
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    /**
     * Stores a new entry without a snapshot version, with the key type read from the backend.
     * Inline-version keys are written at version 0 with no deleted flag; unversioned keys use
     * storeMetadata, where the snapshot version only ends up in a directory's backlink.
     */
    void storeMetadataUnversioned(
            FileMetadataRecord metadata, FileEntry dynamicMetadata, long parentId,
            ByteString name, WriteTransaction wtx) {
        DirectoryTreeKeyType keyType = backend.getDirectoryTreeKeyType();
        switch(keyType) {
            case WITH_INLINE_VERSION_2X:
                storeMetadataWithDeleted(metadata,
                        dynamicMetadata,
                        parentId,
                        name,
                        0,
                        false,
                        wtx);
                break;
            case NO_INLINE_VERSION:
                storeMetadata(metadata,
                        dynamicMetadata,
                        parentId,
                        name,
                        volume.getSnapshotVersion(),
                        wtx);
                break;
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    /**
     * Writes updateInode's metadata at the location inode currently has. If the metadata lives in
     * the file id index, the file id entry is rebuilt (inline-version keys also store file name
     * and parent id in the obsolete fields) and non-empty dynamic metadata is written. Otherwise
     * the directory tree row of inode's parent and name is rewritten: inline-version keys keep the
     * row version decoded from inode's index key, and unversioned keys go through
     * storeMetadataVersioned.
     */
    public void updateMetadataLinks(FileMetadataRecord inode, FileMetadataRecord updateInode, FileEntry dynamicMetadata, ReadTransaction rtx) {
        if (inode.getMetadataLocation() == MetadataLocation.FILE_ID_INDEX) {
            MRCDATAMODEL$FileIdIndexEntry entry = null;
            DirectoryTreeKeyType keyType = volume.getInlineVersion();
            switch(keyType) {
                case WITH_INLINE_VERSION_2X: {
                    MRCDATAMODEL$FileMetadata$Builder mdModifier = updateInode.toFileMetadata().toBuilder();
                    mdModifier.setOBSOLETEFileName(updateInode.getFileName());
                    mdModifier.setOBSOLETEParentFileId(updateInode.getParentId());
                    entry = IndexEntryFactory.fileIdEntryWithMetadata(mdModifier.build());
                    break;
                }
                case NO_INLINE_VERSION: {
                    entry = updateInode.toFileIdIndexEntry();
                    break;
                }
            }

            // Entries are only written for the two handled key types; for any other type only the
            // dynamic metadata can be written.
            if(entry != null) {
                backend.putFileIdIndexEntry(updateInode.getId(), entry, rtx);
            }

            if (dynamicMetadata != null && !dynamicMetadata.isEmpty()) {
                assert updateInode.getFileType() == FileType.FILE;
                backend.putDynamicFileMetadata(updateInode.getId(), dynamicMetadata.getMetadata(), rtx);
            }
        } else {
            assert inode.getFileNames().size() <= 1 : "Too many links to store at the DIR TREE INDEX: " + inode;

            DirectoryTreeKeyType keyType = volume.getInlineVersion();
            long parentId = inode.getParentId();
            ByteString name = inode.getFileName();
            switch(keyType) {
                case WITH_INLINE_VERSION_2X: {
                    storeMetadataChecked(updateInode,
                            dynamicMetadata,
                            parentId,
                            name,
                            IndexKeys.getRowVersion(inode.getIndexKey()),
                            rtx);
                    break;
                }
                case NO_INLINE_VERSION: {
                    storeMetadataVersioned(updateInode,
                            dynamicMetadata,
                            parentId,
                            name, rtx);
                    break;
                }
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
        }
    }

    /**
     * Moves a record's metadata from the directory tree index to the file id index. The row at the
     * record's key is replaced by a link holding the file id and creating request id, the full
     * metadata goes into the file id entry (inline-version keys add name and parent in the
     * obsolete fields), and the record is switched to FILE_ID_INDEX in memory. Unknown key types
     * throw before anything is written.
     */
    void deleteMetadataEntries(FileMetadataRecord metadata, WriteTransaction writeTx) {
        MRCDATAMODEL$DirectoryTreeIndexEntry entry = IndexEntryFactory.fileIdLink(metadata.getId(), metadata.getCreatedByRpcRequestId());
        MRCDATAMODEL$FileIdIndexEntry fileIndexEntry;
        DirectoryTreeKeyType keyType = backend.getDirectoryTreeKeyType();
        switch(keyType) {
            case WITH_INLINE_VERSION_2X: {
                MRCDATAMODEL$FileMetadata$Builder modifier = metadata.toFileMetadata().toBuilder();
                modifier.setOBSOLETEFileName(metadata.getFileName());
                modifier.setOBSOLETEParentFileId(metadata.getParentId());
                fileIndexEntry = IndexEntryFactory.fileIdEntryWithMetadata(modifier.build());
                break;
            }
            case NO_INLINE_VERSION: {
                fileIndexEntry = metadata.toFileIdIndexEntry();
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown key type " + keyType);
        }

        backend.putDirectoryTreeEntryByKey(metadata.getIndexKey(), entry, writeTx);
        backend.putFileIdIndexEntry(metadata.getId(), fileIndexEntry, writeTx);
        metadata.moveToFileIdIndex();
    }

    /**
     * Points every directory tree link of inode at updateInode's id, then writes updateInode's
     * file id entry and dynamic metadata. Only unversioned keys are supported, dynamic metadata
     * must be given, and updateInode's link count must equal inode's number of backlinks. Example:
     * backlinks (3,"a") and (9,"b") produce two link rows carrying the new id.
     */
    void updateBacklinks(FileMetadataRecord inode, FileMetadataRecord updateInode, FileEntry dynamicMetadata, WriteTransaction writeTx) {
        assert backend.getDirectoryTreeKeyType() == DirectoryTreeKeyType.NO_INLINE_VERSION;
        assert dynamicMetadata != null;

        List<Long> parentIds = inode.getParentIds();
        List<ByteString> names = inode.getFileNames();

        assert parentIds.size() == names.size() : "Inconsistent backlinks: " + inode;
        assert updateInode.getNlinks() == parentIds.size() : "Inconsistent link count " + updateInode.getNlinks() + ": oldInode=" + inode;

        Iterator<Long> parentIdIt = parentIds.iterator();
        Iterator<ByteString> nameIt = names.iterator();
        while (parentIdIt.hasNext()) {
            long id = parentIdIt.next();
            ByteString name = nameIt.next();

            backend.putDirectoryTreeEntryByKey(IndexKeys.directoryTreeKey(id, name),
                    IndexEntryFactory.fileIdLink(updateInode.getId(), updateInode.getCreatedByRpcRequestId()),
                    writeTx);
        }

        backend.putFileIdIndexEntryByKey(FileIdKeys.toKey(updateInode.getId()), updateInode.toFileIdIndexEntry(), writeTx);
        backend.putDynamicFileMetadata(updateInode.getId(), dynamicMetadata.getMetadata(), writeTx);
    }

    /**
     * Adds a hard link (parentId, fileName) to an existing file. Metadata still in the directory
     * tree is first moved to the file id index, since a row holding metadata can serve only one
     * name. Inline-version keys write a versioned link row at the current snapshot version and
     * raise the in-memory link count; unversioned keys write an unversioned row and record the
     * backlink on the record.
     */
    public void addLink(FileMetadataRecord metadata, long parentId, ByteString fileName, Long requestId, WriteTransaction writeTx) {
        assert metadata.getMetadataLocation() != MetadataLocation.UNKNOWN;
        if (metadata.getMetadataLocation() != MetadataLocation.FILE_ID_INDEX) {
            deleteMetadataEntries(metadata, writeTx);
        }

        DirectoryTreeKeyType keyType = backend.getDirectoryTreeKeyType();
        // Version 1 is only a default; unversioned keys never use it.
        long version = 1;
        if(keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X) {
            version = volume.getSnapshotVersion();
        }

        MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry = IndexEntryFactory.fileIdLink(metadata.getId(), requestId);

        switch (backend.getDirectoryTreeKeyType()) {
            case WITH_INLINE_VERSION_2X:
                backend.putDirectoryTreeEntryWithVersion(parentId, fileName, version, indexEntry, writeTx);
                metadata.setNlinks(metadata.getNlinks() + 1);
                break;
            case NO_INLINE_VERSION:
                backend.putDirectoryTreeEntry(parentId, fileName, indexEntry, writeTx);
                metadata.addHardLink(parentId, fileName);
                break;
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    /**
     * Moves the directory tree link of the inode from the old to the new location.
     */
    public void linkEntry(FileMetadataRecord inode, long oldDirId, ByteString oldEntryName, long newDirId, ByteString newEntryName,
                               Long requestId, ReadTransaction rtx) {
        VersioningMode snapshotType = volume.getSnapshotType();
        DirectoryTreeKeyType keyType = volume.getInlineVersion();
        assert keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X
                || keyType == DirectoryTreeKeyType.NO_INLINE_VERSION;
        // The old link's version is looked up on inline-version keys; oldDirId 0 (the root's
        // parent) keeps version 1.
        long version = 1;
        if(keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X && oldDirId != 0) {
            version = getVersionForLink(oldDirId, oldEntryName, rtx);
        }
        // the old location is either marked with the request id or removed
        if(requestId != null) {
            MRCDATAMODEL$DirectoryTreeIndexEntry movedEntry = IndexEntryFactory.movedEntry(inode, requestId.longValue());
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    backend.putDirectoryTreeEntryWithVersion(oldDirId, oldEntryName, version, movedEntry, rtx);
                    break;
                case NO_INLINE_VERSION:
                    assert snapshotType != VersioningMode.LEGACY;
                    backend.putDirectoryTreeEntry(oldDirId, oldEntryName, movedEntry, rtx);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
        } else {
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    backend.deleteDirectoryTreeEntryWithVersion(oldDirId, oldEntryName, version, rtx);
                    break;
                case NO_INLINE_VERSION:
                    assert snapshotType != VersioningMode.LEGACY;
                    backend.deleteDirectoryTreeEntry(oldDirId, oldEntryName, rtx);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
        }
        // Only unversioned keys keep backlinks on the record itself, so only they update the
        // in-memory hard link list.
        if(keyType == DirectoryTreeKeyType.NO_INLINE_VERSION) {
            inode.replaceHardLink(oldDirId, oldEntryName, newDirId, newEntryName);
        } else {
            assert keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X : "Unexpected key type: " + keyType;
        }
        switch(snapshotType) {
            case CHECKPOINT_BASED:
                // On checkpoint-based volumes with any snapshot, a non-directory whose metadata is
                // in the directory tree is switched to FILE_ID_INDEX and its metadata is written
                // to the file id index. The final step then sees FILE_ID_INDEX and writes a link
                // row at the new location instead of a metadata row.
                if (volume.hasAnySnapshot() && inode.getFileType() != FileType.DIRECTORY
                        && inode.getMetadataLocation() == MetadataLocation.DIRECTORY_TREE_INDEX) {
                    inode.moveToFileIdIndex();
                    MRCDATAMODEL$FileIdIndexEntry fileIndexEntry;
                    switch(keyType) {
                        case WITH_INLINE_VERSION_2X: {
                            MRCDATAMODEL$FileMetadata$Builder mdModifier = inode.toFileMetadata().toBuilder();
                            mdModifier.setOBSOLETEFileName(inode.getFileName());
                            mdModifier.setOBSOLETEParentFileId(inode.getParentId());
                            fileIndexEntry = IndexEntryFactory.fileIdEntryWithMetadata(mdModifier.build());
                            break;
                        }
                        case NO_INLINE_VERSION:
                            fileIndexEntry = inode.toFileIdIndexEntry();
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown key type: " + keyType);
                    }
                    backend.putFileIdIndexEntry(inode.getId(), fileIndexEntry, rtx);
                }
                break;
            case LEGACY:
                break;
            default:
                throw new UnsupportedOperationException("Unknown snapshot type: " + snapshotType);
        }
        // A record still in the directory tree gets the new row key and a backlink to the new
        // location; the metadata row itself is not written here. On inline-version keys the new
        // key and backlink reuse the old link's version.
        if (inode.getMetadataLocation() == MetadataLocation.DIRECTORY_TREE_INDEX) {
            assert inode.getFileNames().size() <= 1 : "Too many links to store at the DIR TREE INDEX: " + inode;
            byte[] key;
            MRCDATAMODEL$FileIdIndexEntry fileIndexEntry;
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    key = IndexKeys.versionedDirectoryTreeKey(newDirId, newEntryName, version);
                    fileIndexEntry = IndexEntryFactory.versionedFileIdEntry(newDirId, newEntryName, version);
                    break;
                case NO_INLINE_VERSION:
                    key = IndexKeys.directoryTreeKey(newDirId, newEntryName);
                    fileIndexEntry = inode.getFileType() == FileType.DIRECTORY
                            ? IndexEntryFactory.directoryFileIdEntry(newDirId, newEntryName, getVolume().getSnapshotVersion())
                            : IndexEntryFactory.fileIdEntry(newDirId, newEntryName);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
            inode.setDirectoryIndexKey(key);
            backend.putFileIdIndexEntry(inode.getId(), fileIndexEntry, rtx);
        } else {
            // The new location gets a pure link row with no request id; inline-version keys reuse
            // the old link's version.
            assert inode.getMetadataLocation() == MetadataLocation.FILE_ID_INDEX;
            MRCDATAMODEL$DirectoryTreeIndexEntry linkEntry = IndexEntryFactory.fileIdLink(inode.getId(), null);
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    backend.putDirectoryTreeEntryWithVersion(newDirId, newEntryName, version, linkEntry, rtx);
                    break;
                case NO_INLINE_VERSION:
                    backend.putDirectoryTreeEntry(newDirId, newEntryName, linkEntry, rtx);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
        }
    }

    /**
     * Removes the directory tree entry, if it is marked as deleted by a request.
     */
    public void removeDeletionMarker(long dirId, ByteString entryName, ReadTransaction rtx) {
        VersioningMode snapshotType = volume.getSnapshotType();
        DirectoryTreeKeyType keyType = volume.getInlineVersion();
        assert keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X
                || keyType == DirectoryTreeKeyType.NO_INLINE_VERSION;
        // Version 0 is used for unversioned keys and for entries under parent 0; inline-version
        // keys otherwise use the link's recorded version.
        long version = 0;
        if(keyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X && dirId != 0) {
            version = getVersionForLink(dirId, entryName, rtx);
        }
        MRCDATAMODEL$DirectoryTreeIndexEntry entry = backend.getDirectoryTreeEntry(dirId, entryName, version, rtx);
        // A deletedByRpcRequestId of 0 means the row is not marked, and such rows, like missing
        // ones, are left alone.
        if (entry != null && entry.getDeletedByRpcRequestId() != 0) {
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    backend.deleteDirectoryTreeEntryWithVersion(dirId, entryName, version, rtx);
                    break;
                case NO_INLINE_VERSION:
                    assert snapshotType != VersioningMode.LEGACY;
                    backend.deleteDirectoryTreeEntry(dirId, entryName, rtx);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
        }
    }

    /**
     * Stamps a deleted-at snapshot version on a backlink-only file id entry. An entry that holds
     * metadata is rejected with IllegalArgumentException.
     */
    void markDeletedAtSnapshotVersion(long fileId, long snapshotVersion, ReadTransaction rtx) {
        MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(fileId, rtx);
        Preconditions.checkArgument(!entry.hasMetadata(),
                "file id %s does not point to a directory backlink file id index entry %s", fileId, entry);
        MRCDATAMODEL$FileIdIndexEntry updated = entry.toBuilder().setDeletedAtSnapshotVersion(snapshotVersion).build();
        backend.putFileIdIndexEntry(fileId, updated, rtx);
    }

    /**
     * Removes the link dirId/entryName of oldDirInode. Inline-version keys first look up the
     * link's row version, and unversioned keys drop the backlink from the record. Checkpoint-based
     * volumes delete the row when no request id is given, or replace it with a moved marker
     * carrying the request id; non-directories are then switched to FILE_ID_INDEX in memory.
     * Legacy volumes decide per version whether to delete or mark the row, and whether to add a
     * current-version marker. Unknown snapshot types throw INTERNAL_SERVER_ERROR.
     */
    @SneakyThrows
    public void unlinkEntry(FileMetadataRecord oldDirInode, long dirId, ByteString entryName, boolean hasDeleted, Long requestId,
                            ReadTransaction rtx) {
        long requestVersion = volume.getSnapshotVersion();
        final VersioningMode snapshotType = volume.getSnapshotType();
        final DirectoryTreeKeyType dirtreeKeyType = volume.getInlineVersion();
        long entryVersion = 1;
        switch(dirtreeKeyType) {
            case WITH_INLINE_VERSION_2X:
                entryVersion = getVersionForLink(dirId, entryName, rtx);
                break;
            case NO_INLINE_VERSION:
                oldDirInode.removeHardLink(dirId, entryName);
                break;
            default:
                throw new UnsupportedOperationException("Unknown key type: " + dirtreeKeyType);
        }

        switch(snapshotType) {
            case CHECKPOINT_BASED:
                if(requestId == null) {
                    switch(dirtreeKeyType) {
                        case WITH_INLINE_VERSION_2X:
                            backend.deleteDirectoryTreeEntryWithVersion(dirId, entryName, entryVersion, rtx);
                            oldDirInode.setNlinks(oldDirInode.getNlinks() - 1);
                            break;
                        case NO_INLINE_VERSION:
                            backend.deleteDirectoryTreeEntry(dirId, entryName, rtx);
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown key type: " + dirtreeKeyType);
                    }
                } else {
                    switch(dirtreeKeyType) {
                        case WITH_INLINE_VERSION_2X:
                            // The link count is lowered before the marker is built, so the marker
                            // carries the reduced count.
                            oldDirInode.setNlinks(oldDirInode.getNlinks() - 1);
                            MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry =
                                    IndexEntryFactory.movedEntry(oldDirInode, requestId.longValue());

                            backend.putDirectoryTreeEntryWithVersion(dirId, entryName, entryVersion, indexEntry, rtx);
                            break;
                        case NO_INLINE_VERSION:
                            MRCDATAMODEL$DirectoryTreeIndexEntry entry =
                                    IndexEntryFactory.movedEntry(oldDirInode, requestId.longValue());
                            backend.putDirectoryTreeEntry(dirId, entryName, entry, rtx);
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown key type: " + dirtreeKeyType);
                    }
                }
                // Only the record's location changes here; no file id entry is written in this
                // method.
                if (oldDirInode.getFileType() != FileType.DIRECTORY && oldDirInode.getMetadataLocation() != MetadataLocation.FILE_ID_INDEX) {
                    oldDirInode.moveToFileIdIndex();
                }
                break;
            case LEGACY: {
                assert dirtreeKeyType == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X;
                // The row at the current request version tells whether this name is already marked
                // deleted at that version.
                MRCDATAMODEL$DirectoryTreeIndexEntry lastEntry = backend.getDirectoryTreeIndexEntry(dirId, entryName, requestVersion, rtx);
                final boolean isCurrentVersion = entryVersion == requestVersion;
                boolean alreadyDeleted = lastEntry != null && lastEntry.hasDeleted() ? lastEntry.getDeleted() : false;
                // A current-version marker is needed when the caller gives no deleted flag and the
                // link row is older than the current version, or the row at the current version is
                // already deleted. Example: request version 5, link row at 3, hasDeleted false: no
                // row is deleted and a marker is written at 5.
                boolean insertCurrentVersion = !hasDeleted && (!isCurrentVersion || alreadyDeleted);
                // Rows are only removed or marked when the link was written at the current
                // version, or when the caller passes hasDeleted. Example: link row at 5 with
                // request version 5 deletes or marks the row at version 5.
                if(isCurrentVersion || hasDeleted) {
                    long deleteVersion = requestVersion;
                    long prevVersion = 0;
                    // For an older link row with hasDeleted set, the row at the link's own version
                    // is the one removed, and the name's recorded deleted version is read as
                    // prevVersion.
                    if(!isCurrentVersion) {
                        deleteVersion = entryVersion;
                        prevVersion = backend.getDeletedVersionOrDefault(
                                oldDirInode.getVolumeUuid(),
                                dirId,
                                entryName,
                                rtx);
                    }
                    oldDirInode.setNlinks(oldDirInode.getNlinks() - 1);
                    if(requestId != null) {
                        MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry =
                                IndexEntryFactory.movedEntry(oldDirInode, requestId.longValue());
                        backend.putDirectoryTreeEntryWithVersion(dirId, entryName, deleteVersion, indexEntry, rtx);
                    } else {
                        backend.deleteDirectoryTreeEntryWithVersion(dirId, entryName, deleteVersion, rtx);
                    }
                    if (oldDirInode.getFileType() != FileType.DIRECTORY && oldDirInode.getMetadataLocation() != MetadataLocation.FILE_ID_INDEX) {
                        oldDirInode.moveToFileIdIndex();
                    }
                    // prevVersion is non-zero only for older link rows; when it lies beyond the
                    // removed version, that later row is deleted as well. Example: deleteVersion 3
                    // and prevVersion 4 also delete the row at 4.
                    if(prevVersion > deleteVersion) {
                        backend.deleteDirectoryTreeEntryWithVersion(dirId, entryName, prevVersion, rtx);
                    }
                }
                if(insertCurrentVersion) {
                    // current version has moved ahead, insert entry so we can read the latest version
                    backend.putDirectoryTreeEntryWithVersion(
                            dirId, entryName, requestVersion, IndexEntryFactory.currentVersionMarker(), rtx);
                }
                break;
            }
            default:
                throw new ErrorResponseException(
                        RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        String.format(
                                "Unknown snapshot type %s for volume %s",
                                snapshotType,
                                volume.getVolumeUuid().toStringUtf8()));

        }
    }

    /**
     * Rewrites existing metadata in place at the record's stored index key and never creates it:
     * records without a location throw. Directory tree rows are rebuilt from the record; on legacy
     * volumes with a snapshot version above 1 an existing deleted flag is kept. File id entries
     * are rebuilt, with inline-version keys adding name and parent in the obsolete fields.
     */
    @SneakyThrows
    public void updateMetadata(FileMetadataRecord newMetadata, ReadTransaction rtx) {
        if (newMetadata.getMetadataLocation() == MetadataLocation.UNKNOWN) {
            throw new UnsupportedOperationException("Can't use updateMetadata to create metadata of " +
                    getVolumeNameBytes().toStringUtf8() + ":" + newMetadata.getParentId() + "/" + newMetadata.getFileName());
        }

        if (newMetadata.getMetadataLocation() == MetadataLocation.DIRECTORY_TREE_INDEX) {
            // Null leaves the deleted field unset in the new row; only TRUE is ever passed.
            Boolean hasDeleted = null;
            VersioningMode snapshotType = volume.getSnapshotType();
            switch(snapshotType) {
                case CHECKPOINT_BASED:
                    break;
                case LEGACY:
                    // preserve the hasDeleted flag to not drop it on insertion
                    if (volume.getSnapshotVersion() > 1) {
                        MRCDATAMODEL$DirectoryTreeIndexEntry oldEntry =
                                backend.getDirectoryTreeEntryByKey(
                                        newMetadata.getIndexKey(), rtx);
                        if (null != oldEntry && oldEntry.hasDeleted() && oldEntry.getDeleted()) {
                            hasDeleted = true;
                        }
                    }
                    break;
                default:
                    throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                            String.format("Unknown snapshot type %s for volume %s",
                                    snapshotType,
                                    volume.getVolumeUuid().toStringUtf8()));
            }
            MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry =
                    IndexEntryFactory.directoryTreeEntryWithDeleted(
                            newMetadata.toFileMetadata(),
                            newMetadata.getCreatedByRpcRequestId(),
                            hasDeleted);

            backend.putDirectoryTreeEntryByKey(
                    newMetadata.getIndexKey(), indexEntry, rtx);
        } else {
            assert newMetadata.getMetadataLocation() == MetadataLocation.FILE_ID_INDEX;
            MRCDATAMODEL$FileIdIndexEntry updateIndexEntry = null;
            DirectoryTreeKeyType keyType = backend.getDirectoryTreeKeyType();
            switch(keyType) {
                case WITH_INLINE_VERSION_2X: {
                    MRCDATAMODEL$FileMetadata$Builder mdModifier = newMetadata.toFileMetadata().toBuilder();
                    mdModifier.setOBSOLETEFileName(newMetadata.getFileName());
                    mdModifier.setOBSOLETEParentFileId(newMetadata.getParentId());
                    updateIndexEntry = IndexEntryFactory.fileIdEntryWithMetadata(mdModifier.build());
                    break;
                }
                case NO_INLINE_VERSION: {
                    updateIndexEntry = newMetadata.toFileIdIndexEntry();
                    break;
                }
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }

            backend.putFileIdIndexEntryByKey(newMetadata.getIndexKey(), updateIndexEntry, rtx);
        }
    }

    /**
     * Turns an older file version with no links into a placeholder entry that keeps only the link
     * to its previous version and its deleted-at snapshot version, so the version chain stays
     * walkable; a file's dynamic metadata is deleted. Requires a previous version id above 0 and a
     * write transaction.
     */
    public void deleteVersionRecord(FileMetadataRecord oldVersion, WriteTransaction rtx) {
        assert oldVersion.hasNoLinks();
        assert rtx != null;
        assert oldVersion.getPreviousVersionFileId() > 0;

        backend.putFileIdIndexEntry(oldVersion.getId(),
                IndexEntryFactory.previousVersionEntry(
                        oldVersion.getPreviousVersionFileId(),
                        oldVersion.getDeletedAtSnapshotVersion()),
                rtx);
        if (oldVersion.getFileType() == FileType.FILE) {
            backend.deleteDynamicFileMetadata(
                    oldVersion.getId(), rtx);
        }
    }

    /**
     * Deletes a file id entry and, for files, the dynamic metadata; directory tree rows are not
     * touched.
     */
    public void deleteIndexEntries(long fileId, FileType fileType, WriteTransaction rtx) {
        assert rtx != null;
        backend.deleteFileIdIndexEntry(fileId, rtx);
        if(fileType == FileType.FILE) {
            backend.deleteDynamicFileMetadata(fileId, rtx);
        }
    }

    /**
     * The pending-checkpoint check runs first, so while the initial checkpoint is pending this
     * throws RETRY and nothing is closed. Otherwise close() runs before the store's own closeAll.
     */
    public void closeAll() {
        checkInitialCheckpointDone();
        close();
        store.closeAll();
    }

    /**
     * Adds the device at the mirror version to a replica set opened with flag true, then asks the
     * backend manager to record it with a callback wrapping that replica set and the caller's
     * handler. A failure to open the replica set is reported through resultHandler.fail and not
     * thrown. The deviceId parameter, not the field, is used.
     */
    public void setMirrorVersion(long deviceId, final long mirrorVersion, final ResultHandler resultHandler) {
        try {
            ReplicaSet replicaSet = openBackend();
            replicaSet.addDevice(deviceId, mirrorVersion);
            backendManager.setMirrorVersion(deviceId, mirrorVersion, wrapCallback(replicaSet, resultHandler));
        } catch(ErrorResponseException e) {
            resultHandler.fail(e.getErrorResponse());
        }
    }

    /**
     * Mirror image of setMirrorVersion: removes the device at that version from the replica set
     * and reports open failures through the handler.
     */
    public void clearMirrorVersion(final long deviceId, final long version, final ResultHandler resultHandler) {
        try {
            ReplicaSet replicaSet = openBackend();
            replicaSet.removeDevice(deviceId, version);
            backendManager.clearMirrorVersion(deviceId, version, wrapCallback(replicaSet, resultHandler));
        } catch(ErrorResponseException e) {
            resultHandler.fail(e.getErrorResponse());
        }
    }

    /**
     * The CreateVolumeCallback receives this store, the replica set and the caller's handler, and
     * is what the backend manager completes.
     */
    private ResultHandler wrapCallback(ReplicaSet replicas, ResultHandler resultHandler) {
        return new CreateVolumeCallback(this, replicas, resultHandler);
    }

    /**
     * openBackend and openBackendForWrite differ only in the flag passed to openReplicaSet: true
     * here, false in openBackendForWrite.
     */
    public ReplicaSet openBackend() throws ErrorResponseException {
        return backendManager.openReplicaSet(true);
    }

    public ReplicaSet openBackendForWrite() throws ErrorResponseException {
        return backendManager.openReplicaSet(false);
    }

    /**
     * Calls reset on the backend manager; resetSequence does exactly the same.
     */
    public void resetBackend() {
        backendManager.reset();
    }

    public void prepareBackend() throws ErrorResponseException {
        backendManager.prepare();
    }

    public void requestStart(String name, ResultHandler resultHandler) {
        backendManager.requestStart(name, resultHandler);
    }

    public void requestStop(String name, ResultHandler resultHandler) {
        backendManager.requestStop(name, resultHandler);
    }

    /**
     * The timestamp change is added to the transaction. The inode needs a known
     * location and index key.
     */
    public void updateCtimeAndMtime(FileMetadataRecord inode, long now, ReadTransaction readTransaction) {
        new TimestampUpdate(backend, locationOf(inode), TimestampField.CTIME_AND_MTIME, now).applyTo(readTransaction);
    }

    /**
     * Same as updateCtimeAndMtime but changes only the access time field.
     */
    public void updateAtime(FileMetadataRecord inode, long now, ReadTransaction readTransaction) {
        new TimestampUpdate(backend, locationOf(inode), TimestampField.ATIME, now).applyTo(readTransaction);
    }

    /**
     * Maps a record's metadata location to the id of the index that holds it, paired with the
     * record's index key. Directory tree and file id index records are supported; UNKNOWN throws
     * UnsupportedOperationException, and with assertions on, any other value fails the assertion
     * first. The record's index key must be set.
     */
    private IndexLocation locationOf(FileMetadataRecord inode) {
        int indexId;
        switch (inode.getMetadataLocation()) {
            case DIRECTORY_TREE_INDEX:
                indexId = backend.getDirectoryTreeIndexId();
                break;
            case FILE_ID_INDEX:
                indexId = backend.getFileIdIndexId();
                break;
            case UNKNOWN:
            default:
                assert inode.getMetadataLocation() == MetadataLocation.UNKNOWN : "Unsupported: " + inode.getMetadataLocation();
                throw new UnsupportedOperationException(
                        "Unsupported file metadata database index location: " + inode.getMetadataLocation());
        }

        assert inode.getIndexKey() != null;
        return new IndexLocation(indexId, inode.getIndexKey());
    }

    /**
     * Returns the snapshot's version for paths inside a snapshot, or the volume's current snapshot
     * version otherwise. An unknown snapshot name throws ENTITY_NOT_FOUND here, while a lookup
     * below the snapshots directory in createMetadataEntryImpl reports ENOENT.
     */
    @SneakyThrows
    public long getVersionForPath(FilePath contentPath) {
        if (contentPath.isInSnapshot()) {
            ByteString snapName = contentPath.getSnapshotName();
            MRCMANAGEMENT$VolumeSnapshot snapshot = volume.getSnapshotByUuid(snapName);
            if(snapshot == null) {
                throw new ErrorResponseException(
                        RPC$ErrorType.ENTITY_NOT_FOUND, "Snapshot " + snapName.toStringUtf8() + " does not exist");
            }
            return snapshot.getVersion();
        }
        return volume.getSnapshotVersion();
    }

    /**
     * Returns the recorded log position of the snapshot for snapshot paths; null outside
     * snapshots, which later reads treat as the latest state.
     */
    LogSequenceNumber getSnapshotLogSequence(FilePath contentPath) {
        if (contentPath.isInSnapshot()) {
            ByteString snapshotUuid = contentPath.getSnapshotName();
            return volume.getSnapshotRecordByUuid(snapshotUuid);
        }
        return null;
    }

    /**
     * Moves a replicated directory tree row to the given version, if it is older.
     */
    public void applyReplicationEntry(DirectoryTreeRecord dirEntry, long version, DirectoryTreeRow treeRow, ReadTransaction readTx) {
        long parentId = dirEntry.getParentId();
        ByteString fileName = dirEntry.getFileName();
        long dirRowVersion = dirEntry.getVersion();
        long curVersion = version;
        // The existing row is read at its own version and copied unchanged into the new row.
        MRCDATAMODEL$DirectoryTreeIndexEntry oldEntry = backend.getDirectoryTreeIndexEntry(parentId, fileName, dirRowVersion, readTx);
        // Rows already at or beyond the target version are left as they are. Example: a row at
        // version 3 with target 5 is deleted and rewritten under (parent, name, 5).
        if(dirRowVersion < curVersion) {
            // Only rows holding metadata own the file's backlink, so only then is the file id
            // entry re-pointed at the new version.
            if (oldEntry.hasMetadata()) {
                MRCDATAMODEL$FileIdIndexEntry fileIndexEntry = IndexEntryFactory.versionedFileIdEntry(parentId, fileName, curVersion);
                backend.putFileIdIndexEntry(dirEntry.getMetadata().getId(), fileIndexEntry, readTx);
            }

            backend.deleteDirectoryTreeEntryByKey(treeRow.getKey(), readTx);
            // write new row
            backend.putDirectoryTreeEntryByKey(IndexKeys.versionedDirectoryTreeKey(parentId, fileName, curVersion), IndexEntryFactory.copyOf(oldEntry), readTx);
        }
    }

    /**
     * Returns the snapshots directory id as reported by the directory tree index for this
     * transaction.
     */
    public long allocateFileId(ReadTransaction readTransaction) {
        return dirTreeIndex.getSnapshotsDirectoryId(readTransaction);
    }

    /**
     * Calls invalidate on the directory tree index, as close() does, without touching the
     * database.
     */
    void flushMirror() {
        dirTreeIndex.invalidate();
    }

    public void writeSnapshotMetadata(MRCMANAGEMENT$VolumeSnapshot$Builder snapshot, ReadTransaction readTx) {
        // The versioning mode is read from the backend's layout, not from the cached volume
        // accounting.
        VersioningMode snapshotType = backend.getLayout().getVersioningMode();
        volume.createSnapshot(snapshot, snapshotType, readTx);
    }

    /**
     * Links the current root (id 1) into the snapshots directory under the snapshot's uuid,
     * creating that directory through the directory tree index. This link makes
     * createMetadataEntryImpl see id 1 below the snapshots directory and apply the snapshot's
     * version. No request id is recorded.
     */
    void restoreRootMetadata(ByteString snapshotUuid, ReadTransaction readTx, MetadataSession metadata) {
        FileMetadataRecord rootCheckpointDir = backend.getFileMetadata(1L, null, readTx);
        assert rootCheckpointDir != null : volume.getVolumeUuid().toStringUtf8();
        addLink(rootCheckpointDir, dirTreeIndex.createSnapshotsDirectory(rootCheckpointDir, readTx, metadata).getId(), snapshotUuid, null, readTx);
    }

    /**
     * Removes the snapshot's entry from the snapshots directory in its own transaction, committed
     * here; inline-version keys remove the row at snapshotVersion. A transaction abort becomes an
     * INTERNAL_SERVER_ERROR.
     */
    public void createSnapshotDirectoryEntry(long snapshotVersion, ByteString name) throws ErrorResponseException {
        try {
            if(false) {
                throw (TransactionAbortException) null;
            }
            ReadTransaction readTx = backend.openReadTransaction(
                    NullSink.getInstance());
            DirectoryTreeKeyType keyType = backend.getDirectoryTreeKeyType();
            long snapshotDirId = dirTreeIndex.getSnapshotsDirectoryId(readTx);
            assert snapshotDirId != -2L : ".snapshots directory should exist";
            switch(keyType) {
                case WITH_INLINE_VERSION_2X:
                    backend.deleteDirectoryTreeEntryWithVersion(snapshotDirId, name, snapshotVersion, readTx);
                    break;
                case NO_INLINE_VERSION:
                    backend.deleteDirectoryTreeEntry(snapshotDirId, name, readTx);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: " + keyType);
            }
            readTx.commit();
        } catch(TransactionAbortException ex) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, ex);
        }
    }

    /**
     * Reads the version from the log sequence number within the transaction, not from cached
     * state.
     */
    long getCurrentSnapshotVersion(ReadTransaction rtx) throws ErrorResponseException {
        return volume.readLogSequenceNumberVersion(rtx);
    }

    /**
     * Shuts the volume down: the directory tree index is invalidated, mirroring is stopped without
     * force, and errors while stopping are logged. In the finally block the accounting is closed
     * only if the volume reached INITIALIZED, and the state always ends CLOSED, so a second call
     * skips the accounting close. Must not be called on preprocessing copies.
     */
    public synchronized void close() {
        assert !preprocessing: "Do not close backends for preprocessing: " + volume.getVolumeUuid().toStringUtf8();
        dirTreeIndex.invalidate();
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) Stopping mirroring for volume %s because backend is being closed.", deviceId, getVolumeNameBytes().toStringUtf8());
            try {
                if(false) {
                    throw (ErrorResponseException) null;
                }
                stopMirroring(false);
            } catch(ErrorResponseException ex) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Error while stopping mirroring for volume %s: %s", deviceId, getVolumeNameBytes().toStringUtf8(), ex);
            }
        } finally {
            if(state == LifecycleState.INITIALIZED) {
                // only close, if initialized
                volume.close();
            }
            state = LifecycleState.CLOSED;
        }

    }

    public boolean isClosed() {
        return state == LifecycleState.CLOSED;
    }

    /**
     * Does nothing without a mirror or when mirroring has not started. After a successful stop the
     * volume state is reloaded from the store and mirrored is cleared, which lets isWritable
     * return true once the volume is online. A refused stop is only logged.
     */
    public void stopMirroring(boolean force) {
        if(mirroringManager == null) {
            return;
        }
        if (mirroringManager.isStarted()) {
            if (mirroringManager.stopMirroring(force)) {
                volume.reloadFromStore();

                mirrored = false;
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Stopped mirroring for volume %s.",
                        deviceId, getVolumeNameBytes().toStringUtf8());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Could not stop mirrored volume because it was not yet connected %s.",
                        deviceId, getVolumeNameBytes().toStringUtf8());
            }
        }
    }

    public boolean isMirrorConnected() {
        return mirroringManager != null && mirroringManager.isConnected();
    }

    public void flushBackend() {
        backendManager.flush();
    }

    /**
     * While the snapshot version is 1, every link is at version 1 and no lookup is done; later the
     * backend returns the version recorded for the entry.
     */
    public long getVersionForLink(long curDirId, ByteString entryName, ReadTransaction rtx) {
        if (volume.getSnapshotVersion() == 1) {
            return 1L;
        } else {
            return backend.getVersionOrThrow(tenantId, curDirId, entryName, rtx);
        }
    }

    /**
     * Returns the backend's deleted version, or its default, for the entry under this tenant id.
     */
    public long resolveFileIdFromDirectory(long curDirId, ByteString entryName, ReadTransaction rtx) {
        return backend.getDeletedVersionOrDefault(tenantId, curDirId, entryName, rtx);
    }

    /**
     * Deletes an unlinked plain file. Without earlier versions its file id entry and dynamic
     * metadata are removed. As head of a version chain it is removed and the next surviving
     * version becomes head. As an older version it is reduced to a placeholder by
     * deleteVersionRecord.
     */
    public void deleteFile(FileMetadataRecord metadata, ReadTransaction rtx) {
        assert metadata.hasNoLinks() : "Don't delete files that are still in the current dirtree: " + metadata;
        assert metadata.getFileType() == FileType.FILE : metadata;

        if (metadata.getPreviousVersionFileId() > 0) {
            if (metadata.getIsHeadOfVersionList()) {
                deleteIndexEntries(metadata.getId(), metadata.getFileType(), rtx);
                replaceHeadOfVersionList(metadata, true, rtx);
            } else {
                deleteVersionRecord(metadata, rtx);
            }
        } else {
            deleteIndexEntries(metadata.getId(), metadata.getFileType(), rtx);
        }
    }


    /**
     * Walks the version chain of a head record and re-links the surviving versions, deleting
     * discarded ones on the way. With fileDeleted true the first surviving version becomes the new
     * head. Example: head to A (discarded) to B to C: A is deleted, B is written as head pointing
     * to C, and C ends the chain with no previous version and no head flag. A chain with no
     * previous version is left unchanged.
     */
    public void replaceHeadOfVersionList(FileMetadataRecord metadata, boolean fileDeleted, ReadTransaction rtx) {
        if (metadata.getPreviousVersionFileId() == 0) {
            // no versions at all
            return;
        }
        assert metadata.getIsHeadOfVersionList() : "Requested to replace head of file-version chain, but given metadata is not the head: " + metadata;

        long nextFileId = metadata.getPreviousVersionFileId();
        MRCDATAMODEL$FileIdIndexEntry newHead = null;
        boolean isHead = fileDeleted;
        while(nextFileId > 0) {
            MRCDATAMODEL$FileIdIndexEntry nextVersion = backend.getFileIdIndexEntryById(nextFileId, rtx);
            // A missing entry ends the walk; versions behind it are not visited.
            if(null == nextVersion) {
                // metadata does not exist
                // stop traversing the version chain
                break;
            }
            if (nextVersion.getMetadata().getDiscarded()) {
                // delete discarded versions
                backend.deleteFileIdIndexEntry(nextFileId, rtx);
                nextFileId = nextVersion.getMetadata().getPreviousVersionFileId();
                continue;
            }

            // Each surviving version is written when the next surviving one is known, so its
            // previous-version link skips discarded versions in between.
            if(newHead != null) {
                updatePreviousVersionLink(newHead, nextFileId, isHead, rtx);
                isHead = false;
            }
            newHead = nextVersion;
            nextFileId = nextVersion.getMetadata().getPreviousVersionFileId();
        }
        // possibly no version left
        if(newHead != null) {
            updatePreviousVersionLink(newHead, 0, isHead, rtx);
            isHead = false;
        }
        assert !isHead || newHead == null : metadata + " # " + isHead+ "# " + newHead;
    }

    /**
     * Writes only when the previous-version link or head flag differs. The stored head flag is
     * isHead && nextFileId > 0, so a version with no predecessor is never stored as head.
     */
    private void updatePreviousVersionLink(MRCDATAMODEL$FileIdIndexEntry newHead, long nextFileId, boolean isHead, ReadTransaction rtx) {
        if (newHead.getMetadata().getPreviousVersionFileId() != nextFileId
                || newHead.getMetadata().getIsHeadOfVersionList() != isHead) {
            // only update if the link changed
            backend.putFileIdIndexEntry(newHead.getMetadata().getPosixAttrs().getId(), IndexEntryFactory.withPreviousVersion(newHead, nextFileId, isHead && nextFileId > 0), rtx);
        }
    }

    /**
     * Lists the earlier versions of a file, numbered from 1 for the newest surviving one.
     * Discarded versions are skipped and take no number. Name and timestamp are filled only when
     * the mapped deleted-at version lies between 0 and the current snapshot version (both
     * excluded) and come from that snapshot. Example: chain to X (discarded) to Y to Z gives "1"
     * for Y and "2" for Z.
     */
    public List listVersions(FileMetadataRecord metadata, ReadTransaction rtx) {
        List<NamedVersion> versions = new ArrayList<>();
        int curVersion = 1;
        long nextFileId = metadata.getPreviousVersionFileId();
        while(nextFileId > 0) {
            MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(nextFileId, rtx);
            if(null == entry) {
                break;
            }
            if (entry.getMetadata().getDiscarded()) {

                nextFileId = entry.getMetadata().getPreviousVersionFileId();
                continue;
            }
            MRCDATAMODEL$FileMetadata oldMetadata = entry.getMetadata();
            long deletedAtVersion = 0;
            // The mapping uses the version's created-at snapshot version as input to
            // getDeletedAtVersion.
            if (oldMetadata.getDeletedAtSnapshotVersion() > 0) {
                // map to snapshot version
                deletedAtVersion = volume.getDeletedAtVersion(oldMetadata.getCreatedAtSnapshotVersion());
            }
            long creationTime = 0;
            String versionName = null;

            if (deletedAtVersion > 0 && deletedAtVersion < volume.getSnapshotVersion()) {
                MRCMANAGEMENT$VolumeSnapshot replacingVersion = volume.getSnapshot(deletedAtVersion);
                assert replacingVersion != null :String.format("snapshot version %s not found (fileId=%s)", deletedAtVersion, nextFileId);
                creationTime = replacingVersion.getTimestamp();
                versionName = replacingVersion.getName();
            }

            versions.add(new NamedVersion(Integer.toString(curVersion), versionName, creationTime));
            nextFileId = oldMetadata.getPreviousVersionFileId();
            curVersion++;
        }
        return versions;
    }

    /**
     * Returns the versionNo-th earlier version, counted like listVersions: 1 is the first
     * non-discarded previous version. The current record is found with createMetadataEntry, using
     * fileId as the directory and userVersionGroupId as the entry name. Returns null when that
     * lookup fails, the chain is shorter, or a chain entry is missing.
     */
    public FileMetadataRecord getVersionAt(long fileId, ByteString userVersionGroupId, long versionNo, long snapshotVersion,
                               LogSequenceNumber lsn, ReadTransaction rtx) {
        assert versionNo >= 1;
        FileMetadataRecord prevVer = createMetadataEntry(fileId, userVersionGroupId, snapshotVersion, lsn, null, rtx);
        if(prevVer == null) {
            return null;
        }
        long nextFileId = prevVer.getPreviousVersionFileId();
        while(nextFileId > 0) {
            MRCDATAMODEL$FileIdIndexEntry entry = backend.getFileIdIndexEntryById(nextFileId, rtx);
            if(null == entry) {
                break;
            }
            // this matches the naming of versions
            if (entry.getMetadata().getDiscarded()) {
                nextFileId = entry.getMetadata().getPreviousVersionFileId();
                continue;
            }
            if(versionNo == 1) {
                return FileMetadataRecord.fromFileIdIndexEntry(entry, null, tenantId, backend.getVolumeName());
            }
            versionNo--;
            nextFileId = entry.getMetadata().getPreviousVersionFileId();
            continue;
        }
        return null;
    }

    /**
     * While set to true on a non-preprocessing instance, createOperation, openRootDirectory,
     * getFileIdIndexEntryByKey and closeAll fail with RETRY.
     */
    public void setInitialCheckpointPending(boolean initialCheckpointPending) {
        this.initialCheckpointPending = initialCheckpointPending;
    }

    public boolean isInitialCheckpointPending() {
        return initialCheckpointPending;
    }

    /**
     * LAST_APPLIED selects the database's last applied position; any other value selects its last
     * position. Null positions come back as null.
     */
    public MRCMANAGEMENT$LogSequenceNumber getLogSequenceNumber(LogPosition position) {
        return fromLogSequenceNumber(position == LogPosition.LAST_APPLIED
                ? backend.getDatabase().getLastAppliedLsn() : backend.getDatabase().getLastLsn());
    }

    /**
     * Same call as resetBackend.
     */
    public void resetSequence() {
        backendManager.reset();
    }

    public MRCDATAMODEL$VolumeConnection findVolumeConnection(Predicate predicate) {
        return volume.findVolumeConnection(predicate);
    }

    /**
     * Returns the identifier of an existing async replication source connection matched by the
     * filter; otherwise adds one whose identifier is one above the session's highest. Example:
     * highest 3 gives connection 4. The connection points at the given volume uuid over the
     * PELDAVIK protocol, with the cluster uuid set only when customerId is non-null.
     */
    public int addVolumeConnection(
        MetadataSession session,
        String customerId,
        ByteString volumeUUid) {

        MRCDATAMODEL$VolumeConnection existing = findVolumeConnection(new AsyncReplicationSourceFilter(this));
        if(null != existing) {
            // already exists for the target volume
            return existing.getIdentifier();
        }

        int id = session.getHighestConnectionId() + 1;
        assert id > 0;
        final MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder peldavikMount = MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.newBuilder()
                .setVolumeUuidBytes(volumeUUid);
        if(null != customerId) {
            peldavikMount.setClusterUuid(customerId);
        }
        MRCDATAMODEL$VolumeConnection conn = MRCDATAMODEL$VolumeConnection.newBuilder()
            .setConnectionType(MRCDATAMODEL$VolumeConnection$Type.ASYNC_REPLICATION_SOURCE)
            .setIdentifier(id)
            .setExternalStorageLocation(
                MRCDATAMODEL$ExternalStorageLocation.newBuilder().
                    setProtocol(MRCDATAMODEL$ExternalStorageLocation$Protocol.PELDAVIK)
                    .setPeldavikLocation(peldavikMount)
            ).build();

        session.addVolumeConnection(id, conn, true);
        return id;
    }

    /**
     * Loads the volume once: only INSTANTIATED instances are initialized, and INITIALIZED ones
     * return at once. The store, the accounting and the indexes are set up in that order. On an
     * ErrorResponseException the accounting is closed, the error rethrown and the state stays
     * INSTANTIATED, so a later call tries again. A snapshot reference is attached only after the
     * indexes are open.
     */
    @SneakyThrows
    public synchronized void initialize() throws ErrorResponseException {
        String volumeUuid = volume.getVolumeUuid().toStringUtf8();
        assert (state != LifecycleState.CLOSED) : "Already closed: " + volumeUuid;
        if(state == LifecycleState.INSTANTIATED) {
            try {
                if(false) {
                    throw (ErrorResponseException) null;
                }
                store.initialize();
                volume.reinitialize();
                backend.openIndexes();
            } catch(ErrorResponseException error) {
                volume.close();
                throw error;
            }
            if(snapshotRef != null) {
                backendManager.attachSnapshot(snapshotRef);
            }

            state = LifecycleState.INITIALIZED;
        }
    }

    /**
     * Reloads cached volume state from the store; the volume must be initialized and not closed.
     */
    public synchronized void syncVolume() {
        assert (state != LifecycleState.CLOSED) : "Already closed: " + volume.getVolumeUuid().toStringUtf8();
        assert (state == LifecycleState.INITIALIZED) : "Missing initialization: " + volume.getVolumeUuid().toStringUtf8();

        volume.reloadFromStore();
    }

    /**
     * Starts mirroring with a MirroredInitCallback and then tries initialize(). On success the
     * completion handler is told right away. An initialization error is only logged, with no call
     * to the handler here, and the state stays INSTANTIATED. Requires state INSTANTIATED and a
     * mirror.
     */
    synchronized void startMirroredVolume(ResultHandler completionHandler) {
        assert(state == LifecycleState.INSTANTIATED) : "Unexpected state " + state + ": " + volume.getVolumeUuid().toStringUtf8();
        assert(mirroringManager != null) : "Missing mirroringManager: " + volume.getVolumeUuid().toStringUtf8();
        boolean wait = mirroringManager.start(
                new MirroredInitCallback(this, completionHandler));
        assert wait : "Failed to start mirroring: " + volume.getVolumeUuid().toStringUtf8();
        Logging.logMessage(
                Logging.LEVEL_INFO, this, "(d:%d) Starting mirrored volume %s.",
                deviceId, volume.getVolumeUuid().toStringUtf8());
        try {
            initialize();
            if (completionHandler != null)
                completionHandler.succeed(null);
            Logging.logMessage(
                    Logging.LEVEL_INFO, this,
                    "(d:%s) Successfully initialized mirrored volume %s.",
                    deviceId, volume.getVolumeUuid().toStringUtf8());
        } catch(ErrorResponseException errResp) {
            Logging.logMessage(
                    Logging.LEVEL_INFO, this,
                    "(d:%s) Initializing mirrored volume %s failed, will be retried. Reason: %s",
                    deviceId, volume.getVolumeUuid().toStringUtf8(), errResp);
        }
    }

    /**
     * Hands the recovery point and range to the backend manager unchanged.
     */
    public void setRecoveryPoint(LogSequenceNumber lastReplicated, LogSequenceNumber lastReplayedCheckpoint, RecoveryRange rangeUpdate) throws ErrorResponseException {
        backendManager.setRecoveryPoint(lastReplicated, lastReplayedCheckpoint, rangeUpdate);
    }

    /**
     * Returns the backend's directory tree index id as the layout version.
     */
    int getDirectoryTreeLayoutVersion() {
        return backend.getDirectoryTreeIndexId();
    }

    /**
     * Maps a path to the path inside its snapshot. Outside snapshots the path is returned as is.
     * When component 3 of a snapshot path is the snapshots directory, null is returned, which
     * resolvePath turns into ENOENT. Otherwise a path is rebuilt from the volume name and the
     * components subPath(3, count - 1) yields.
     */
    private FilePath getInnerSnapshotPath(FilePath contentPath) {
        if (contentPath.isInSnapshot()) {
            if (contentPath.getComponentCount() >= 4 && contentPath.getComponent(3).equals(FilePath.SNAPSHOTS_DIRECTORY)) {
                // entering the snapshots directory inside a snapshot
                return null;
            }
            return new FilePath(getVolumeNameBytes(), contentPath.subPath(3, contentPath.getComponentCount()-1));
        } else {
            return contentPath;
        }
    }


    /**
     * The accounting store is chosen by the backend's directory tree index id.
     */
    AccountingStore getAccountingStore() {
        return backendManager.getAccountingStore(backend.getDirectoryTreeIndexId());
    }

    int getLayoutVersion() {
        return backend.getLayoutVersion();
    }

    /**
     * Sets the new dir tree layout version. The volume must not be online.
     */
    @SneakyThrows
    void setDirectoryTreeLayoutVersion(int dtiLayoutVersion) {
        MRCMANAGEMENT$VolumeMode mode = volume.getVolumeMode();
        // Only ONLINE volumes are refused; any other mode allows the upgrade, after which the
        // cached volume state is reloaded from the store.
        if(mode == MRCMANAGEMENT$VolumeMode.ONLINE) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "invalid volume mode %s for updating the directory tree index layout version", mode);
        }
        backend.upgradeLayout(dtiLayoutVersion);
        volume.reloadFromStore();
    }

    /**
     * Assumes the database is a ROCKSDB_DATABASE_INFO; any other kind fails the cast with
     * ClassCastException.
     */
    public void enableDirectoryTreeUpgrade() throws ErrorResponseException {
        ROCKSDB_DATABASE_INFO info = (ROCKSDB_DATABASE_INFO)backend.getDatabase();
        info.setUpgradeEnabled(true);
    }

    /**
     * Converts to the protobuf form, keeping epoch and sequence number; null stays null.
     */
    static MRCMANAGEMENT$LogSequenceNumber fromLogSequenceNumber(LogSequenceNumber lsn) {
        if(null == lsn) {
            return null;
        }
        return MRCMANAGEMENT$LogSequenceNumber.newBuilder()
                .setSequenceNo(lsn.getSequenceNo()).setEpochNo(lsn.getEpochNo()).build();
    }

    /**
     * Inverse of fromLogSequenceNumber; the constructor takes the epoch first, then the sequence
     * number.
     */
    public static LogSequenceNumber toLogSequenceNumber(MRCMANAGEMENT$LogSequenceNumber lsn) {
        if(null == lsn) {
            return null;
        }
        return new LogSequenceNumber(lsn.getEpochNo(), lsn.getSequenceNo());
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the volume uuid from the accounting; getVolumeName returns its string form.
     */
    public ByteString getVolumeNameBytes() {
        return volume.getVolumeUuid();
    }

    public String getVolumeName() {
        return volume.getVolumeUuidString();
    }

    public ByteString getTenantId() {
        return tenantId;
    }

    public String getTenantIdString() {
        return tenantIdString;
    }

    public VolumeAccounting getVolume() {
        return volume;
    }


    VolumeMirror getMirroringManager() {
        return mirroringManager;
    }

    VolumeStore getStore() {
        return store;
    }

    ReadHelper getReadHelper() {
        return readHelper;
    }

    WriteHelper getWriteHelper() {
        return writeHelper;
    }

    /** The volume's full-text index, null if indexing is off. */
    private volatile com.peldavik.metadata.lucene.LuceneIndex luceneIndex;

    public com.peldavik.metadata.lucene.LuceneIndex getLuceneIndex() {
        return luceneIndex;
    }

    public void setLuceneIndex(com.peldavik.metadata.lucene.LuceneIndex luceneIndex) {
        this.luceneIndex = luceneIndex;
    }

    public SnapshotReference getSnapshot() {
        return snapshotRef;
    }

    public DatabaseAccessor getBackend() {
        return backend;
    }

    public static byte[] getDirectoryKey(ByteString fileName) {
        return IndexKeys.directoryTreeKey(0L, fileName);
    }

    /**
     * Replaces the privilege settings from a policy; any policy engine set earlier stays.
     */
    public void setPolicy(POLICIESDATAMODEL$OrdinaryUserPrivilegePolicy policy) {
        this.policySettings = new UserPrivilegeSettings(policy);
    }

    /**
     * Sets the engine and rebuilds the privilege settings from it, so both agree afterwards.
     */
    public void setPolicyEngine(PolicyContext engine) {
        this.policyEngine = engine;
        this.policySettings = new UserPrivilegeSettings(engine);
    }

    public PolicyContext getPolicyEngine() {
        assert policyEngine != null: "should not be called, policy engine disabled!";
        return policyEngine;
    }

    /**
     * Returns the additional privileged groups of the current settings.
     */
    public Set getPolicyDenied() {
        return policySettings.additionalPrivilegedGroups;
    }

    public boolean isChownAllowed() {
        return policySettings.canChown;
    }

    public boolean isChgrpAllowed() {
        return policySettings.canChgrp;
    }

    public boolean isSetSuidAllowed() {
        return policySettings.canSetSuid;
    }

    /**
     * Returns the settings' create-mode override when one is set, else the given default.
     */
    public int getMaxFileCount(int defaultMode) {
        return policySettings.overrideCreateMode != null ?
               policySettings.overrideCreateMode.intValue() : defaultMode;
    }

    /**
     * Returns the settings' directory-mode override when one is set, else the given default.
     */
    public int getMaxCapacity(int defaultMode) {
        return policySettings.overrideDirectoryMode != null ?
               policySettings.overrideDirectoryMode.intValue() : defaultMode;
    }

    /** Re-reads the volume state (mode, access time, layout) from the database. */
    public void refresh() {
        volume.reloadFromStore();
    }

    /** Usage figures of this volume; tree keys order as unsigned bytes, as in the database. */
    public VolumeStatistics getStatistics() {
        // Counts come from the volume accounting. The last access time is read from the raw key as
        // an 8-byte big-endian long, 0 when absent. Keys compare as unsigned bytes, so 0x80 sorts
        // after 0x7F.
        return new VolumeStatistics() {
            @Override
            public DIRVOLUMES$DynamicVolumeInfo getDynamicInfo(ByteString volumeUuid) {
                return DIRVOLUMES$DynamicVolumeInfo.newBuilder().setFileCount(volume.getFileCount())
                        .setDirCount(volume.getDirectoryCount()).build();
            }

            @Override
            public long getLastAccessTimestamp(ByteString volumeUuid) {
                byte[] value = backend.getRawValue(VolumeAccounting.ACCESS_TIME_KEY);
                return value == null ? 0 : com.google.common.primitives.Longs.fromByteArray(value);
            }

            @Override
            public int compare(byte[] a, byte[] b) {
                return com.google.common.primitives.UnsignedBytes.lexicographicalComparator().compare(a, b);
            }
        };
    }

    public boolean isInitialized() {
        return state == LifecycleState.INITIALIZED;
    }

    /** The names this volume is known by: its uuid and its database name. */
    public Set<ByteString> getVolumeIds() {
        // ImmutableSet.of collapses equal values, so a tenant id equal to the volume uuid gives a
        // one-element set.
        return com.google.common.collect.ImmutableSet.of(tenantId, getVolumeNameBytes());
    }

    /** True while the volume is not online, e.g. offline for maintenance. */
    public boolean isMaintenance() {
        // Any mode other than ONLINE counts as maintenance.
        return volume.getVolumeMode() != MRCMANAGEMENT$VolumeMode.ONLINE;
    }

    /** Mirrors take their changes from the source volume only. */
    public boolean isWritable() {
        // Requires an online volume that is not mirrored; mirrored is cleared only by a successful
        // stopMirroring.
        return !isMaintenance() && !mirrored;
    }

    /**
     * Consistent means no initial checkpoint is pending.
     */
    public boolean isConsistent() {
        return !initialCheckpointPending;
    }

    /** The volume's configuration; the default one until the volume has one. */
    public VOLUMECONFIGURATION$VolumeConfiguration getVolumeConfiguration() {
        return volumeConfiguration != null ? volumeConfiguration : VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance();
    }

    /**
     * Same lookup as allocateFileId: the snapshots directory id from the directory tree index.
     */
    public long getSnapshotsDirectoryId(ReadTransaction rtx) {
        return dirTreeIndex.getSnapshotsDirectoryId(rtx);
    }
}
