/*
 * Replays journal entries of a source volume onto a mirror volume through a MetadataSession.
 * sendEntries runs each entry as its own retrying MirrorStep. mirrorJournalEntry routes each batch
 * record by index id: to replayEntry for volume-level keys, to MirrorFileIndex for per-file
 * records, or straight into the session. It then flushes the grouped files and applies the
 * collected accounting operations. Root-directory keys and records are renamed from the source
 * root name to the target volume UUID, and incoming file metadata is sanitized and merged over the
 * existing local record. keyType, localRootName and replicationMode are not set by the constructor
 * and must be assigned before keys or records are rewritten.
 */
package com.peldavik.metadata.mirror;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.mirror.subscription.LogEntrySender;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.asyncreplication.MetadataWriter;
import com.peldavik.metadata.attributes.AccountingLogEntry;
import com.peldavik.metadata.database.AccountingOperationType;
import com.peldavik.metadata.attributes.ErrorDetailsIndex;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.metadata.attributes.storage.AccountingKeyParser;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.metadata.filestub.RemoteFileStubs;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.rpc.RpcChecks;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replays journal entries of a source volume on a mirror volume.
 */
public class MirrorReplayer implements LogEntrySender {

    /**
     * Operations the accounting pass acts on after the files are flushed; records carrying any
     * other operation are not collected.
     */
    final private static EnumSet accountingOps = EnumSet.of(
            AccountingOperationType.ADD_DIR,
            AccountingOperationType.DELETE_DIR,
            AccountingOperationType.ADD_FILE,
            AccountingOperationType.DELETE_FILE,
            AccountingOperationType.ADD_SPECIAL_FILE,
            AccountingOperationType.DELETE_SPECIAL_FILE,

            AccountingOperationType.ADD_AS_SNAPSHOT_FILE,

            AccountingOperationType.CHOWN,
            AccountingOperationType.CHGRP,
            AccountingOperationType.UPDATE_DELETE_AFTER_RETENTION
    );


    /**
     * Accounting operations that are recognised but not acted on during replay. Together with
     * accountingOps these must cover every AccountingOperationType.
     */
    final private static EnumSet ignoredOps = EnumSet.of(
            AccountingOperationType.UPDATE_FILE_SIZE,
            AccountingOperationType.UPDATE_PLACEMENT,
            AccountingOperationType.ADD_REPLICA,
            AccountingOperationType.DELETE_REPLICA,
            AccountingOperationType.ADD_SEGMENT,
            AccountingOperationType.CREATE_PLACEMENT,

            AccountingOperationType.REMOVE_SNAPSHOT_FILE,

            AccountingOperationType.ADD_CATCH_UP_REQUIRED,
            AccountingOperationType.REMOVE_CATCH_UP_REQUIRED,

            AccountingOperationType.CREATE_STUB,
            AccountingOperationType.DELETE_STUB,
            AccountingOperationType.SET_FILE_ERROR,
            AccountingOperationType.CLEAR_FILE_ERROR
            );

    final static private long zeroValue = 0;

    static {
         // With assertions enabled, class initialisation fails if the two sets overlap or miss an
         // enum constant. A new AccountingOperationType must therefore be listed in exactly one of
         // them.
         assert Sets.intersection(ignoredOps, accountingOps).isEmpty(): Sets.intersection(
             ignoredOps, accountingOps);

        assert Sets.union(ignoredOps, accountingOps).equals(
                EnumSet.allOf(AccountingOperationType.class));
    }

    final String volumeUuid;
    /** Root directory name of the source volume */
    final ByteString sourceRootName;
    /** UUID of the target volume */
    final ByteString volumeUuidBytes;
    /**
     * Stored as given; not read by the code here.
     */
    final VolumeBackendFactory replayTarget;
    /**
     * Receives the pending entries forwarded by ReplayResponseHandler after a successful step.
     */
    final MetadataWriter forwarder;
    final FileForgetter storageHandle;
    /**
     * Passed to FileMetadataRecord.fromFileMetadata whenever a record is built for the target.
     */
    ByteString localRootName;
    /** Key layout used to rewrite root directory keys */
    DirectoryTreeKeyType keyType;

    /** Mode passed on to the remote file stub update. */
    int replicationMode;

    public MirrorReplayer(String volumeUuid, ByteString volumeUuidBytes,
                          ByteString sourceRootName, VolumeBackendFactory replayTarget,
                          MetadataWriter forwarder, FileForgetter storageHandle) {
        this.volumeUuid = volumeUuid;
        this.volumeUuidBytes = volumeUuidBytes;
        this.sourceRootName = sourceRootName;
        this.replayTarget = replayTarget;
        this.forwarder = forwarder;
        this.storageHandle = storageHandle;
    }

