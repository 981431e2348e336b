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
import com.peldavik.proto.MRCMANAGEMENT$VerifyPlacementResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import java.util.List;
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
