/*
 * Checks a maintenance task start request before the task runs, rejecting it with an argument
 * error when its targets or settings break the rules for its task type. `validate` switches on the
 * task type and combines shared helpers. The volume helpers look up each target volume in the
 * volume store. `validateDevices` looks up each target device in the process-wide device
 * directory. The path helpers check directory paths, and others check catch-up and make-device
 * settings. `validateCopyFilesTask` is a separate public entry point for copy-style jobs and is
 * not called by `validate`. It checks each job's source and destination, and for push jobs it
 * reads the external location inside a database transaction. The only instance state is the three
 * collaborators passed to the constructor; the accepted status, device-type and file-system-type
 * sets are static and unmodifiable.
 */
package com.peldavik.f.maintenance;

import com.google.common.base.Strings;
import com.peldavik.common.CommonConstants;
import com.peldavik.common.net.AddressLists;
import com.peldavik.server.devices.DeviceDirectories;
import com.peldavik.server.devices.DeviceDirectory;
import com.peldavik.server.devices.DeviceInfo;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation$LocationType;
import com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$AzureContainer;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$S3Bucket;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$DeviceType;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$FsType;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$TaskType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.config.ExternalLocationResource;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates preconditions of a maintenance task.
 */
public class MaintenanceTaskValidator {
   /**
    * Only ONLINE devices pass; SCRUB and both rebalance task types use this set.
    */
   private static final Set onlineStatuses = Collections.unmodifiableSet(EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE));
   /**
    * CLEANUP uses this set, so devices that are draining may still be targeted.
    */
   private static final Set onlineOrDrainStatuses = Collections.unmodifiableSet(EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE, DIRDATAMODEL$StorageDevice$Status.DRAIN));
   /**
    * Device types a make-device request may ask for; the set is also printed in the rejection
    * message.
    */
   private static final Set deviceTypes =
           Collections.unmodifiableSet(EnumSet.of(
                   MAINTENANCEAPI$MakeDeviceSettings$DeviceType.DATA,
                   MAINTENANCEAPI$MakeDeviceSettings$DeviceType.METADATA,
                   MAINTENANCEAPI$MakeDeviceSettings$DeviceType.REGISTRY));
   /**
    * File system types a make-device request may format with; also printed in the rejection
    * message.
    */
   private static final Set fsTypes =
           Collections.unmodifiableSet(EnumSet.of(MAINTENANCEAPI$MakeDeviceSettings$FsType.EXT4,
                   MAINTENANCEAPI$MakeDeviceSettings$FsType.XFS));
   /**
    * Used both for volume lookups and, in `validatePushJob`, as the source of a database
    * transaction.
    */
   private final VolumeStore volumeTable;
   private final SystemConfigurationService registryConfig;
   /**
    * Resolves the external storage location uuid of a push job's destination.
    */
   private final ExternalLocationResource externalLocations;

   /**
    * The parameters come in a different order from the field declarations: volume store, external
    * locations, then system configuration.
    */
   public MaintenanceTaskValidator(VolumeStore volumeTable, ExternalLocationResource externalLocations, SystemConfigurationService registryConfig) {
      this.volumeTable = volumeTable;
      this.externalLocations = externalLocations;
      this.registryConfig = registryConfig;
   }

    /**
     * Validates the preconditions of a maintenance task.
     *
     * @param request the task start request to validate
     * @throws IOException if the preconditions can not be evaluated
     * @throws com.peldavik.foundation.ErrorResponseException if the preconditions are not matched
     */
    public void validate(
            MAINTENANCEAPI$StartTaskRequest request)
            throws com.peldavik.foundation.ErrorResponseException, IOException {
        // Every check below depends only on this type, so a field that does not belong to the
        // chosen type is ignored rather than rejected.
        MAINTENANCEAPI$TaskType taskType = request.getTaskType();

        try {
            switch (taskType) {
                case RELEASE_ROLLOUT:
                    // A release rollout needs the health manager switched on in the system
                    // configuration; no volumes or devices are looked up.
                    RpcChecks.checkArgument(
                            registryConfig.getHealthManagerConfig().getEnable(),
                            "The task requires health manager. Please enable it in the system configuration.");
                    break;

                case SCRUB:
                    // Volumes must exist, must not be deleted and must not be scheduled for
                    // erasure. Devices must be registered and ONLINE, and the null type means any
                    // content type is accepted.
                    validateVolumes(request.getTargetVolumeList());
                    validateDevices(null /* device type*/, request.getTargetDeviceList(), onlineStatuses);
                    break;

                case DRAIN:
                    // Only the count is checked; the ids are not looked up in the device
                    // directory.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() > 0,
                          "The task requires at least one device id");
                    break;

                // These types are accepted with no precondition checks.
                case TIERING:
                    break;

                case CONVERT_FILES_IN_VOLUMES:
                    break;

                case CHECK_FILES:
                    // Any device restriction is rejected, and the message lists the given ids.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() == 0,
                           "Must not restrict devices. Invalid devices to restrict to: %s",
                           Arrays.toString(request.getTargetDeviceList().toArray()));
                    // Copying into a set makes each repeated uuid get looked up only once. Set
                    // order is unspecified, so which invalid uuid gets reported first may vary.
                    validateVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case CLEANUP:
                    // Same volume rules as SCRUB, but a device may be ONLINE or DRAIN.
                    validateVolumes(request.getTargetVolumeList());
                    validateDevices(null /* device type*/, request.getTargetDeviceList(),
                                    onlineOrDrainStatuses);
                    break;

                case FSTRIM:
                    // Devices are required but not looked up, and any volume restriction is
                    // rejected.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() > 0,
                             "The task requires at least one target device.");
                    RpcChecks.checkArgument(request.getTargetVolumeCount() == 0,
                           "The task should not be restricted to specific volumes. Invalid volume restriction: %s",
                            Arrays.toString(request.getTargetVolumeList().toArray()));
                    break;

                case REGENERATE:
                    // Like DRAIN, only a non-empty device list is required.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() > 0,
                            "The task requires at least one device id");
                    break;

                case REBALANCE_METADATA_DEVICES:
                    // Ids are checked before any lookup, so an id of 0 or below fails with its own
                    // message, for example "Invalid device id (0)".
                    for(long deviceId : request.getTargetDeviceList()) {
                        RpcChecks.checkArgument(deviceId > 0, "Invalid device id (%d). Only device ids greater 0 are permitted.", deviceId);
                    }
                    // Each device must also carry metadata content and be ONLINE.
                    validateDevices(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE, request.getTargetDeviceList(),
                                    onlineStatuses);
                    break;

                case REBALANCE_DATA_DEVICES:
                    for (long deviceId : request.getTargetDeviceList()) {
                        RpcChecks.checkArgument(deviceId > 0,
                              "Invalid device id (%d). Only device ids greater 0 are permitted.",
                              deviceId);
                    }
                    // The same checks as the metadata case, but with data content.
                    validateDevices(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE,
                                    request.getTargetDeviceList(), onlineStatuses);
                    break;

                case CATCH_UP:
                    // The empty status set makes `validateDevices` skip the status check, so these
                    // devices only need to be registered, whatever their status.
                    validateCatchUpSettings(request.getCatchUpSettings());
                    validateDevices(null /* volume type */, request.getTargetDeviceList(), Collections.emptySet());
                    break;

                case ENFORCE_VOLUME_PLACEMENT:
                    // Placement enforcement may name volumes but never devices.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() == 0,
                    "Must not restrict devices if enforcing placement. "
                    + "Invalid devices to restrict to: %s",
                    Arrays.toString(request.getTargetDeviceList().toArray()));
                    validateVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case ENFORCE_PLACEMENT:
                    // Unlike ENFORCE_VOLUME_PLACEMENT, a device restriction is neither rejected
                    // nor looked up here.
                    validateVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case MOVE_FILES:
                case COPY_FILES:
                case RECODE_FILES:
                    // At least one volume is required. After the volume checks, only the paths of
                    // the jobs' Peldavik sources and destinations are checked; the fuller job
                    // rules live in `validateCopyFilesTask`.
                    RpcChecks.checkArgument(request.getTargetVolumeCount() >= 1,
                            "The task requires at least one target volume uuid");
                    validateVolumes(request.getTargetVolumeList());
                    validateCopyFilesSettings(request.getCopyFilesSettings(), request.getTaskType());
                    break;

                case MAKE_DEVICE:
                    // Make-device forbids device and volume targets and checks its own settings
                    // message.
                    validateMakeDeviceRequest(request);
                    break;

                case UPDATE_FILE_SIZES:
                    break;

                case UPDATE_DATABASE_SCHEMA:
                    break;

                case REACCOUNT_VOLUMES:
                    // Same rules as CHECK_FILES: no device restriction, and the volumes must be
                    // usable.
                    RpcChecks.checkArgument(request.getTargetDeviceCount() == 0,
                    "Must not restrict devices. Invalid devices to restrict to: %s",
                    Arrays.toString(request.getTargetDeviceList().toArray()));
                    validateVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case DELETE_FILES_IN_VOLUMES:
                    RpcChecks.checkArgument(request.getTargetVolumeCount() >= 1,
                            "The task requires at least one target volume uuid");
                    validateVolumes(request.getTargetVolumeList());
                    // An unset delete path reaches the helper as an empty string (the protobuf
                    // default) and fails the first directory check.
                    validateDeleteDirectoryPath(request.getDeleteFilesSettings().getDirectoryPath());
                    break;

                case ERASE_VOLUMES:
                    // Only existence and the deleted flag are checked, so a volume already
                    // scheduled for erasure is accepted here. An empty list passes.
                    validateErasedVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case ERASE_SNAPSHOTS:
                    // At least one volume is required, and each must be usable and not scheduled
                    // for erasure.
                    RpcChecks.checkArgument(request.getTargetVolumeCount() > 0,
                            "The task requires target volumes, but none were given.");
                    validateVolumes(new HashSet<>(request.getTargetVolumeList()));
                    break;

                case PUSH_DATA: {
                    // Same checks as the copy-style types above, with path messages that name the
                    // push.
                    RpcChecks.checkArgument(request.getTargetVolumeCount() >= 1,
                            "The task requires at least one target volume uuid");
                    validateVolumes(request.getTargetVolumeList());
                    validateCopyFilesSettings(request.getCopyFilesSettings(), request.getTaskType());
                    break;
                }

                case PULL_DATA:
                    // Same checks as the copy-style types above, with path messages that name the
                    // pull.
                    RpcChecks.checkArgument(request.getTargetVolumeCount() >= 1,
                            "The task requires at least one target volume uuid");
                    validateVolumes(request.getTargetVolumeList());
                    validateCopyFilesSettings(request.getCopyFilesSettings(), request.getTaskType());
                    break;

                default:
                    // Any type not listed, including an unrecognized enum value, is rejected as
                    // INVALID_ARGUMENTS.
                    throw new com.peldavik.foundation.ErrorResponseException(
                            com.peldavik.proto.RPC$ErrorType.INVALID_ARGUMENTS,
                            "Task type '%s' not supported.",
                            request.getTaskType());
            }
        } catch(com.peldavik.foundation.ErrorResponseException e) {
            // Rejections are passed on unchanged, so they keep their error type and are not logged
            // or wrapped by the next catch.
            throw e;
        } catch(Throwable e) {
            // Any other throwable, such as a failure during a lookup, is logged at warning level
            // and rethrown wrapped in an IOException, telling the caller the rules could not be
            // evaluated.
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "Task preconditions could not be checked, because %s",
                               e);
            throw new IOException(e);
        }
    }

    /**
     * This checks only the paths of Peldavik sources and destinations that have a path set. Jobs
     * without one, and non-Peldavik locations, pass untouched here.
     */
    private static void validateCopyFilesSettings(MAINTENANCEAPI$CopyFilesSettings copyFilesSettings, MAINTENANCEAPI$TaskType taskType) {
        // Jobs are visited by index, and the first failing path stops the whole validation.
        for (int i = 0; i < copyFilesSettings.getJobCount(); i++) {
            MAINTENANCEAPI$CopyFilesSettings$Job job = copyFilesSettings.getJob(i);
            // A job without a source, or whose source is not Peldavik or has no path, skips the
            // source check.
            if (job.hasSource()) {

                if(job.getSource().hasPeldavik()) {
                    if(job.getSource().getPeldavik().hasPath()) {
                        // The task type picks which snapshot message is used when the path fails.
                        validateSourcePath(job.getSource().getPeldavik().getPath(), taskType);
                    }
                }
            }

            if (job.hasDestination()) {
                if(job.getDestination().hasPeldavik()) {
                    if(job.getDestination().getPeldavik().hasPath()) {
                        // Destination paths use one message for every task type.
                        validateDestinationPath(job.getDestination().getPeldavik().getPath());
                    }
                }
            }
        }
    }

    /**
     * The general directory rules run first, so a null or relative path fails before the snapshot
     * prefix test.
     */
    private static void validateSourcePath(String path, MAINTENANCEAPI$TaskType taskType) {
        validateDirectoryPath(path);
        // For example, "/.snapshots/daily/a" fails here for COPY_FILES, with a message pointing to
        // the job's snapshot version instead.
        if(taskType == MAINTENANCEAPI$TaskType.COPY_FILES) {
            // For copy files tasks, the path should be the non-snapshot version of the snapshot file.
            // Snapshot version will be provided as part of the copy job.
            RpcChecks.checkArgument(!path.startsWith("/.snapshots"),
                    "Addressing snapshots via path (i.e. from the /.snapshots directory) is not "
                            + "supported. Please provide the desired snapshot version via the copy job description instead.");

        } else {
            // The action name is used only to build the rejection message.
            String taskAction = null;
            if(taskType == MAINTENANCEAPI$TaskType.MOVE_FILES) {
                taskAction = "Move";
            } else if(taskType == MAINTENANCEAPI$TaskType.RECODE_FILES) {
                taskAction = "Recode";
            } else if(taskType == MAINTENANCEAPI$TaskType.PUSH_DATA) {
                taskAction = "Push";
            } else if(taskType == MAINTENANCEAPI$TaskType.PULL_DATA) {
                taskAction = "Pull";
            }
            // The assertion runs only when assertions are enabled. Through `validate`, only
            // MOVE_FILES, RECODE_FILES, PUSH_DATA and PULL_DATA reach this branch, and each of
            // them sets a name.
            assert taskAction != null;
            RpcChecks.checkArgument(!path.startsWith("/.snapshots"),
                    taskAction + " of snapshot is not supported. Path must not start with './snapshots'.");
        }
    }

    private static void validateDestinationPath(String path) {
        // A destination may never point into the snapshot directory, whatever the task type.
        validateDirectoryPath(path);
        // Additional destinations checks
        RpcChecks.checkArgument(
                !path.startsWith("/.snapshots"),
                "Destination path must not start with /.snapshots");
    }

    private static void validateDeleteDirectoryPath(String path) {
        // Rejects, for example, "/.snapshots/x" and refers the caller to the erase-snapshot call.
        validateDirectoryPath(path);
        RpcChecks.checkArgument(!path.startsWith("/.snapshots"),
        "Snapshot deletion is not supported. Use eraseSnapshot API call to delete the snapshot.");
    }

    private static void validateMakeDeviceRequest(MAINTENANCEAPI$StartTaskRequest request) {
        // Make-device takes its target from its settings, so any device or volume restriction is
        // rejected and listed in the message.
        RpcChecks.checkArgument(request.getTargetDeviceCount() == 0,
                "The task can not be restricted to a specific device. "
                        + "Invalid device restriction: %s",
                Arrays.toString(request.getTargetDeviceList().toArray()));
        RpcChecks.checkArgument(request.getTargetVolumeCount() == 0,
                "The task can not be restricted to a specific volumes. "
                        + "Invalid volume restriction: %s",
                Arrays.toString(request.getTargetVolumeList().toArray()));
        // The settings message must be present before its fields are read.
        RpcChecks.checkArgument(request.hasMakeDeviceSettings(), "Device list should not be empty.");

        // The singleton list makes this loop run exactly once, over the request's single settings
        // message.
        for(MAINTENANCEAPI$MakeDeviceSettings makeDeviceSetting : Collections.singletonList(request.getMakeDeviceSettings())) {
            // Every required field must be set before the type and file system values are compared
            // with the allowed sets.
            RpcChecks.checkArgument(makeDeviceSetting.hasDevicePath(),"Device path should be present.");
            RpcChecks.checkArgument(makeDeviceSetting.hasServiceUuid(), "Service uuid should not be empty.");
            RpcChecks.checkArgument(makeDeviceSetting.hasDeviceType(), "Device type should not be empty.");
            RpcChecks.checkArgument(makeDeviceSetting.hasFsType(),
                    "File system type for formatting the partition should be given.");
            MAINTENANCEAPI$MakeDeviceSettings$DeviceType type = makeDeviceSetting.getDeviceType();
            // Currently supported device types.
            RpcChecks.checkArgument(deviceTypes.contains(type),
                    String.format("Device type '%s' is invalid for make-device task: should be one of %s",
                    type, deviceTypes));

            MAINTENANCEAPI$MakeDeviceSettings$FsType fsType = makeDeviceSetting.getFsType();
            // Currently supported file system types.
            RpcChecks.checkArgument(fsTypes.contains(fsType),
                    String.format("File system type '%s' is invalid for make-device task: should be one of %s",
                            fsType, fsTypes));
        }
    }

    private static void validateDirectoryPath(String path) {
        // The null and empty test comes first, so the later calls never see a null path.
        RpcChecks.checkArgument(path != null && !path.isEmpty(), "Task requires a directory path");
        // For example, "data/x" fails as not absolute, "/a//b" fails on the double slash, and
        // "/a/../b" fails on "..".
        RpcChecks.checkArgument(path.startsWith("/"), "The directory path must be absolute path: %s", path);
        RpcChecks.checkArgument(!path.contains("//"), "The directory path must not contain //: %s", path);
        // This is a plain substring test, so "/a..b" is also rejected.
        RpcChecks.checkArgument(!path.contains(".."), "The directory path must not contain ..: %s", path);
    }


    private static void validateCatchUpSettings(MAINTENANCEAPI$CatchUpSettings settings) {
        // Both parts are required: an unset timestamp fails even though the message then prints
        // the default value. For example, 0 passes and -1 fails.
        RpcChecks.checkArgument(settings.hasDowntimeBeginTimestampMs() &&
                settings.getDowntimeBeginTimestampMs() >= 0,
                "The given down time begin parameter %d is invalid.",
                settings.getDowntimeBeginTimestampMs());
    }

   /**
    * RpcChecks stop at the first bad UUID. An empty collection passes.
    */
   private void validateVolumes(Collection volumes) throws com.peldavik.foundation.ErrorResponseException {
      // The raw collection is cast to strings. Each uuid is looked up one at a time, and the first
      // failure throws.
      for(String volumeUuid : (Collection<String>)volumes) {
          com.peldavik.proto.DIRDATAMODEL$FilesystemVolume volume = volumeTable.getVolume(volumeUuid);
          
          // A missing or deleted volume is reported as ENTITY_NOT_FOUND.
          if(!isVolumeUsable(volume)) {
              throw new com.peldavik.foundation.ErrorResponseException(
                  com.peldavik.proto.RPC$ErrorType.ENTITY_NOT_FOUND,
                  "The given volume UUID %s is invalid.",
                  volumeUuid);
          }

         // A volume with an erasure request gives the separate ENTITY_IN_USE type, so callers can
         // tell it apart from a missing volume.
         if (volume.hasErasureRequestTimestampMs()) {
            throw new com.peldavik.foundation.ErrorResponseException(
                com.peldavik.proto.RPC$ErrorType.ENTITY_IN_USE,
                "The volume with UUID %s is scheduled for erasure.",
                volumeUuid);
         }
      }
   }

   private void validateErasedVolumes(Collection volumes)
   throws com.peldavik.foundation.ErrorResponseException {
      // Same lookup as `validateVolumes` but without the erasure check, because erase requests
      // target such volumes.
      for(String volumeUuid : (Collection<String>)volumes) {
          com.peldavik.proto.DIRDATAMODEL$FilesystemVolume volume = volumeTable.getVolume(volumeUuid);

          if(!isVolumeUsable(volume)) {
              throw new com.peldavik.foundation.ErrorResponseException(
                  com.peldavik.proto.RPC$ErrorType.ENTITY_NOT_FOUND,
                  "The given volume UUID %s is invalid.",
                  volumeUuid);
          }
      }
   }

   private static boolean isVolumeUsable(com.peldavik.proto.DIRDATAMODEL$FilesystemVolume volume)
   {
      // A volume counts as usable when it exists and its deleted flag is not set.
      return volume != null && !volume.getDeleted();
   }

   private static void validateDevices(DIRDATAMODEL$DeviceContent$ContentType volumeType,
           Collection deviceIds, Set modes) {

        // The directory is fetched once and shared by every lookup in the loop.
        DeviceDirectory info = DeviceDirectories.getDirectory();

        // The raw collection is cast to boxed longs and unboxed for each lookup.
        for(long deviceId : (Collection<Long>)deviceIds) {
            DeviceInfo deviceInfo = info.getDevice(deviceId);

            // This must run before the content check, which calls a method on the returned device
            // info.
            RpcChecks.checkArgument(deviceInfo != null, "No device with id %d registered.", deviceId);

            // A null content type skips this check.
            RpcChecks.checkArgument(volumeType == null || deviceInfo.hasContentType(volumeType),
                    "Device %d is not of type %s", deviceId, volumeType);

            // An empty status set skips the check; otherwise the device's current status must be
            // in the set.
            RpcChecks.checkArgument(
                    modes.isEmpty()
                            || modes.contains(deviceInfo.getDeviceStatus()),
                    "The target device '%d' has an invalid mode '%s'.",
                    deviceId,
                    deviceInfo.getDeviceStatus());
        }
    }

    private static void validateCopyJob(MAINTENANCEAPI$CopyFilesSettings$Job job,
                                        MAINTENANCEAPI$TaskType taskType) {
        // The source must be a Peldavik location. The task type is put into the message, for
        // example "RECODE_FILES task requires a Peldavik source".
        RpcChecks.checkArgument(job.getSource().hasPeldavik(),
                "%s task requires a Peldavik source", taskType);

        MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik source = job.getSource()
                .getPeldavik();
        // A source volume uuid is required.
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(source.getVolume()),
                "%s task source requires Peldavik volume (uuid)", taskType);
        // Sources with registry addresses are refused, so the source is always in the local
        // cluster.
        RpcChecks.checkArgument(
                source.getRegistryCount() == 0,
                "Only tasks from the local cluster are supported, the source Registry list must be empty");

        // The path is checked last, and only when it is set and is not the root.
        validatePeldavikLocation(job.getSource().getPeldavik());
    }

    /**
     * An S3 source needs a URL and credentials, and a prefix, if set, must be relative. For
     * example "logs/" passes and "/logs" fails.
     */
    private static void validateS3Location(MAINTENANCEAPI$CopyFilesSettings$Job$Location$S3Bucket s3Location) {
        validateS3Credentials(s3Location);
        RpcChecks.checkArgument(!s3Location.hasPrefix() || !s3Location.getPrefix().startsWith("/"),
                "Invalid prefix: must not start with a /");
    }

    private static void validateS3Credentials(
            MAINTENANCEAPI$CopyFilesSettings$Job$Location$S3Bucket s3Location) {
        // The URL must be non-empty before the URL parser in `validateRegistryUrl` sees it. The
        // access key id and secret are then only tested for being non-empty.
        RpcChecks.checkArgument(
                !Strings.isNullOrEmpty(s3Location.getUrl()),
                "Invalid S3 location: requires S3 URL.");
        validateRegistryUrl(s3Location.getUrl());

        RpcChecks.checkArgument(
                !Strings.isNullOrEmpty(s3Location.getAccessKeyId()),
                "Invalid S3 location: requires S3 access key id.");

        RpcChecks.checkArgument(
                !Strings.isNullOrEmpty(s3Location.getAccessKeySecret()),
                "Invalid S3 location: requires S3 access key secret.");
    }

    /**
     * SneakyThrows lets the checked exception thrown for a bad key leave the method without a
     * throws clause.
     */
    @SneakyThrows
    private static void validateAzureLocation(
            MAINTENANCEAPI$CopyFilesSettings$Job$Location$AzureContainer azureContainerLocation) {
        // The URL must be present before it is parsed.
        RpcChecks.checkArgument(
                !Strings.isNullOrEmpty(azureContainerLocation.getUrl()),
                "Invalid Azure location: requires Azure container url.");
        validateRegistryUrl(azureContainerLocation.getUrl());

        RpcChecks.checkArgument(
                !Strings.isNullOrEmpty(azureContainerLocation.getAccessKey()),
                "Invalid Azure location: requires Azure shared key.");

        // We need to validate the access key.
        // It needs to be base64 encoded and should not contain a ':'.
        RpcChecks.checkArgument(
                !azureContainerLocation.getAccessKey().contains(":"),
                "Invalid Azure shared key: Azure shared key must not contain a ':' character.");

        try {
            // The decoded bytes are discarded; decoding only tests the key. A character outside
            // the Base64 alphabet, such as '!', makes the decoder throw, and that becomes
            // INVALID_ARGUMENTS.
            Base64.getDecoder().decode(azureContainerLocation.getAccessKey().getBytes());
        } catch (IllegalArgumentException e) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Not a valid base64 encoded access key");
        }
    }

    /**
     * Despite its name, this checks the S3 and Azure location URLs, delegating to the external
     * location resource.
     */
    private static void validateRegistryUrl(String registryUrl) {
        // Throws an exception if the URL is invalid.
        ExternalLocationResource.validateUrl(registryUrl);
    }

    /**
     * Validates the copy files settings of COPY_FILES, RECODE_FILES, MOVE_FILES, PULL_DATA and PUSH_DATA tasks.
     */
    @SneakyThrows
    public void validateCopyFilesTask(MAINTENANCEAPI$StartTaskRequest request) {
        // SneakyThrows lets the explicit ErrorResponseException throws below escape this method,
        // which declares no checked exceptions.
        MAINTENANCEAPI$TaskType taskType = request.getTaskType();
        MAINTENANCEAPI$CopyFilesSettings settings = request.getCopyFilesSettings();

        // A request with no jobs is rejected before any per-job rule runs.
        RpcChecks.checkArgument(settings.getJobCount() > 0, "%s task requires at least one job", taskType);

        // This flag applies to every job in the request.
        final boolean runAsUser = settings.getRunAsUser();

        for (int i = 0; i < settings.getJobCount(); i++) {
            MAINTENANCEAPI$CopyFilesSettings$Job job = settings.getJob(i);

            // An absent commit action is accepted, and so is NONE.
            RpcChecks.checkArgument(!job.hasCommitAction()
                            || job.getCommitAction() == MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction.NONE,
                    "Commit action for the copy job is no longer supported.");

            RpcChecks.checkArgument(job.hasSource(), "%s task requires a source", taskType);

            // Every task type with a Peldavik destination runs the destination checks first.
            // RECODE_FILES and PULL_DATA then reject having any destination at all.
            if (job.hasDestination() && job.getDestination().hasPeldavik()) {
                validateDestinationLocation(job.getDestination().getPeldavik(), runAsUser);
            }

            if (taskType == MAINTENANCEAPI$TaskType.COPY_FILES) {
                // Exactly one of Peldavik or S3 must be set as the source. Both set or neither set
                // are rejected.
                RpcChecks.checkArgument(job.getSource().hasPeldavik() ^ job.getSource().hasS3Bucket(),
                        "%s task requires Peldavik or S3 source", taskType);
                // After the exclusive check, a source without a Peldavik location must be an S3
                // bucket.
                if (job.getSource().hasPeldavik()) {
                    validateCopyJob(job, taskType);
                } else {
                    validateS3Location(job.getSource().getS3Bucket());
                }

                // The extra task type argument has no placeholder in this message.
                RpcChecks.checkArgument(job.hasDestination(),
                        "Copy files task requires a destination", taskType);

                // A Peldavik destination must name a volume that differs from the source volume,
                // compared byte-wise.
                if (job.getDestination().hasPeldavik()) {
                    // The destination needs its own volume uuid before it is compared with the
                    // source volume.
                    MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik destination =
                            job.getDestination().getPeldavik();
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(destination.getVolume()),
                            "Copy files task destination requires Peldavik volume (uuid)");
                    if (job.getSource().getPeldavik() != null) {
                        RpcChecks.checkArgument(!job.getSource().getPeldavik().getVolumeBytes()
                                        .equals(destination.getVolumeBytes()),
                                "Copy into the same volume is not supported yet");
                    }
                } else if(job.getDestination().hasS3Bucket()) {
                    // An S3 destination gets the URL and credential checks, but not the prefix
                    // check that S3 sources get.
                    validateS3Credentials(job.getDestination().getS3Bucket());
                } else if(job.getDestination().hasAzureContainer()) {
                    // An Azure destination also has its shared key checked for ':' and for valid
                    // Base64.
                    validateAzureLocation(job.getDestination().getAzureContainer());
                } else {
                    // A destination of any other kind, or an empty one, is rejected.
                    throw new ErrorResponseException(
                            RPC$ErrorType.INVALID_ARGUMENTS,
                            "Unsupported destination type for copy files task. Supports only Peldavik volume, " +
                                    "S3 bucket or Azure container.");
                }
            } else if (taskType == MAINTENANCEAPI$TaskType.RECODE_FILES) {
                // Recode rewrites data in place: a Peldavik source with no snapshot version, no
                // destination, and never as a user task.
                validateCopyJob(job, taskType);
                RpcChecks.checkArgument(!runAsUser, "Recode files task cannot be run as user.");
                RpcChecks.checkArgument(!job.getSource().getPeldavik().hasSnapshotVersion(),"Invalid Peldavik source location: " +
                        "snapshot version is not supported for RECODE_FILES task type");
                RpcChecks.checkArgument(!job.hasDestination(),
                        "Recode files task does not require a destination", taskType);
            } else if (taskType == MAINTENANCEAPI$TaskType.MOVE_FILES) {
                validateCopyJob(job, taskType);
                // Move refuses a snapshot version on both source and destination, and it needs a
                // Peldavik destination in a different volume.
                RpcChecks.checkArgument(!job.getSource().getPeldavik().hasSnapshotVersion(),"Invalid Peldavik source location: " +
                        "snapshot version is not supported for MOVE_FILES task type");

                // The combined condition guarantees the block below runs for every job that
                // passes.
                RpcChecks.checkArgument(job.hasDestination() && job.getDestination().hasPeldavik(),
                        "Move files task requires a Peldavik destination");
                if (job.getDestination().hasPeldavik()) {
                    MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik destination =
                            job.getDestination().getPeldavik();
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(destination.getVolume()),
                            "Move files task destination requires Peldavik volume (uuid)");
                    RpcChecks.checkArgument(!job.getSource().getPeldavik().getVolumeBytes()
                                    .equals(destination.getVolumeBytes()),
                            "Move into the same volume is not supported yet");
                    // The destination snapshot version is already refused in
                    // `validateDestinationLocation`, so this message is reached only through that
                    // earlier check.
                    RpcChecks.checkArgument(!destination.hasSnapshotVersion(),"Invalid Peldavik destination location: " +
                            "snapshot version is not supported for MOVE_FILES task type");
                }
            } else if (taskType == MAINTENANCEAPI$TaskType.PULL_DATA) {
                // Pull uses the common Peldavik source rules and takes no destination.
                validateCopyJob(job, taskType);
                // Pull takes only a Peldavik source and no destination, and it cannot run as user.
                RpcChecks.checkArgument(!runAsUser, "Pull data task cannot be run as user.");
                RpcChecks.checkArgument(!job.hasDestination(),
                        "Pull data task does not require a destination");
            } else if (taskType == MAINTENANCEAPI$TaskType.PUSH_DATA) {
                // The user flag is checked before the job, so a user push fails here whatever its
                // job contains.
                RpcChecks.checkArgument(!runAsUser, "Push data task cannot be run as user.");
                validatePushJob(job);
            } else {
                // Any task type other than the five copy-style ones is rejected.
                throw new ErrorResponseException(
                        RPC$ErrorType.INVALID_ARGUMENTS, "Unsupported task %s", taskType);
            }
        }
    }

    private static void validateDestinationLocation(MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik destination,
                                                    boolean runAsUser)
            throws ErrorResponseException {
        // A user task may not name registry addresses, which keeps it inside the local cluster.
        RpcChecks.checkArgument(
                !runAsUser || destination.getRegistryCount() == 0,
                "User tasks can only run within the local cluster. "
                        + "Please remove destination registry addresses and resubmit the task.");

        RpcChecks.checkArgument(!destination.hasSnapshotVersion(), "Peldavik destination location must not have " +
                "snapshot version set");

        // The address list is parsed only when it is non-empty; the local cluster needs no
        // addresses.
        if (destination.getRegistryCount() > 0) {
            AddressLists.validateAddresses(destination.getRegistryList());
        }

        // Finally, the same absolute-path and snapshot-prefix rules as for sources apply.
        validatePeldavikLocation(destination);
    }

    private static void validatePeldavikLocation(
            MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik location) {
        // Unset, empty and root ("/") paths skip both checks. For example "a/b" fails as relative
        // and "/.snapshots/x" fails as a snapshot path.
        if(location.hasPath() && !location.getPath().isEmpty() && !location.getPath().equals(CommonConstants.SLASH.toStringUtf8())) {
            RpcChecks.checkArgument(location.getPath().startsWith("/"),
                    "Path must be an absolute path (must start with /)");
            RpcChecks.checkArgument(!location.getPath().startsWith("/.snapshots"),
                "Snapshot can only be copied using snapshot version. Move, Push, Pull " +
                        "and Recode of snapshot is not supported.");
        }
    }

    private void validatePushJob(MAINTENANCEAPI$CopyFilesSettings$Job job) {
        // The push source must be Peldavik before the common source rules are applied.
        RpcChecks.checkArgument(job.hasSource() && job.getSource().hasPeldavik(),
                "Push data task requires a Peldavik source");

        this.validateCopyJob(job, MAINTENANCEAPI$TaskType.PUSH_DATA);

        // A push destination is named only by an external storage location uuid; other destination
        // kinds fail here.
        RpcChecks.checkArgument(job.hasDestination() && job.getDestination().hasExternalStorageLocationUuid(),
                "Push data task requires a cloud external location");
        // The transaction comes from the volume store and is closed on leaving the block, whether
        // the checks pass or throw.
        try (DatabaseTransaction session = volumeTable.beginTransaction()) {
            String externalStorageUuid = job.getDestination().getExternalStorageLocationUuid();
            GLOBALCONFIGURATION$ExternalStorageLocation location =
                    externalLocations.getLocation(externalStorageUuid, session);
            // An unknown uuid is rejected, and the message includes it.
            RpcChecks.checkArgument(location != null,
                    "External location for the given id %s not found",
                    externalStorageUuid);
            // The location's type must be set and must be S3 or Azure.
            RpcChecks.checkArgument(location.hasLocationType()
                    && (location.getLocationType() == GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.S3
                    || location.getLocationType() == GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.AZURE),
                    "Push data task requires S3 (compatible)/Azure external storage location");
        }
    }
}