    @Override
    public void sendEntries(String targetVolume, List entries, ResultHandler handler) {
        // Entries run in list order. A failing entry fails the handler, and the remaining entries
        // are skipped. An empty list never completes the handler here.
        for (int i = 0; i < entries.size(); i++) {
            // Each entry is replayed in its own retrying transaction; only the last one
            // completes the handler.
            JournalEntry entry = (JournalEntry) entries.get(i);
            boolean last = (i == entries.size() - 1);
            RetryingTransaction retryingTransaction = new MirrorStep(this,
                    targetVolume, last, handler, entry);
            try {
                // Each entry is fully retried and finished before the next one starts, so entries
                // are never replayed out of order.
                retryingTransaction.executeWithRetry();
            } catch (Exception e) {
                // executeWithRetry throws its ErrorResponseException unchecked
                if (!(e instanceof ErrorResponseException)) {
                    // Any other exception propagates to the caller unchanged, and the handler is
                    // left uncompleted.
                    throw e;
                }
                handler.fail(((ErrorResponseException) e).getErrorResponse());
                return;
            }
        }
    }

    /**
     * Applies a single journal entry through the given metadata session.
     *
     * @param logEntry journal entry to apply
     * @param session metadata session on the mirroring side
     * @param passwordLog list handed to the file entries when they are flushed
     */
    void mirrorJournalEntry(JournalEntry logEntry, MetadataSession session,
            List passwordLog) throws InvalidProtocolBufferException, ErrorResponseException {
        // A fresh index per journal entry keeps file grouping from spanning entries.
        MirrorFileIndex fileIndex = new MirrorFileIndex(this);
        // A set, so equal accounting entries within one batch are applied only once.
        Set<AccountingLogEntry> accountingLogEntries = new HashSet<AccountingLogEntry>();

        for (Object o : logEntry.getBatch().getRecords()) {
            DbRecordEntry entry = (DbRecordEntry) o;
            AccountingLogEntry accountingLogEntry =
                    AccountingKeyParser.parse(entry.getKey());
            // The accounting check runs on every record, whatever index it belongs to and wherever
            // the switch below sends it.
            if (accountingLogEntry != null &&
                    accountingOps.contains(accountingLogEntry.getOperation())) {
                accountingLogEntries.add(accountingLogEntry);
            }
            switch (entry.getIndexId()) {
                // Index 0 holds volume-level keys, which are filtered in replayEntry.
                case 0:
                    replayEntry(entry, session);
                    break;

                case 1:
                case 5:
                    fileIndex.applyDirectoryEntry(entry, session);
                    break;

                case 2:
                case 6:
                    fileIndex.applyUpdate(entry, session);
                    break;

                // Records of these indexes are dropped and not replayed.
                case 3:
                case 4:
                case 7:
                    break;

                default:
                    // Records of any other index are written to the target unchanged.
                    session.addRecord(entry);
                    break;
            }

        }

        // Runs only after the whole batch has been grouped, and before the accounting pass reads
        // source and target records from the index; the set is handed over read-only.
        fileIndex.flushAll(logEntry,
                Collections.unmodifiableSet(accountingLogEntries), passwordLog,
                session);

        for (AccountingLogEntry e: accountingLogEntries) {
            // Both lookups return null when the batch held no file records for this id.
            FileMetadataRecord targetRecord = fileIndex.getTargetRecord(e.getFileId());
            FileMetadataRecord sourceRecord = fileIndex.getSourceRecord(e.getFileId());
            FileEntry sourceEntry = session.getFileAttributes(e.getFileId());

            switch (e.getOperation()) {
                // ADD_FILE requires local attributes and then falls through to the detach step
                // after the switch; ADD_DIR and ADD_SPECIAL_FILE go there directly.
                case ADD_FILE:
                    RpcChecks.checkArgument(sourceEntry != null, "Log entry could not be mirrored; metadata"
                            + " missing " + logEntry.describe());
                    break;
                case ADD_DIR:
                case ADD_SPECIAL_FILE:
                    break;
                case DELETE_FILE:
                // Deletes need no work in this pass.
                case DELETE_DIR:
                case DELETE_SPECIAL_FILE:
                    continue;
                case CHOWN:
                    RpcChecks.checkArgument(sourceRecord != null, "Log entry could not be mirrored; metadata"
                            + " missing " + logEntry.describe());
                    // Fails when target and source owners are equal. For example, target owner a
                    // and source owner b lead to changeOwner(source, a, b).
                    RpcChecks.checkArgument(!targetRecord.getOwnerBytes().equals(sourceRecord.getOwnerBytes()),
                            "Owner change requested, but owner names are equal "
                            + logEntry.describe());
                    session.changeOwner(sourceRecord, targetRecord.getOwnerBytes(), sourceRecord.getOwnerBytes());
                    continue;
                case CHGRP:
                    RpcChecks.checkArgument(sourceRecord != null, "Log entry could not be mirrored; metadata"
                            + " missing " + logEntry.describe());
                    RpcChecks.checkArgument(!targetRecord.getGroupBytes().equals(sourceRecord.getGroupBytes()),
                            "Owning group change requested, but groups are equal " +
                            logEntry.describe());

                    session.changeGroup(sourceRecord, targetRecord.getGroupBytes(),
                            sourceRecord.getGroupBytes());
                    continue;
                case ADD_AS_SNAPSHOT_FILE:
                    session.unregisterFile(sourceRecord);
                    continue;

                case UPDATE_DELETE_AFTER_RETENTION:
                    RpcChecks.checkArgument(sourceRecord != null, "Log entry could not be mirrored; metadata"
                            + " missing " + logEntry.describe());
                    // Only a change of the retention lock flag between target and source is
                    // accepted; equal flags fail the entry.
                    RpcChecks.checkArgument(targetRecord.hasRetentionLockFlag()
                                    != sourceRecord.hasRetentionLockFlag(),
                            "Delete after retention property is equal " + logEntry.describe());
                    session.setDeleteAfterRetention(sourceRecord, targetRecord.hasRetentionLockFlag(),
                                                   sourceRecord.hasRetentionLockFlag());
                    continue;
                default:
                    throw new UnsupportedOperationException(
                            "Unsupported volume accounting operation: '" +
                                    e.getOperation() + "'. Only " + accountingOps +
                                    " are currently supported.");
            }
            // Reached only by the ADD_* cases; every other case continues or throws.
            RpcChecks.checkArgument(sourceRecord != null, "Log entry could not be mirrored; metadata"
                    + " missing " + logEntry.describe());
            session.detachFileAttributes(sourceRecord, sourceEntry);
        }
    }

