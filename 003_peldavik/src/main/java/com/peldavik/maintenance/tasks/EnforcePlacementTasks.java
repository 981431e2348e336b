/*
 * Builds placement enforcement tasks for the requested devices and volumes. File placement
 * descriptors come first, produced by the injected EnforceFilePlacementTasks, and the list it
 * returns is then extended. Devices with DIR_DEVICE content are collected into one
 * ENFORCE_REGISTRY_PLACEMENT task. Devices with METADATA_DEVICE content are collected into one
 * ENFORCE_VOLUME_PLACEMENT task, together with the UUIDs of the non-deleted volumes their volume
 * databases hold. When no such volume is found, the request's own volume list is used instead, if
 * it has one.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

class EnforcePlacementTasks extends TaskGenerator {

    private static final Collection<MAINTENANCEDATAMODEL$TaskType> placementTaskTypes = Collections.unmodifiableCollection(EnumSet
            .of(MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_FILE_PLACEMENT, MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_PLACEMENT,
                    MAINTENANCEDATAMODEL$TaskType.ENFORCE_REGISTRY_PLACEMENT));

    /**
     * Delegate that produces the file placement part of the result, so generate runs both
     * generators over the same state and request.
     */
    private final EnforceFilePlacementTasks filePlacementTasks;

    EnforcePlacementTasks(EnforceFilePlacementTasks filePlacementTasks) {
        this.filePlacementTasks = filePlacementTasks;
    }

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.ENFORCE_PLACEMENT;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        // Lists the three descriptor types this generator can emit.
        return placementTaskTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder deviceTasksBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder volumeTaskBuilder = null;
        // Created at the same time as volumeTaskBuilder, so it is non-null exactly when that
        // builder is. The check further down relies on this to call isEmpty without a null check.
        Set<String> enforcePlacementVolumeUuids = null;
        for (long deviceId : request.getRestrictToDevicesList()) {
            AbstractDevice device = info.getDevice(deviceId);
            if (device == null) {
                continue;
            }
            if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE)) {
                if (deviceTasksBuilder == null) {
                    deviceTasksBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ENFORCE_REGISTRY_PLACEMENT);
                }
                deviceTasksBuilder.addRestrictToDevices(deviceId);
            }
            if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
                if (volumeTaskBuilder == null) {
                    volumeTaskBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_PLACEMENT);
                    enforcePlacementVolumeUuids = new HashSet<>();
                }
                volumeTaskBuilder.addRestrictToDevices(deviceId);
                // The raw collection is cast to Volume. A HashSet removes duplicates when several
                // metadata devices list the same volume. For example, devices 3 and 5 both holding
                // live volume A and deleted volume B give a task with devices 3 and 5 and volumes
                // {A}. The order of volumes follows the hash set, not the devices.
                for (Volume volume : (Collection<Volume>) device.getVolumeDatabases()) {
                    if (volume.isDeleted()) {
                        continue;
                    }
                    enforcePlacementVolumeUuids.add(volume.getUuid());
                }
            }
        }

        // This collection is appended to below, so createFilePlacementTasks must return a mutable
        // collection. EnforceFilePlacementTasks returns an ArrayList.
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> newTasks = createFilePlacementTasks(info, request);
        if (deviceTasksBuilder != null) {
            newTasks.add(deviceTasksBuilder.build());
        }
        // If metadata devices were found but all their volumes were deleted, the collected device
        // list is dropped. The fallback then builds a volume placement task only from the
        // request's volume restriction, and with no volumes requested no volume placement task is
        // added.
        if (volumeTaskBuilder != null && !enforcePlacementVolumeUuids.isEmpty()) {
            volumeTaskBuilder.addAllRestrictToVolumes(enforcePlacementVolumeUuids);
            newTasks.add(volumeTaskBuilder.build());
        } else {
            if (!request.getRestrictToVolumesList().isEmpty()) {
                newTasks.add(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_PLACEMENT)
                        .addAllRestrictToVolumes(request.getRestrictToVolumesList()).build());
            }
        }
        return newTasks;
    }

    /**
     * Package-private and non-final, so a subclass can replace the file placement part of the
     * result.
     */
    Collection<MAINTENANCEDATAMODEL$TaskDescriptor> createFilePlacementTasks(SystemState info, MaintenanceTask request) {
        return filePlacementTasks.generate(info, request);
    }

}
