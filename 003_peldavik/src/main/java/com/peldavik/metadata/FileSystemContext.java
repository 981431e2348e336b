package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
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

    /** The id of the file the path of the volume names; ENOENT if there is none. */
    public long resolvePath(ByteString volumeUuid, ByteString path) throws ErrorResponseException {
        try (MetadataSession session = volumes.openVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            return new com.peldavik.metadata.utils.FileResolver(session, new FilePath(volumeUuid, path), null)
                    .getTarget().getId();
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
        session.writeFileAttributes(file, updated);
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
}