    /**
     * Check and handle a single entry returned by the journal
     */
    private void replayEntry(DbRecordEntry entry, MetadataSession session)
            throws InvalidProtocolBufferException {
        // Counter keys are compared by exact content; arrays are matched with Arrays.equals, not
        // by reference.
        for (byte[] key : (List<byte[]>) VolumeAccounting.COUNTER_KEYS) {
            if (Arrays.equals(entry.getKey(), key)) {
                // counter keys are not replicated
                return;
            }
        }
        // Prefix match: every key starting with PERMISSION_KEY is treated as a volume snapshot
        // record.
        if (startsWith(entry.getKey(), VolumeAccounting.PERMISSION_KEY)) {
            if (entry.getValue() == null) {
                // nothing to replay without a value
                return;
            }

            MRCMANAGEMENT$VolumeSnapshot$Builder volumeSnapshot = MRCMANAGEMENT$VolumeSnapshot.parseFrom(
                    entry.getValue()).toBuilder();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Creating snapshot %s on %s (triggered on source volume %s at %s)",
                    volumeSnapshot.getName(),
                    volumeUuidBytes.toStringUtf8(),
                    sourceRootName.toStringUtf8(),
                    TextFormat.shortDebugString(volumeSnapshot.getCheckpointLsn()));
            // The snapshot is re-targeted to the mirror's volume UUID, and its version and
            // checkpoint LSN are cleared before it is stored.
            volumeSnapshot.setVolumeUuidBytes(volumeUuidBytes);
            volumeSnapshot.clearVersion();
            volumeSnapshot.clearCheckpointLsn();

            session.storeSnapshot(volumeSnapshot);
            return;
        } else if (Arrays.equals(entry.getKey(), VolumeAccounting.METADATA_LAYOUT_VERSION_KEY)) {
            // ignore entries for data layout version
            return;
        } else if (Arrays.equals(entry.getKey(), VolumeAccounting.ENTRY_KEY)) {
            return;
        } else if (Arrays.equals(entry.getKey(), VolumeAccounting.MODE_KEY)) {
            // ignore mode
            return;
        } else if (Arrays.equals(entry.getKey(), VolumeAccounting.ACCOUNTING_LAYOUT_VERSION_KEY)) {
            // ignore accounting version
            return;
        } else if (Arrays.equals(entry.getKey(), VolumeAccounting.ACCESS_TIME_KEY)) {
            return;
        } else if (ErrorDetailsIndex.isErrorDetailsKey(entry.getKey())) {
            return;
        }
        // everything else is written as is
        session.addRecord(entry);
    }

    FileMetadataRecord prepareFileMetadata(FileMetadataRecord sourceRecord,
                                                   MRCDATAMODEL$FileMetadata inputMetadata,
                                                   MetadataSession session) {
        // Merges the incoming metadata over the existing local record, or builds a new record when
        // sourceRecord is null.
        FileMetadataRecord targetRecord = buildRecord(sourceRecord, inputMetadata);

        // The root (id 1) still named after the source root gets a single link instead: parent id
        // 0 and the target volume UUID as its name.
        if (targetRecord.getId() == 1L
                && targetRecord.getFileNames().size() > 0
                && targetRecord.getFileNames().get(0).equals(sourceRootName)) {
            // name the root directory after the target volume
            targetRecord.setHardLinks(Collections.singleton(0L), Collections.singleton(volumeUuidBytes));
        }

        // Only regular files whose timestamps call for it get their stub layout rewritten.
        if (needsLayoutUpdate(sourceRecord, targetRecord)) {
            applyLayout(targetRecord.getId(),
                    targetRecord, replicationMode, session);
        }

        // With assertions enabled, a regular file that has an on-disk format must have a positive
        // object size.
        assert ((targetRecord.getFileType() != FileType.FILE)
                || !targetRecord.getStorageLayout().hasOnDiskFormat()
                || targetRecord.getStorageLayout().getOnDiskFormat().getObjectSizeBytes() > 0)
                : targetRecord;
        return targetRecord;
    }

    void applyLayout(long fileId, FileMetadataRecord targetRecord, int mode,
                     MetadataSession session) {
        // Must only be called for regular files; prepareFileMetadata ensures this through
        // needsLayoutUpdate.
        assert targetRecord.getFileType() == FileType.FILE;

        // Reads the current local attributes by fileId, and RemoteFileStubs derives the new stub
        // from mode, id, size and those attributes. The result is written through the session.
        FileEntry localEntry = session.getFileAttributes(fileId);
        FileEntry newMetadata =
                RemoteFileStubs.updateStub(mode, targetRecord.getId(),
                        targetRecord.getSize(), localEntry);
        session.writeFileEntry(targetRecord, newMetadata);
    }


    /**
     * Clears the fields that are not taken over from the source.
     */
    static void sanitizeMetadata(ByteString sourceRootName,
                                 MRCDATAMODEL$FileMetadata$Builder metadataBuilder) {
        // The type is taken from the POSIX mode bits, because the type-specific clearing below
        // depends on it.
        FileType type = FileMetadataRecord.getTypeFromMode(metadataBuilder.getPosixAttrs().getMode());


        // With assertions enabled, a regular file without a storage layout must have size 0; the
        // message carries the whole unprocessed entry.
        assert (type != FileType.FILE) || metadataBuilder.hasStorageLayout() ||
                metadataBuilder.getPosixAttrs().getSize() == 0 :
                sourceRootName + ": File (id=" + metadataBuilder.getPosixAttrs().getId() + ") " +
                        "had no layout but size=" + metadataBuilder.getPosixAttrs().getSize() +
                        ", full unprocessed entry: \n" + metadataBuilder.toString();

        // Cleared fields are unset in the builder, so the mergeFrom in buildRecord leaves the old
        // local values for them in place. For a new record they simply stay unset.
        metadataBuilder.clearSegmentCreationParameters();

        metadataBuilder.clearStorageLayout();

        // Size, physical bytes and the allocated size record are cleared only for regular files;
        // directories and special files keep them.
        if (type == FileType.FILE)
        {
            // sizes of regular files are not taken over
            metadataBuilder.getPosixAttrsBuilder().clearSize();
            metadataBuilder.getPosixAttrsBuilder().clearPhysicalBytes();
            metadataBuilder.getSystemAttrsBuilder().clearAllocatedSizeRecord();
        }
        // These fields are cleared for every file type.
        metadataBuilder.getPosixAttrsBuilder().clearAllocatedBytes();
        metadataBuilder.getSystemAttrsBuilder().clearTruncateEpoch();
        metadataBuilder.getSystemAttrsBuilder().clearIssuedTruncateEpoch();
        metadataBuilder.clearEncryptionContext();
        metadataBuilder.clearLastMetadataUpdateByRpcRequestId();

        metadataBuilder.clearCreatedAtSnapshotVersion();
        metadataBuilder.clearDeletedAtSnapshotVersion();
    }

    /**
     * Builds a file record which can be written into the local database.
     */
    FileMetadataRecord buildRecord(
            FileMetadataRecord oldRecord,
            MRCDATAMODEL$FileMetadata inputMetadata) {

        // Works on a copy, so inputMetadata itself is never modified.
        MRCDATAMODEL$FileMetadata$Builder preprocessedMetadata = inputMetadata.toBuilder();
        sanitizeMetadata(volumeUuidBytes, preprocessedMetadata);

        if (oldRecord == null) {
            return FileMetadataRecord.fromFileMetadata(preprocessedMetadata.build(),
                    localRootName, volumeUuidBytes);
        }


        // Protobuf mergeFrom appends repeated fields, so ACLs and xattrs are cleared on the old
        // side first and the source's lists replace them. Set singular fields overwrite, and unset
        // ones keep the old values.
        FileMetadataRecord newRecord = FileMetadataRecord.fromFileMetadata(
                oldRecord.toFileMetadata()
                        .toBuilder()
                        .clearAcl()
                        .clearXattrs()
                    .mergeFrom(preprocessedMetadata.build())
                    .build(), localRootName, volumeUuidBytes);
        // With assertions enabled, a merge must not change the file id or the file type.
        assert newRecord.getId() == oldRecord.getId()
                : newRecord + " != " + oldRecord + " remote: " + inputMetadata;
        assert newRecord.getFileType() == oldRecord.getFileType()
                : newRecord.getFileType() + " != " + oldRecord.getFileType() + " : " + newRecord
                        + " != " + oldRecord + " remote: " + inputMetadata;
        return newRecord;
    }

    boolean needsLayoutUpdate(FileMetadataRecord oldRecord, FileMetadataRecord nextRecord) {
        // Only regular files have a layout to update.
        if (nextRecord.getFileType() != FileType.FILE)
            // no updates required
            return false;

        // no previous record: always apply the layout
        if (oldRecord == null)
            return true;

        // Only the new record's timestamps decide. For example, ctime 100, mtime 90 and atime 95
        // give true, while ctime 80, mtime 90 and atime 95 give false.
        return nextRecord.getPosixAttrs().getCtime() >= nextRecord.getPosixAttrs().getAtime()
                || nextRecord.getPosixAttrs().getMtime() >= nextRecord.getPosixAttrs().getAtime();
    }

    /**
     * Rewrites keys below the root directory (parent id 0) to the target volume.
     *
     * @param entry to mirror
     * @return key to write on the target
     */
    final byte[] rewriteKey(DbRecordEntry entry) {
        byte[] key;

        // Only keys directly below parent id 0 are rewritten; any other key is returned as the
        // same array.
        if (IndexKeys.getParentId(entry.getKey()) == 0L) {
            key = rewriteRootKey(entry.getKey());
        } else {
            key = entry.getKey();
        }
        return key;
    }

    /**
     * Replaces the source root directory name in the key by the target volume UUID.
     */
    private byte[] rewriteRootKey(byte[] key) {
        // Switching on a null keyType throws NullPointerException, so keyType must be set before
        // any root key is rewritten.
        switch (keyType) {
            case WITH_INLINE_VERSION_2X:
                ByteString sourceName = IndexKeys.getInlineVersionFileName(key);
                assert sourceName.equals(sourceRootName)
                        : "Unexpected root directory name \""
                        + sourceName.toStringUtf8()
                        + "\" on source db on mirroring preprocessing.";
                // The inline row version of the source key is carried over into the rewritten key.
                long inlineVersion = IndexKeys.getRowVersion(key);
                return IndexKeys.versionedDirectoryTreeKey(0L, volumeUuidBytes, inlineVersion);
            case NO_INLINE_VERSION:
                sourceName = IndexKeys.getFileName(key);
                assert sourceName.equals(sourceRootName)
                        : "Unexpected root directory name \""
                        + sourceName.toStringUtf8()
                        + "\" on source db on mirroring preprocessing.";
                return IndexKeys.directoryTreeKey(0L, volumeUuidBytes);
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    /**
     * An empty prefix matches every key; a prefix longer than the key never matches.
     */
    private static boolean startsWith(byte[] key, byte[] prefix) {
        if (prefix.length > key.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (Byte.compare(key[i], prefix[i]) != 0) {
                return false;
            }
        }
        return true;
    }


}
