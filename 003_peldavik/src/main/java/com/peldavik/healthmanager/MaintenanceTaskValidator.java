/*
 * Checks a maintenance task start request before it runs, rejecting it through RpcChecks or
 * ErrorResponseException when its targets or settings do not fit the task type.
 * checkTaskPreconditions switches on the task type and draws on three sources: volumes read from
 * VolumeStore, device states read from DeviceRegistryService, and the health manager flag from the
 * system configuration. checkCopyFilesSettings separately validates the per-job source and
 * destination of copy, recode and move tasks. The validator keeps no state beyond the three
 * injected services and fixed status and type sets.
 */
package com.peldavik.healthmanager;

import lombok.SneakyThrows;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$DeviceType;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$FsType;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$TaskType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.service.DeviceRegistryService;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MaintenanceTaskValidator {
    /**
     * Device states allowed for tasks that need every target device fully online, such as scrub
     * and rebalancing.
     */
    private static final Set onlineDeviceStatuses = Collections.unmodifiableSet(
            EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE));

    /**
     * Cleanup also accepts devices being drained, so only devices in other states block it.
     */
    private static final Set onlineOrDrainingDeviceStatuses = Collections.unmodifiableSet(
            EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE,
                    DIRDATAMODEL$StorageDevice$Status.DRAIN));

    /**
     * Device types a make-device task may create; any other value is rejected, and the message
     * lists this set.
     */
    private static final Set validDeviceTypes = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEAPI$MakeDeviceSettings$DeviceType.DATA,
                    MAINTENANCEAPI$MakeDeviceSettings$DeviceType.METADATA,
                    MAINTENANCEAPI$MakeDeviceSettings$DeviceType.REGISTRY));

    /**
     * File systems a make-device task may format with: EXT4 or XFS only.
     */
    private static final Set validFsTypes = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEAPI$MakeDeviceSettings$FsType.EXT4,
                    MAINTENANCEAPI$MakeDeviceSettings$FsType.XFS));

    private final DeviceRegistryService storageDeviceRegistry;
    private final VolumeStore volumeRepository;
    private final SystemConfigurationService registryConfig;

    public MaintenanceTaskValidator(DeviceRegistryService storageDeviceRegistry, VolumeStore volumeRepository, SystemConfigurationService registryConfig) {
        super();
        this.storageDeviceRegistry = storageDeviceRegistry;
        this.volumeRepository = volumeRepository;
        this.registryConfig = registryConfig;
    }

    /**
     * An empty target list passes the volume and device checks without any lookup, so a case only
     * demands targets where a count check asks for them. ErrorResponseException passes through
     * unchanged, while any other Throwable, including checked exceptions that fetchDeviceStatus
     * rethrows unchecked, is logged as a warning and rethrown wrapped in IOException.
     */
    public void checkTaskPreconditions(MAINTENANCEAPI$StartTaskRequest request) throws ErrorResponseException, IOException {
        MAINTENANCEAPI$TaskType taskType = request.getTaskType();
        try {
            switch (taskType) {
            case CLEANUP:
                // Cleanup and scrub pass the raw list, so a UUID given twice is looked up twice;
                // the cases below copy it into a HashSet first, which drops duplicates.
                checkVolumesAvailable(request.getTargetVolumeList());
                // no offline or failed devices
                checkDeviceStatuses(null, request.getTargetDeviceList(), onlineOrDrainingDeviceStatuses);
                break;
            case SCRUB:
                checkVolumesAvailable(request.getTargetVolumeList());
                // Scrub needs every listed device ONLINE, so a draining device that cleanup would
                // accept is rejected here.
                checkDeviceStatuses(null, request.getTargetDeviceList(), onlineDeviceStatuses);
                break;           
            case CATCH_UP:
                checkCatchUpSettings(request.getCatchUpSettings());
                // With an empty allowed set the status test is skipped, so this only checks that
                // each listed device is registered.
                checkDeviceStatuses(null, request.getTargetDeviceList(), Collections.emptySet());
                break;
            case REBALANCE_METADATA_DEVICES:
                // All ids are checked for being positive before any registry lookup; for example,
                // targets [3, 0] fail on 0 before device 3 is fetched.
                for (Long deviceId : request.getTargetDeviceList()) {
                    RpcChecks.checkArgument(deviceId > 0, "Invalid device id (%d). Only device ids greater 0 are permitted.", deviceId);
                }
                // Each device must hold METADATA_DEVICE content and be ONLINE.
                checkDeviceStatuses(DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE, request.getTargetDeviceList(), onlineDeviceStatuses);
                break;
            case REBALANCE_DATA_DEVICES:
                for (Long deviceId : request.getTargetDeviceList()) {
                    RpcChecks.checkArgument(deviceId > 0, "Invalid device id (%d). Only device ids greater 0 are permitted.", deviceId);
                }
                checkDeviceStatuses(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE, request.getTargetDeviceList(), onlineDeviceStatuses);
                break;
            case ENFORCE_VOLUME_PLACEMENT:
                // Placement enforcement works on whole volumes, so any device restriction is
                // rejected before the volumes are looked up.
                RpcChecks.checkArgument(request.getTargetDeviceCount() == 0, "Must not restrict devices if enforcing placement. Invalid devices to restrict to: %s", Arrays.toString(request.getTargetDeviceList().toArray()));
                checkVolumesAvailable(new HashSet<>(request.getTargetVolumeList()));
                break;
            case ENFORCE_PLACEMENT:
                checkVolumesAvailable(new HashSet<>(request.getTargetVolumeList()));
                break;
            case FSTRIM:
                // fstrim needs at least one target device and no volume restriction.
                RpcChecks.checkArgument(request.getTargetDeviceCount() > 0, "The task requires at least one target device.");
                RpcChecks.checkArgument(request.getTargetVolumeCount() == 0, "The task should not be restricted to specific volumes. Invalid volume restriction: %s", Arrays.toString(request.getTargetVolumeList().toArray()));
                break;
            case MAKE_DEVICE: {
                // All four make-device settings must be present before their values are checked
                // against the allowed sets.
                RpcChecks.checkArgument(request.getMakeDeviceSettings().hasDevicePath(), "Device path should be assigned for make device task.");
                RpcChecks.checkArgument(request.getMakeDeviceSettings().hasServiceUuid(), "Uuid of service to run the task should be assigned.");
                RpcChecks.checkArgument(request.getMakeDeviceSettings().hasDeviceType(), "Device type should be given.");
                RpcChecks.checkArgument(request.getMakeDeviceSettings().hasFsType(), "File system type for formatting the partition should be given.");

                MAINTENANCEAPI$MakeDeviceSettings$DeviceType deviceType = request.getMakeDeviceSettings().getDeviceType();
                RpcChecks.checkArgument(validDeviceTypes.contains(deviceType), String.format("Device type '%s' is invalid for make-device task: should be one of %s", deviceType, validDeviceTypes));

                MAINTENANCEAPI$MakeDeviceSettings$FsType fsType = request.getMakeDeviceSettings().getFsType();
                RpcChecks.checkArgument(validFsTypes.contains(fsType), String.format("File system type '%s' is invalid for make-device task: should be one of %s", fsType, validFsTypes));

                // Both target lists must be empty, since the task is not restricted to existing
                // devices or volumes.
                RpcChecks.checkArgument(request.getTargetDeviceCount() == 0, "The task can not be restricted to a specific device. Invalid device restriction: %s", Arrays.toString(request.getTargetDeviceList().toArray()));
                RpcChecks.checkArgument(request.getTargetVolumeCount() == 0, "The task can not be restricted to a specific volumes. Invalid volume restriction: %s", Arrays.toString(request.getTargetVolumeList().toArray()));
                break;
            }
            case DELETE_FILES_IN_VOLUMES:
                // The target volumes are only counted here, not looked up.
                RpcChecks.checkArgument(request.getTargetVolumeCount() >= 1, "The task requires at least one target volume uuid");
                checkDirectoryPath(request.getDeleteFilesSettings().getDirectoryPath());
                break;
            case ERASE_VOLUMES:
                // Erasure only needs each volume to exist and not be deleted, so a volume already
                // marked for erasure passes here, unlike in checkVolumesAvailable.
                checkVolumesExist(new HashSet<>(request.getTargetVolumeList()));
                break;
            case ERASE_SNAPSHOTS:
                RpcChecks.checkArgument(request.getTargetVolumeCount() > 0, "The task requires target volumes, but none were given.");
                checkVolumesAvailable(new HashSet<>(request.getTargetVolumeList()));
                break;
            case RELEASE_ROLLOUT:
                // The health manager flag is read from the system configuration each time this
                // check runs.
                RpcChecks.checkArgument(registryConfig.getHealthManagerConfig().getEnable(),
                        "The task requires health manager. Please enable it in the system configuration.");
                break;
            case ANALYZE_VOLUMES:
                checkVolumesAvailable(new HashSet<>(request.getTargetVolumeList()));
                // Each device must be a registered data device; its status is not checked.
                checkDeviceStatuses(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE, request.getTargetDeviceList(), Collections.emptySet());
                break;
            // Tiering and the two update tasks accept any request; regenerate and drain only
            // require at least one device id, which is not looked up.
            case TIERING:
                break;
            case REGENERATE:
                RpcChecks.checkArgument(request.getTargetDeviceCount() > 0, "The task requires at least one device id");
                break;
            case DRAIN:
                RpcChecks.checkArgument(request.getTargetDeviceCount() > 0, "The task requires at least one device id");
                break;
            // Both task types share one rule: no device restriction, and every listed volume must
            // be available.
            case REACCOUNT_VOLUMES:
            case CHECK_FILES:
                RpcChecks.checkArgument(request.getTargetDeviceCount() == 0, "Must not restrict devices. Invalid devices to restrict to: %s",  Arrays.toString(request.getTargetDeviceList().toArray()));
                checkVolumesAvailable(new HashSet<>(request.getTargetVolumeList()));
                break;
            case UPDATE_DATABASE_SCHEMA:
            	break;
            case UPDATE_FILE_SIZES:
            	break;
            // Any task type without a case lands here, including the copy, recode and move types
            // that checkCopyFilesSettings handles.
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Task type '%s' not supported.", request.getTaskType());
            }
        } catch (ErrorResponseException ex) {
            // Rethrown as is so validation errors keep their error type instead of being wrapped
            // by the Throwable branch below.
            throw ex;
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Task preconditions could not be checked, because %s", t);
            throw new IOException(t);
        }
    }

	/**
	 * The path must be absolute, without doubled slashes or "..": "/data/tmp" passes, while
	 * "data/tmp", "/data//tmp" and "/data/../tmp" fail, as does "/a..b", which also contains "..".
	 */
	private void checkDirectoryPath(String path) {
        RpcChecks.checkArgument(path != null && !path.isEmpty(), "Task requires a directory path");
        RpcChecks.checkArgument(path.startsWith("/"), "The directory path must be absolute path: %s", path);
        RpcChecks.checkArgument(!path.contains("//"), "The directory path must not contain //: %s", path);
        RpcChecks.checkArgument(!path.contains(".."), "The directory path must not contain ..: %s", path);
    }
    
    private void checkCatchUpSettings(MAINTENANCEAPI$CatchUpSettings settings) {
        // Fails when the downtime begin field is unset or negative; 0 is accepted.
        RpcChecks.checkArgument(settings.hasDowntimeBeginTimestampMs() && settings.getDowntimeBeginTimestampMs() >= 0, "The given down time begin parameter %d is invalid.", settings.getDowntimeBeginTimestampMs());
    }

    /**
     * A UUID the store does not return, or whose volume is marked deleted, fails with
     * ENTITY_NOT_FOUND; one with an erasure request timestamp fails with ENTITY_IN_USE. The first
     * failing UUID ends the loop.
     */
    private void checkVolumesAvailable(Collection volumeUuids) throws ErrorResponseException {
        for (String volumeUuid : (Collection<String>) volumeUuids) {
            DIRDATAMODEL$FilesystemVolume volume = volumeRepository.getVolume(volumeUuid);
            if (!isVolumeUsable(volume)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "The given volume UUID %s is invalid.", volumeUuid);
            }
            if (volume.hasErasureRequestTimestampMs()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE, "The volume with UUID %s is scheduled for erasure.", volumeUuid);
            }
        }
    }

    private void checkVolumesExist(Collection volumeUuids) throws ErrorResponseException {
        for (String volumeUuid : (Collection<String>) volumeUuids) {
            DIRDATAMODEL$FilesystemVolume volume = volumeRepository.getVolume(volumeUuid);
            if (!isVolumeUsable(volume)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "The given volume UUID %s is invalid.", volumeUuid);
            }
        }
    }

    private boolean isVolumeUsable(DIRDATAMODEL$FilesystemVolume volume) {
        return volume != null && !volume.getDeleted();
    }

    /**
     * Each device's state is fetched even when allowedStatuses is empty, so registration, and the
     * content type when type is non-null, are checked in every case; only the status comparison is
     * skipped.
     */
    private void checkDeviceStatuses(DIRTYPES$ServiceOrDeviceType type, Collection deviceIds, Set allowedStatuses) {
        for (Long deviceId : (Collection<Long>) deviceIds) {
            DIRDATAMODEL$StorageDevice$Status status = fetchDeviceStatus(type, deviceId);
            if (allowedStatuses.isEmpty()) {
                continue;
            }
            RpcChecks.checkArgument(allowedStatuses.contains(status), "The target device '%d' has an invalid mode '%s'.", deviceId, status.name());
        }
    }

    @SneakyThrows
    private DIRDATAMODEL$StorageDevice$Status fetchDeviceStatus(DIRTYPES$ServiceOrDeviceType type, long deviceId) {
        Collection result = storageDeviceRegistry.listDeviceStates(Collections.singletonList(deviceId), null, null, false);
        RpcChecks.checkArgument(result.size() > 0, "No device with id %d registered.", deviceId);
        DIRREGISTRY$StorageDeviceState deviceState = (DIRREGISTRY$StorageDeviceState) result.iterator().next();

        if (type != null) {
            boolean found = false;
            for (DIRREGISTRY$StorageDeviceState$Content content : deviceState.getContentList()) {
                found |= (content.getContentType() == type);
            }
            RpcChecks.checkArgument(found, "Device %d is not of type %s", deviceId, type);
        }

        return deviceState.getStatus();
    }

    @SneakyThrows
    public void checkCopyFilesSettings(MAINTENANCEAPI$StartTaskRequest request) {
        MAINTENANCEAPI$TaskType taskType = request.getTaskType();
        MAINTENANCEAPI$CopyFilesSettings copySettings = request.getCopyFilesSettings();
        RpcChecks.checkArgument(copySettings.getJobCount() > 0, "%s task requires at least one job", taskType);

        for (int i = 0; i < copySettings.getJobCount(); i++) {
            MAINTENANCEAPI$CopyFilesSettings$Job job = copySettings.getJob(i);
            RpcChecks.checkArgument(job.hasSource() && job.getSource().hasPeldavik(), "%s task requires a Peldavik source", taskType);
            MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik source = job.getSource().getPeldavik();
            RpcChecks.checkArgument(!Strings.isNullOrEmpty(source.getVolume()), "%s task source requires Peldavik volume (uuid)", taskType);

            if (taskType == MAINTENANCEAPI$TaskType.COPY_FILES) {
                RpcChecks.checkArgument(job.hasDestination() && job.getDestination().hasPeldavik(), "Copy files task requires a Peldavik destination", taskType);
                RpcChecks.checkArgument(!Strings.isNullOrEmpty(job.getDestination().getPeldavik().getVolume()), "Copy files task destination requires Peldavik volume (uuid)");
            } else if (taskType == MAINTENANCEAPI$TaskType.RECODE_FILES) {
                RpcChecks.checkArgument(source.getRegistryCount() == 0, "Recode files task does not require registry address(es)");

                // A recode destination is optional; when present, its volume bytes must equal the
                // source's exactly.
                if (job.hasDestination()) {
                    MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik destination = job.getDestination().getPeldavik();
                    RpcChecks.checkArgument(source.getVolumeBytes().equals(destination.getVolumeBytes()), "Recode files task should have same destination volume as the source");
                }
            } else if (taskType == MAINTENANCEAPI$TaskType.MOVE_FILES) {
                RpcChecks.checkArgument(job.hasDestination(), "Move files task requires a Peldavik destination");
                RpcChecks.checkArgument(job.getSource().hasPeldavik() && job.getDestination().hasPeldavik(),
                        "Move files task requires Peldavik source and Peldavik destination");
                if (job.getDestination().hasPeldavik()) {
                    MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik destination = job.getDestination().getPeldavik();
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(destination.getVolume()), "Move files task destination requires Peldavik volume (uuid)");
                    RpcChecks.checkArgument(!source.getVolumeBytes().equals(destination.getVolumeBytes()), "Move into the same volume is not supported yet");
                }
            } else {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unsupported task %s", taskType);
            }
        }
    }
}
