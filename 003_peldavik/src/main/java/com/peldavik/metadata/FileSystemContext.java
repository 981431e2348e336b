package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.cleanup.CleanupVolumeTask;
import com.peldavik.metadata.cleanup.DirectoryCleanupStats;
import com.peldavik.metadata.cleanup.VolumeCleanupStats;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.placement.selection.DeviceFilterBuilder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.metadata.fileops.FileOpener;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.common.FilePath;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet$Builder;
import com.peldavik.metadata.layout.PlacementContext2;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.MRCMANAGEMENT$VerifyPlacementResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * File system operations the service runs for itself (management requests and maintenance tasks)
 * rather than for clients: descriptors and placement checks for repairs, forgetting orphaned
 * files, file error marks, path resolution and volume checkpoints.
 */
public class FileSystemContext {

    private final VolumeManager volumes;
    private final CapabilityIssuer capabilityIssuer;
    private final DeviceRegistry deviceRegistry;
    private final FileLayoutFactory layoutFactory;
    private final FilePlacementEngine placementEngine;
    private final FileForgetter forgetter;
    private volatile FileOpener operationDispatcher;

    public FileSystemContext(VolumeManager volumes, CapabilityIssuer capabilityIssuer, DeviceRegistry deviceRegistry,
            FileLayoutFactory layoutFactory, FilePlacementEngine placementEngine) {
        this.volumes = volumes;
        this.capabilityIssuer = capabilityIssuer;
        this.deviceRegistry = deviceRegistry;
        this.layoutFactory = layoutFactory;
        this.placementEngine = placementEngine;
        this.forgetter = new FileForgetter(capabilityIssuer, deviceRegistry);
    }

    /** Checks and repairs one batch of the volume's file id index, from the file id startKey on. */
    public VolumeCleanupStats cleanupFileIdIndex(ByteString volumeUuid, int batchSize, long startKey)
            throws ErrorResponseException {
        return new CleanupVolumeTask(volumes, layoutFactory).scanFileIdIndex(volumeUuid, batchSize, startKey)
                .toCleanupStats();
    }

    /** Checks one batch of the volume's directory tree after the key offset; deleteOrphaned removes entries without a file. */
    public DirectoryCleanupStats cleanupDirTreeIndex(ByteString volumeUuid, boolean deleteOrphaned, int batchSize,
            byte[] offset) throws ErrorResponseException {
        return new CleanupVolumeTask(volumes, layoutFactory).repairDirectoryTree(volumeUuid, deleteOrphaned, batchSize,
                offset).toCleanupStats();
    }

    /** Opens files through the low-level service (set once that service exists). */
    public void setOperationDispatcher(FileOpener operationDispatcher) {
        this.operationDispatcher = operationDispatcher;
    }

    public FileOpener getOperationDispatcher() {
        return operationDispatcher;
    }

    /** The descriptor of a file with a changed layout, with a capability for the given devices. */
    public FILEDATAMODEL$FileStorageDescriptor buildFileStorageDescriptor(FileMetadataRecord file,
            MRCDATAMODEL$FileLayout layout, Set<Long> deviceIds) {
        return new FileLayoutBuilder(null)
                .setStorageLayout(file.getStorageLayout())
                .setEncryptionContext(file.getEncryptionContext())
                .setFileLayout(layout)
                .setAccessCapability(capabilityIssuer.readWrite(
                        GlobalFileIdBytes.format(file.getVolumeName(), file.getId()), deviceIds))
                .build();
    }

    /**
     * The descriptor of a file deleted with a snapshot (SnapshotDeleter.deleteNext()), with a
     * non-expiring capability that stays valid however long the deletion of its data takes; null
     * if the file has no layout. Fails with ENTITY_NOT_FOUND if its dynamic metadata is gone.
     */
    public FILEDATAMODEL$FileStorageDescriptor getDescriptor(
            com.peldavik.metadata.store.keyvalue.accounting.DeletedFile file) throws ErrorResponseException {
        FileMetadataRecord metadata = file.getMetadata();
        FileEntry attributes = file.getDynamicMetadata();
        if (attributes == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "no attributes of file %d",
                    file.getFileId());
        }
        if (attributes.getFileLayout() == null) {
            return null;
        }
        return new FileLayoutBuilder(null)
                .setAccessCapability(capabilityIssuer.readWriteNonExpiring(
                        GlobalFileIdBytes.format(metadata.getVolumeName(), metadata.getId()),
                        attributes.getDeviceIds()))
                .setStorageLayout(metadata.getStorageLayout())
                .setFileLayout(attributes.getFileLayout())
                .setMixedLayout(metadata.hasMixedLayout())
                .build();
    }

    /**
     * Checks that the device holds data of each of the files: ENTITY_NOT_FOUND for a file whose
     * layout does not use the device.
     */
    @SneakyThrows
    public MRCMANAGEMENT$VerifyPlacementResponse verifyPlacement(ByteString volumeUuid, List<Long> fileIds,
            long deviceId) {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            for (long fileId : fileIds) {
                FileEntry entry = session.getFileAttributes(fileId);
                if (entry == null || entry.isEmpty() || !entry.getDeviceIds().contains(deviceId)) {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                            "file %d of volume %s is not placed on device %d", fileId, volumeUuid.toStringUtf8(),
                            deviceId);
                }
            }
        }
        return MRCMANAGEMENT$VerifyPlacementResponse.getDefaultInstance();
    }

    /** Checkpoints the volume's database; the handler gets null when done. */
    public void triggerCheckpoint(ByteString volumeUuid, ResultHandler handler) {
        try {
            volumes.checkpointVolume(volumeUuid);
            handler.succeed(null);
        } catch (RuntimeException e) {
            handler.fail(new ErrorResponseException(e).getErrorResponse());
        }
    }

    /** Forgets an orphaned file: the handler gets the descriptor of the data to delete. */
    public void forgetOrphanedFile(ByteString volumeUuid, long fileId, ResultHandler handler) {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = session.getFileById(fileId);
            if (file == null) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                        "file %d of volume %s does not exist", fileId, volumeUuid.toStringUtf8());
            }
            FILEDATAMODEL$FileStorageDescriptor descriptor = forgetter.forgetOrphanedFile(session, file);
            session.commit();
            handler.succeed(descriptor);
        } catch (Exception e) {
            handler.fail((e instanceof ErrorResponseException ? (ErrorResponseException) e
                    : new ErrorResponseException(e)).getErrorResponse());
        }
    }

    /** Fails unless the volume is open on this service. */
    @SneakyThrows
    public void validateVolume(ByteString volumeUuid) {
        if (!hasVolume(volumeUuid)) {
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET, "volume %s is not open on this service",
                    volumeUuid.toStringUtf8());
        }
    }

    public boolean hasVolume(ByteString volumeUuid) {
        return volumes.getVolumeIds().contains(volumeUuid);
    }

    /** The volume's registration changed: its state is read again from its database. */
    public void notifyVolume(ByteString volumeUuid) {
        com.peldavik.metadata.attributes.VolumeMetadataStore volume =
                volumes.getMetadataDevices().getOnlineVolume(volumeUuid);
        if (volume != null) {
            volume.refresh();
        }
    }

    /** The metadata of the path's entries, from the volume's root down to the path's target. */
    public FileMetadataRecord[] resolvePath(ByteString volumeUuid, ByteString path) throws ErrorResponseException {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            return session.listFiles(new FilePath(volumeUuid, path), null);
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Marks the file as having an error (lost data, inaccessible majority). */
    public Void setFileError(ByteString volumeUuid, long fileId, MRCDATAMODEL$FileErrorDetails$ErrorCode code,
            String details) throws ErrorResponseException {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            session.recordFileError(fileId, code, TimeSync.getMillisFromMicros(), details == null ? "" : details);
            session.commit();
        }
        return null;
    }

    public void clearFileError(ByteString volumeUuid, long fileId) throws ErrorResponseException {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            session.clearFileError(fileId);
            session.commit();
        }
    }

    /** Changes the devices of one stripe (replica set) of a file's segment. */
    private interface StripeEdit {
        void apply(MRCDATAMODEL$ReplicaSet$Builder replicaSet) throws ErrorResponseException;
    }

    /**
     * Edits a replica set of the file: checks the expected replica set version (0: any), applies
     * the change, raises the replica set's and the layout's versions and stores the layout.
     */
    private MRCDATAMODEL$FileLayout editReplicaSet(MetadataSession session, FileMetadataRecord file, long offset,
            int stripe, long expectedVersion, StripeEdit edit) throws ErrorResponseException {
        FileEntry entry = session.getFileAttributes(file.getId());
        MRCDATAMODEL$FileLayout layout = entry == null ? null : entry.getFileLayout();
        if (layout == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file %d has no layout", file.getId());
        }
        int segment = new SegmentLayout(layout).getSegmentIndex(offset);
        MRCDATAMODEL$FileLayout$Builder newLayout = layout.toBuilder().setVersion(layout.getVersion() + 1);
        MRCDATAMODEL$ReplicaSet$Builder replicaSet = newLayout.getSegmentBuilder(segment).getStripeBuilder(stripe);
        if (expectedVersion > 0 && replicaSet.getVersion() != expectedVersion) {
            throw new ErrorResponseException(RPC$ErrorType.REPLICA_SET_OUTDATED,
                    "replica set version of file %d is %d, not %d", file.getId(), replicaSet.getVersion(),
                    expectedVersion);
        }
        edit.apply(replicaSet);
        replicaSet.setVersion(replicaSet.getVersion() + 1);
        FileEntry updated = entry.copy();
        updated.setFileLayout(newLayout.build());
        session.writeFileEntry(file, updated);
        session.updateFileMaps(file.getId(), entry.getDeviceUsage(), updated.getDeviceUsage());
        return newLayout.build();
    }

    private static FileMetadataRecord existingFile(MetadataSession session, long fileId) throws ErrorResponseException {
        FileMetadataRecord file = session.getFileById(fileId);
        if (file == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file %d does not exist", fileId);
        }
        return file;
    }

    private static void fail(ResultHandler handler, Exception e) {
        handler.fail((e instanceof ErrorResponseException ? (ErrorResponseException) e
                : new ErrorResponseException(e)).getErrorResponse());
    }

    /**
     * Adds a replica on the device to a stripe of the file; the handler gets the file's new
     * descriptor (with a capability for the devices of the layout).
     */
    public void addReplica(ByteString volumeUuid, long fileId, long segmentOffset, long stripe,
            long expectedReplicaSetVersion, long deviceId, ResultHandler handler) {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = existingFile(session, fileId);
            MRCDATAMODEL$FileLayout layout = editReplicaSet(session, file, segmentOffset, (int) stripe,
                    expectedReplicaSetVersion, replicaSet -> {
                        if (replicaSet.getDeviceIdList().contains(deviceId)) {
                            throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                                    "device %d holds a replica already", deviceId);
                        }
                        replicaSet.addDeviceId(deviceId).setRequiresCatchUp(true);
                    });
            session.commit();
            handler.succeed(buildFileStorageDescriptor(file, layout, new FileEntry(fileId, layout).getDeviceIds()));
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /** Removes the replica on the device from a stripe of the file. */
    public void removeReplica(ByteString volumeUuid, long fileId, long segmentOffset, long stripe,
            long expectedReplicaSetVersion, long deviceId, boolean removeCatchUpRequired, ResultHandler handler) {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = existingFile(session, fileId);
            editReplicaSet(session, file, segmentOffset, (int) stripe, expectedReplicaSetVersion, replicaSet -> {
                List<Long> remaining = new java.util.ArrayList<>(replicaSet.getDeviceIdList());
                if (!remaining.remove(deviceId)) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                            "device %d holds no replica of the stripe", deviceId);
                }
                replicaSet.clearDeviceId().addAllDeviceId(remaining);
                if (removeCatchUpRequired) {
                    replicaSet.clearRequiresCatchUp();
                }
            });
            session.commit();
            handler.succeed(null);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /**
     * Moves stripes of an erasure-coded segment to new devices (chosen by the placement engine,
     * away from the devices of the other stripes).
     */
    public void replaceStripes(ByteString volumeUuid, long fileId, long segmentOffset, List<Long> stripeNumbers,
            ResultHandler handler) {
        List<Integer> stripes = new java.util.ArrayList<>();
        for (long stripe : stripeNumbers) {
            stripes.add((int) stripe);
        }
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = existingFile(session, fileId);
            FileEntry entry = session.getFileAttributes(fileId);
            SegmentLayout layout = entry.getSegmentLayout();
            int segment = layout.getSegmentIndex(segmentOffset);
            PlacementContext2 placement = layoutFactory.createSegmentLayout(session.getStore(), file, null,
                    segmentOffset == 0, layout.getSegment(segment).getLength(),
                    segment > 0 ? layout.getSegment(segment - 1) : null);
            Map<Integer, Collection<Long>> replaced = placementEngine.replaceStripes(placement, file, layout, segment,
                    stripes, deviceRegistry.getDeviceTable());
            for (Map.Entry<Integer, Collection<Long>> stripe : replaced.entrySet()) {
                // the next edit starts from the layout stored by the previous one
                editReplicaSet(session, file, segmentOffset, stripe.getKey(), 0,
                        replicaSet -> replicaSet.clearDeviceId().addAllDeviceId(stripe.getValue())
                                .setRequiresCatchUp(true));
            }
            session.commit();
            handler.succeed(null);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    public DeviceRegistry getDeviceRegistry() {
        return deviceRegistry;
    }

    public FileLayoutFactory getLayoutFactory() {
        return layoutFactory;
    }

    public FilePlacementEngine getPlacementEngine() {
        return placementEngine;
    }

    // ---- The requests of MetadataRequestFactory (maintenance tasks) ----

    private MetadataSession open(ByteString volumeUuid, IsolationMode mode) {
        return volumes.openVolume(volumeUuid, mode);
    }

    private MetadataSession open(String volumeUuid, IsolationMode mode) {
        return volumes.openVolume(ByteString.copyFromUtf8(volumeUuid), mode);
    }

    private static ErrorResponseException toError(Exception e) {
        return e instanceof ErrorResponseException ? (ErrorResponseException) e : new ErrorResponseException(e);
    }

    /** The file with a storage descriptor for its data (none if it has no layout). */
    private ScannedFile scanned(MetadataSession session, long fileId, FileMetadataRecord file,
            com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry indexEntry) {
        if (file == null) {
            return new ScannedFile(fileId, null, null, 0, indexEntry);
        }
        FileEntry attributes = session.getFileAttributes(fileId);
        MRCDATAMODEL$FileLayout layout = attributes == null ? null : attributes.getFileLayout();
        if (layout == null || layout.getSegmentCount() == 0) {
            return new ScannedFile(fileId, file, null, 0, indexEntry);
        }
        return new ScannedFile(fileId, file, buildFileStorageDescriptor(file, layout, attributes.getDeviceIds()),
                attributes.getLastScrubTimestampS(), indexEntry);
    }

    /**
     * One batch of the volume's files in file id order, after the position (the last file id of
     * the previous batch, 8 bytes; empty: from the start). The payload of the result is null once
     * the index is done.
     */
    public GetFilesResult fetchBatch(ByteString volumeUuid, byte[] position, boolean first, int batchSize,
            boolean cacheable) throws ErrorResponseException {
        long after = position == null || position.length < Long.BYTES ? 0
                : java.nio.ByteBuffer.wrap(position).getLong();
        List<ScannedFile> files = new java.util.ArrayList<>();
        int read = 0;
        boolean more;
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED);
                com.peldavik.metadata.attributes.storage.FileIdIndexIterator rows =
                        session.getStore().getBackend().getFileIdIndexIterator(after + 1, 0)) {
            while (read < Math.max(1, batchSize) && rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                read++;
                after = row.getFileId();
                FileMetadataRecord file = session.getFile(row);
                files.add(scanned(session, row.getFileId(), file, row.getEntry()));
            }
            more = rows.hasNext();
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return new GetFilesResult(files, read,
                more ? java.nio.ByteBuffer.allocate(Long.BYTES).putLong(after).array() : null);
    }

    /** Erases the metadata of a file that only exists in snapshots; the handler gets the file. */
    public void eraseSnapshotFile(ByteString volumeUuid, ScannedFile file, ResultHandler handler) {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            session.deleteFileById(file.getFileId());
            session.commit();
            handler.succeed(file);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /** Erases the file id index entry (the back link to its directories) of a snapshot-only file. */
    public void removeEntry(ByteString volumeUuid, long fileId, ResultHandler handler) {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            session.deleteFileIdEntry(com.peldavik.metadata.attributes.storage.index.FileIdKeys.toKey(fileId));
            session.commit();
            handler.succeed(null);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /** The metadata of the file the path of the volume names; ENOENT if there is none. */
    public FileMetadataRecord mergeKeys(ByteString volumeUuid, ByteString path) throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED)) {
            return new com.peldavik.metadata.utils.FileResolver(session, new FilePath(volumeUuid, path), null)
                    .getTarget();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /**
     * One page of the entries of a directory, from the key given (inclusive; null: from the
     * start), at most maxResults entries read. Entries the filter rejects are left out; with
     * keepDirectories, directories are kept whatever the filter says (so a recursive listing can
     * descend into them).
     */
    public DirListing filterFiles(com.peldavik.proto.RPC$UserCredentials credentials, ByteString volumeUuid,
            Long directoryId, byte[] fromKey, int maxResults, boolean keepDirectories,
            java.util.function.Predicate<FileMetadataRecord> filter) throws ErrorResponseException {
        List<DirEntry> entries = new java.util.ArrayList<>();
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED);
                com.peldavik.metadata.attributes.EntryIterator children = session.getDirectoryEntry(directoryId, null,
                        fromKey, Math.max(1, maxResults), session.getSnapshotVersion())) {
            while (children.hasNext()) {
                com.peldavik.metadata.accounting.DirectoryEntry child = children.next();
                FileMetadataRecord record = child.getMetadata();
                if (record == null || record.hasNoLinks()) {
                    continue;
                }
                if ((keepDirectories && record.getFileType() == FileType.DIRECTORY) || filter == null
                        || filter.test(record)) {
                    entries.add(new DirEntry(record, child.getParentId(), child.getFileName()));
                }
            }
            return new DirListing(entries, children.peekKey());
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** The path of the file in its volume. */
    public ByteString lookup(ByteString volumeUuid, long fileId) throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED)) {
            return session.getFilePath(fileId);
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** The metadata record of the file, or null if there is none. */
    public FileMetadataRecord getValue(ByteString volumeUuid, long fileId) throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED)) {
            return session.getFileById(fileId);
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** The file's metadata as stored (serialized), or null if there is none. */
    public byte[] lookupById(ByteString volumeUuid, long fileId) throws ErrorResponseException {
        FileMetadataRecord file = getValue(volumeUuid, fileId);
        return file == null ? null : file.toFileMetadata().toByteArray();
    }

    /** Sets the replication factor of the file's storage layout. */
    public void applyConfig(ByteString volumeUuid, FileMetadataRecord file, int replicationFactor)
            throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord current = existingFile(session, file.getId());
            current.setStorageLayout(current.getStorageLayout().toBuilder()
                    .setReplicationFactor(replicationFactor).build());
            session.updateFile(current);
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Moves the given stripes of a segment to other devices (see replaceStripes). */
    public void queryBatch(ByteString volumeUuid, long fileId, long segmentOffset, Collection stripes,
            ResultHandler handler) {
        List<Long> numbers = new java.util.ArrayList<>();
        for (Object stripe : stripes) {
            numbers.add(((StripeBufferInfo) stripe).getStripeNumber());
        }
        replaceStripes(volumeUuid, fileId, segmentOffset, numbers, handler);
    }

    /**
     * Unlinks the file from the directory parentId (from all its directories if parentId is 0 or
     * less); the handler gets null.
     */
    public void queryTimed(ByteString volumeUuid, long fileId, long parentId, ResultHandler handler) {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = existingFile(session, fileId);
            List<Long> parents = file.getParentIds();
            List<ByteString> names = file.getFileNames();
            for (int i = 0; i < parents.size(); i++) {
                if (parentId <= 0 || parents.get(i) == parentId) {
                    session.unlinkName(parents.get(i), names.get(i));
                }
            }
            session.commit();
            handler.succeed(null);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /**
     * Checks the placement of one file: OK when its layout matches the volume's policies (and the
     * failure domain type, if given), else the corrections of each stripe to correct. A replica on
     * one of the devices given (being emptied) or on a device the placement policy no longer admits
     * (e.g. its tags) is replaced: ADD of a device the replacement chooser picks, then DELETE of it
     * (METADATA_DELETE for a device whose data is not read, REGENERATE or DECOMMISSIONED, while
     * another replica of the stripe stays, in an erasure-coded segment always, unless the stripe
     * requires catch-up); a stripe with more replicas than its factor only loses
     * the replica. A replica without a replacement device is left (the file is still reported).
     */
    SetQueryResult checkPlacement(MetadataSession session, long fileId, Set<?> devices,
            com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType failureDomainType) {
        ByteString volumeUuid = session.getVolumeUuid();
        FileMetadataRecord file = session.getFileById(fileId);
        FileEntry attributes = file == null ? null : session.getFileAttributes(fileId);
        if (file == null || file.hasNoLinks()) {
            return new SetQueryResult(volumeUuid, fileId, 0, 0,
                    com.peldavik.proto.MRCMANAGEMENT$Condition.FILE_UNKNOWN_TO_VOLUME, java.util.Collections.emptyList(),
                    null);
        }
        MRCDATAMODEL$FileLayout layout = attributes == null ? null : attributes.getFileLayout();
        if (layout == null || layout.getSegmentCount() == 0) {
            return new SetQueryResult(volumeUuid, fileId, file.getSize(), file.getTruncateEpoch(),
                    com.peldavik.proto.MRCMANAGEMENT$Condition.OK, java.util.Collections.emptyList(), null);
        }
        List<com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections> corrections = new java.util.ArrayList<>();
        boolean correct = new com.peldavik.metadata.layout.LayoutChecker(layoutFactory)
                .checkLayout(session.getStore(), file).getStatus()
                != com.peldavik.metadata.layout.LayoutCheckStatus.OK
                || (failureDomainType != null && failureDomainType != attributes.getFailureDomain());
        // the layout with the devices chosen so far, which the chooser then avoids
        MRCDATAMODEL$FileLayout$Builder chosen = layout.toBuilder();
        for (int s = 0; s < layout.getSegmentCount(); s++) {
            com.peldavik.proto.MRCDATAMODEL$Segment segment = layout.getSegment(s);
            PlacementContext2 placement = layoutFactory.createSegmentLayout(session.getStore(), file, null,
                    segment.getStartOffset() == 0, segment.getLength(), s > 0 ? layout.getSegment(s - 1) : null);
            DeviceFilterBuilder policy = new DeviceFilterBuilder()
                    .requiringTags(placement.getPlacementConfiguration().getRequiredDeviceTags().getTagsList())
                    .forbiddingTags(placement.getPlacementConfiguration().getForbiddenDeviceTags().getTagsList());
            for (int k = 0; k < segment.getStripeCount(); k++) {
                com.peldavik.proto.MRCDATAMODEL$ReplicaSet stripe = segment.getStripe(k);
                com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections$Builder stripeCorrections =
                        com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections.newBuilder()
                                .setSegmentOffset(segment.getStartOffset()).setStripeNumber(k);
                int surplus = stripe.getDeviceIdCount() - placement.getReplicationFactor();
                int kept = stripe.getDeviceIdCount();
                for (long deviceId : stripe.getDeviceIdList()) {
                    DeviceInfo device = deviceRegistry.getDevice(deviceId);
                    if ((devices == null || !devices.contains(deviceId)) && policy.accepts(device)) {
                        continue;
                    }
                    correct = true;
                    if (surplus-- <= 0) {
                        DeviceInfo replacement = placementEngine.chooseReplacementDevice(placement, file,
                                new SegmentLayout(chosen.build()), segment.getStartOffset(), k, deviceId, 0, 0);
                        if (replacement == null) {
                            continue;
                        }
                        chosen.getSegmentBuilder(s).getStripeBuilder(k).addDeviceId(replacement.getDeviceRef().getDeviceId());
                        stripeCorrections.addCorrection(replicaCorrection(MRCMANAGEMENT$ReplicaCorrection$Action.ADD,
                                replacement.getDeviceRef().getDeviceId()));
                    }
                    // metadata-only removals run first: one replica of the stripe always stays, except in
                    // an erasure-coded segment, whose stripe is rebuilt from the other stripes; not while a
                    // replica of the stripe may still lack data (requires catch-up): it may be the last that holds it
                    boolean metadataOnly = device.isRegenerateOrDecommissioned() && !stripe.getRequiresCatchUp()
                            && (segment.getStripeCount() > 1 || kept-- > 1);
                    stripeCorrections.addCorrection(replicaCorrection(metadataOnly
                            ? MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE
                            : MRCMANAGEMENT$ReplicaCorrection$Action.DELETE, deviceId));
                }
                if (stripeCorrections.getCorrectionCount() > 0) {
                    corrections.add(stripeCorrections.build());
                }
            }
        }
        return new SetQueryResult(volumeUuid, fileId, file.getSize(), file.getTruncateEpoch(),
                !correct ? com.peldavik.proto.MRCMANAGEMENT$Condition.OK
                        : com.peldavik.proto.MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY,
                corrections, buildFileStorageDescriptor(file, layout, attributes.getDeviceIds()));
    }

    private static MRCMANAGEMENT$ReplicaCorrection replicaCorrection(MRCMANAGEMENT$ReplicaCorrection$Action action,
            long deviceId) {
        return MRCMANAGEMENT$ReplicaCorrection.newBuilder().setAction(action).setTargetDeviceId(deviceId).build();
    }

    /** Checks the placement of the file against the volume's policies and the devices given. */
    public void querySet(ByteString volumeUuid, long fileId, Set devices, ResultHandler handler) {
        if (!hasVolume(volumeUuid)) {
            handler.succeed(new SetQueryResult(volumeUuid, fileId, 0, 0,
                    com.peldavik.proto.MRCMANAGEMENT$Condition.VOLUME_UNKNOWN, java.util.Collections.emptyList(),
                    null));
            return;
        }
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED)) {
            handler.succeed(checkPlacement(session, fileId, devices, null));
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /**
     * Size and file count of the volume's files, counted as the placement says; with devices
     * given, only the data on these devices counts (files without any are left out).
     */
    public SizeAndFileCount queryPlacement(ByteString volumeUuid, ReplicaPlacement placement, Set devices,
            com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType failureDomainType) throws ErrorResponseException {
        long files = 0;
        long bytes = 0;
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED);
                com.peldavik.metadata.attributes.storage.FileIdIndexIterator rows =
                        session.getStore().getBackend().getFileIdIndexIterator(0, 0)) {
            while (rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                FileMetadataRecord file = session.getFile(row);
                if (file == null || file.getFileType() != FileType.FILE) {
                    continue;
                }
                FileEntry attributes = session.getFileAttributes(row.getFileId());
                MRCDATAMODEL$FileLayout layout = attributes == null ? null : attributes.getFileLayout();
                long counted = countBytes(file, layout, placement, devices, failureDomainType, attributes);
                if (counted >= 0) {
                    files++;
                    bytes += counted;
                }
            }
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return new SizeAndFileCount(files, bytes);
    }

    /** The bytes of the file that count, or -1 if the file does not count at all. */
    private static long countBytes(FileMetadataRecord file, MRCDATAMODEL$FileLayout layout, ReplicaPlacement placement,
            Set devices, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType failureDomainType,
            FileEntry attributes) {
        boolean restricted = devices != null && !devices.isEmpty();
        if (placement == ReplicaPlacement.LOGICAL && !restricted) {
            return file.getSize();
        }
        if (placement == ReplicaPlacement.FAILURE_DOMAIN_TARGET_DEMAND && failureDomainType != null
                && failureDomainType == attributes.getFailureDomain()) {
            return -1;
        }
        long bytes = -1;
        if (layout == null) {
            return restricted ? -1 : 0;
        }
        for (com.peldavik.proto.MRCDATAMODEL$Segment segment : layout.getSegmentList()) {
            int stripes = Math.max(1, segment.getStripeCount());
            for (com.peldavik.proto.MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                if (placement == ReplicaPlacement.CATCH_UP_DEMAND && !stripe.getRequiresCatchUp()
                        && !segment.getRequiresCatchUp()) {
                    continue;
                }
                for (long deviceId : stripe.getDeviceIdList()) {
                    if (!restricted || devices.contains(deviceId)) {
                        bytes = Math.max(bytes, 0) + (placement == ReplicaPlacement.LOGICAL ? 0 : segment.getLength() / stripes);
                    }
                }
            }
        }
        return placement == ReplicaPlacement.LOGICAL && bytes >= 0 ? file.getSize() : bytes;
    }

    /** Records when the volume was last scrubbed (the time of the last finished scrub). */
    public void deleteEntry(ByteString volumeUuid, long timestampMs, ResultHandler handler) {
        try {
            volumes.getMetadataDevices().getVolume(volumeUuid).getVolume().setLastScrubTimestampMs(timestampMs);
            handler.succeed(null);
        } catch (Exception e) {
            fail(handler, e);
        }
    }

    /** The uuids of the volumes with a database on the metadata device. */
    public Collection<String> getVolume(long deviceId) throws ErrorResponseException {
        List<String> result = new java.util.ArrayList<>();
        for (com.peldavik.proto.DIRVOLUMES$RegisteredVolume volume : volumes.listVolumesOnDevice(deviceId, true)) {
            result.add(volume.getUuid());
        }
        return result;
    }

    /** Brings the volume's database on the device up to date: its catch-up is finished. */
    public void markCatchUpFinished(long deviceId, String volumeUuid) throws ErrorResponseException {
        volumes.markCatchUpFinished(deviceId, volumeUuid);
    }

    /** Stops mirroring the volume from its source. */
    public void disconnectMirroredVolume(String volumeUuid) throws ErrorResponseException {
        try {
            volumes.markDeleted(ByteString.copyFromUtf8(volumeUuid));
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Removes the volume from this service's metadata devices. */
    public void deleteVolume(String volumeUuid) throws ErrorResponseException {
        try {
            volumes.removeVolume(ByteString.copyFromUtf8(volumeUuid));
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** The metadata layout version of the volume. */
    public Integer getVolumeInfo(String volumeUuid) throws ErrorResponseException {
        try {
            return volumes.getMetadataDevices().getVolume(ByteString.copyFromUtf8(volumeUuid)).getVolume()
                    .getMetadataLayoutVersion();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Stores the metadata layout version of the volume. */
    public void setVolumeLimit(String volumeUuid, int layoutVersion) throws ErrorResponseException {
        try {
            com.peldavik.metadata.attributes.VolumeMetadataStore volume =
                    volumes.getMetadataDevices().getVolume(ByteString.copyFromUtf8(volumeUuid));
            com.peldavik.metadata.attributes.VolumeAccounting.writeMetadataLayoutVersion(volume.getBackend(),
                    layoutVersion);
            volume.refresh();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Changes the mode of the volume; the volume must have the layout version given. */
    public void setVolumeMode(String volumeUuid, com.peldavik.proto.MRCMANAGEMENT$VolumeMode mode, int layoutVersion)
            throws ErrorResponseException {
        try (MetadataSession session = volumes.openVolumeUnchecked(ByteString.copyFromUtf8(volumeUuid),
                IsolationMode.ISOLATED)) {
            session.setVolumeMode(mode, false, layoutVersion);
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Deletes all snapshots of the volume and counts its usage anew. */
    public void clearVolume(String volumeUuid) throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            for (Object snapshot : new java.util.ArrayList<Object>(session.getSnapshots())) {
                session.deleteSnapshotVersion(((com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot) snapshot).getVersion());
            }
            session.commit();
            session.getStore().getVolume().reinitialize();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /** Checkpoints the volume's database; the handler gets where the checkpoint is kept. */
    public void getMetadata(ByteString volumeUuid, ResultHandler handler) throws ErrorResponseException {
        com.peldavik.metadata.attributes.VolumeMetadataStore volume = volumes.getMetadataDevices().getVolume(volumeUuid);
        volume.getBackend().getDatabase().checkpoint();
        handler.succeed(new com.peldavik.metadata.attributes.storage.StorageLocation(volume.getDeviceId(),
                new java.io.File(volume.getBackend().getDatabase().getName())));
    }

    /**
     * Counts the volume's usage anew and marks the accounting current as of the checkpoint; answers
     * the reaccounted file count and logical size of the volume.
     */
    public SizeAndFileCount writeNewVolumeAccounting(com.peldavik.metadata.attributes.storage.StorageLocation checkpoint,
            ByteString volumeUuid) throws ErrorResponseException {
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            session.getStore().getVolume().reinitialize();
            session.setVolumeLimits(checkpoint);
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return queryPlacement(volumeUuid, ReplicaPlacement.LOGICAL, java.util.Collections.emptySet(), null);
    }

    /**
     * The log sequence number the accounting of the checkpoint is current to; from is the first
     * sequence number of interest (the checkpoint's own accounting is current to its highest).
     */
    public com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber readLogRange(
            com.peldavik.metadata.attributes.storage.StorageLocation checkpoint, ByteString volumeUuid,
            com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber highest, long from) throws ErrorResponseException {
        if (highest.getSequenceNo() < from) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "checkpoint %s of volume %s ends at %d, before %d", checkpoint, volumeUuid.toStringUtf8(),
                    highest.getSequenceNo(), from);
        }
        return highest;
    }

    /**
     * Brings the accounting of the volume forward over its log from the checkpoint's sequence
     * number to the one given: the usage is counted anew at the current state.
     */
    public void appendLog(com.peldavik.metadata.attributes.storage.StorageLocation checkpoint, ByteString volumeUuid,
            com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber from,
            com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber to) throws ErrorResponseException {
        writeNewVolumeAccounting(checkpoint, volumeUuid);
    }

    /** The name of the volume's database, which the update stream of the volume is named by. */
    public ByteString lookupEntry(ByteString volumeUuid,
            com.peldavik.metadata.attributes.storage.StorageLocation checkpoint) throws ErrorResponseException {
        try {
            return volumes.getMetadataDevices().getVolume(volumeUuid).getBackend().getDatabase().getNameBytes();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    /**
     * Clears the catch-up mark of the stripes of the file whose replicas are now the new ones
     * (devices of the old ones that are no longer there were caught up or dropped).
     */
    public void removeCatchUpRequired(ByteString volumeUuid, long fileId, long segmentOffset,
            List<NodeInfo> oldReplicas, List<NodeInfo> newReplicas) throws ErrorResponseException {
        Set<Long> current = new java.util.HashSet<>();
        for (NodeInfo replica : newReplicas) {
            current.add(replica.getDeviceId());
        }
        try (MetadataSession session = open(volumeUuid, IsolationMode.ISOLATED)) {
            FileMetadataRecord file = existingFile(session, fileId);
            FileEntry entry = session.getFileAttributes(fileId);
            MRCDATAMODEL$FileLayout layout = entry == null ? null : entry.getFileLayout();
            if (layout == null) {
                return;
            }
            MRCDATAMODEL$FileLayout$Builder updated = layout.toBuilder();
            for (com.peldavik.proto.MRCDATAMODEL$Segment$Builder segment : updated.getSegmentBuilderList()) {
                if (segment.getStartOffset() != segmentOffset) {
                    continue;
                }
                for (MRCDATAMODEL$ReplicaSet$Builder stripe : segment.getStripeBuilderList()) {
                    if (current.equals(new java.util.HashSet<>(stripe.getDeviceIdList()))) {
                        stripe.clearRequiresCatchUp();
                    }
                }
                segment.clearRequiresCatchUp();
            }
            FileEntry changed = entry.copy();
            changed.setFileLayout(updated.build());
            session.writeFileEntry(file, changed);
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }

    // ---- Directory tree back links (the volume directory update task) ----

    /**
     * Checks the back links (parent and name) of up to batch files of the file id index, from the
     * offset-th file on: a back link without its directory tree entry is stale and removed.
     */
    public com.peldavik.metadata.update.BatchUpdateResult readValue(ByteString volumeUuid, int batch, long offset,
            int targetLayoutVersion) throws ErrorResponseException {
        long processed = 0;
        long corrected = 0;
        boolean more;
        try (MetadataSession session = volumes.openVolumeUnchecked(volumeUuid, IsolationMode.ISOLATED);
                com.peldavik.metadata.attributes.storage.FileIdIndexIterator rows =
                        session.getStore().getBackend().getFileIdIndexIterator(0, 0)) {
            for (long skipped = 0; skipped < offset && rows.hasNext(); skipped++) {
                rows.nextRow();
            }
            while (processed < Math.max(1, batch) && rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                processed++;
                FileMetadataRecord file = row.getMetadataRecord(session.getVolumeUuid(), session.getVolumeName());
                if (file == null || file.getId() <= 1) {
                    continue;
                }
                List<Long> parents = new java.util.ArrayList<>(file.getParentIds());
                List<ByteString> names = new java.util.ArrayList<>(file.getFileNames());
                boolean changed = false;
                for (int j = 0; j < parents.size(); j++) {
                    if (!session.hasEntry(parents.get(j), names.get(j))) {
                        file.removeHardLink(parents.get(j), names.get(j));
                        changed = true;
                        corrected++;
                    }
                }
                if (changed) {
                    session.writeFileRecord(file);
                }
            }
            more = rows.hasNext();
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return new com.peldavik.metadata.update.BatchUpdateResult(processed, corrected, null, !more);
    }

    /** Checks up to batch directory tree entries from the key given (null: from the start). */
    public com.peldavik.metadata.update.BatchUpdateResult writeValue(ByteString volumeUuid, int batch, byte[] startKey)
            throws ErrorResponseException {
        return writeValueBlock(volumeUuid, 0, batch, startKey, false);
    }

    /**
     * Checks up to batch directory tree entries from the key given (null: from the start; the
     * second pass always starts there): a file that lacks the back link of an entry naming it
     * gets it. The last key of the result is where the next batch starts.
     */
    public com.peldavik.metadata.update.BatchUpdateResult writeValueBlock(ByteString volumeUuid,
            int targetLayoutVersion, int batch, byte[] startKey, boolean secondPass) throws ErrorResponseException {
        long processed = 0;
        long corrected = 0;
        byte[] next;
        try (MetadataSession session = volumes.openVolumeUnchecked(volumeUuid, IsolationMode.ISOLATED);
                com.peldavik.metadata.attributes.EntryIterator entries = session.getEntryByKeys(
                        secondPass ? null : startKey, null, Math.max(1, batch))) {
            while (entries.hasNext()) {
                com.peldavik.metadata.accounting.DirectoryEntry entry = entries.next();
                processed++;
                FileMetadataRecord file = entry.getMetadata();
                if (file == null) {
                    continue;
                }
                boolean linked = false;
                List<Long> parents = file.getParentIds();
                List<ByteString> names = file.getFileNames();
                for (int j = 0; j < parents.size() && !linked; j++) {
                    linked = parents.get(j) == entry.getParentId() && names.get(j).equals(entry.getFileName());
                }
                if (!linked) {
                    file.addHardLink(entry.getParentId(), entry.getFileName());
                    session.writeFileRecord(file);
                    corrected++;
                }
            }
            next = entries.peekKey();
            session.commit();
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return new com.peldavik.metadata.update.BatchUpdateResult(processed, corrected, next, next == null);
    }

    // ---- Scans of a volume's files for the placement and catch-up tasks ----

    /**
     * Checks the placement of up to max files after the file id given (up to lastFileId, -1: to
     * the end); files whose condition is accepted go to the output. Returns the last file id read,
     * or -1 once there is no file left.
     */
    public long checkPlacements(ByteString volumeUuid, long afterFileId, long lastFileId, int max, Set<Long> devices,
            com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType failureDomainType,
            Set<com.peldavik.proto.MRCMANAGEMENT$Condition> accepted, List<SetQueryResponse> output)
            throws ErrorResponseException {
        long last = -1;
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED);
                com.peldavik.metadata.attributes.storage.FileIdIndexIterator rows =
                        session.getStore().getBackend().getFileIdIndexIterator(afterFileId + 1, 0)) {
            int read = 0;
            while (read < Math.max(1, max) && rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                if (lastFileId >= 0 && row.getFileId() > lastFileId) {
                    break;
                }
                read++;
                last = row.getFileId();
                FileMetadataRecord file = session.getFile(row);
                if (file == null || file.getFileType() != FileType.FILE) {
                    continue;
                }
                SetQueryResult result = checkPlacement(session, row.getFileId(), devices, failureDomainType);
                if (accepted.contains(result.getCondition())) {
                    output.add(new SetQueryResponse(result));
                }
            }
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return last;
    }

    /**
     * The stripes of up to max files after the file id given that have a replica on one of the
     * devices (only those marked as requiring catch-up, if asked to). Returns the last file id
     * read, or -1 once there is no file left.
     */
    public long findCatchUpStripes(ByteString volumeUuid, long afterFileId, int max, Set<Long> devices,
            boolean onlyMarked, List<CatchUpStripe> output) throws ErrorResponseException {
        long last = -1;
        try (MetadataSession session = open(volumeUuid, IsolationMode.NON_ISOLATED);
                com.peldavik.metadata.attributes.storage.FileIdIndexIterator rows =
                        session.getStore().getBackend().getFileIdIndexIterator(afterFileId + 1, 0)) {
            int read = 0;
            while (read < Math.max(1, max) && rows.hasNext()) {
                com.peldavik.metadata.attributes.storage.FileIdIndexRow row = rows.nextRow();
                read++;
                last = row.getFileId();
                FileMetadataRecord file = session.getFile(row);
                FileEntry attributes = file == null ? null : session.getFileAttributes(row.getFileId());
                MRCDATAMODEL$FileLayout layout = attributes == null ? null : attributes.getFileLayout();
                if (layout == null) {
                    continue;
                }
                FILEDATAMODEL$FileStorageDescriptor descriptor = null;
                // One entry a file: its catch-up covers every segment of the file.
                segments:
                for (com.peldavik.proto.MRCDATAMODEL$Segment segment : layout.getSegmentList()) {
                    for (int stripe = 0; stripe < segment.getStripeCount(); stripe++) {
                        com.peldavik.proto.MRCDATAMODEL$ReplicaSet replicas = segment.getStripe(stripe);
                        boolean onDevice = false;
                        for (long deviceId : replicas.getDeviceIdList()) {
                            onDevice |= devices.isEmpty() || devices.contains(deviceId);
                        }
                        if (!onDevice || (onlyMarked && !replicas.getRequiresCatchUp() && !segment.getRequiresCatchUp())) {
                            continue;
                        }
                        if (descriptor == null) {
                            descriptor = buildFileStorageDescriptor(file, layout, attributes.getDeviceIds());
                        }
                        output.add(new CatchUpStripe(volumeUuid, file, descriptor, segment.getStartOffset(), stripe));
                        break segments;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw toError(e);
        }
        return last;
    }

    /** The configuration of the volume. */
    public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration getVolumeConfiguration(String volumeUuid)
            throws ErrorResponseException {
        try {
            return volumes.getMetadataDevices().getVolume(ByteString.copyFromUtf8(volumeUuid)).getVolumeConfiguration();
        } catch (RuntimeException e) {
            throw toError(e);
        }
    }
}
