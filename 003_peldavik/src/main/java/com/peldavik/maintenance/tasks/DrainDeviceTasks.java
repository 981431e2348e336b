package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Expands a device drain request into tasks per content type. Devices in DRAIN are drained, and
 * devices in REGENERATE or DECOMMISSIONED are regenerated instead. A device with several content
 * entries feeds several tasks.
 */
class DrainDeviceTasks extends TaskGenerator {

    /**
     * Subtask types declared for DRAIN_DEVICE.
     */
    private static final Collection<TaskType> drainTaskTypes = Collections.unmodifiableCollection(EnumSet
            .of(TaskType.DRAIN_DATA_DEVICE, TaskType.DRAIN_METADATA_DEVICE, TaskType.DRAIN_REGISTRY_DEVICE));

    // Device states whose content is regenerated instead of drained.
    private static final Set<StorageDevice.Status> replaceableDeviceStatuses = Collections.unmodifiableSet(EnumSet
            .of(StorageDevice.Status.REGENERATE, StorageDevice.Status.DECOMMISSIONED));

    @Override
    TaskType getTaskType() {
        return TaskType.DRAIN_DEVICE;
    }

    @Override
    Collection<TaskType> getSupportedTypes() {
        return drainTaskTypes;
    }

    @Override
    public Collection<TaskDescriptor> generate(SystemState systemState, MaintenanceTask request) {
        // Read once, so every data task built in this call carries the same minimum update log
        // sequence number.
        DatabaseSequenceNumber sequenceNumber = systemState.getSequenceNumber();
        TaskDescriptor.Builder drainRegistryBuilder = null;
        TaskDescriptor.Builder regenerateRegistryBuilder = null;
        TaskDescriptor.Builder drainMetadataBuilder = null;
        TaskDescriptor.Builder regenerateMetadataBuilder = null;
        TaskDescriptor.Builder drainDataBuilder = null;
        TaskDescriptor.Builder regenerateDataBuilder = null;
        // Ids not found in the system state are skipped, so an unknown device yields no task.
        // Devices in any other status add nothing. A repeated id is added to a restriction again.
        for (long deviceId : request.getRestrictToDevicesList()) {
            AbstractDevice device = systemState.getDevice(deviceId);
            if (device == null) {
                continue;
            }

            // Builders are created lazily, so a task type is emitted only when at least one device
            // qualifies. Each builder gathers all matching devices into one restriction.
            if (device.hasContentEntry(DeviceContent.ContentType.DIR_DEVICE)) {
                if (device.getDeviceStatus() == StorageDevice.Status.DRAIN) {
                    if (drainRegistryBuilder == null) {
                        drainRegistryBuilder = TaskDescriptor.newBuilder().setTaskType(TaskType.DRAIN_REGISTRY_DEVICE);
                    }
                    drainRegistryBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateRegistryBuilder == null) {
                        regenerateRegistryBuilder = TaskDescriptor.newBuilder()
                                .setTaskType(TaskType.REGENERATE_REGISTRY_DEVICE);
                    }
                    regenerateRegistryBuilder.addRestrictToDevices(deviceId);
                }
            }

            if (device.hasContentEntry(DeviceContent.ContentType.METADATA_DEVICE)) {
                if (device.getDeviceStatus() == StorageDevice.Status.DRAIN) {
                    if (drainMetadataBuilder == null) {
                        drainMetadataBuilder = TaskDescriptor.newBuilder().setTaskType(TaskType.DRAIN_METADATA_DEVICE);
                    }
                    drainMetadataBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateMetadataBuilder == null) {
                        regenerateMetadataBuilder = TaskDescriptor.newBuilder()
                                .setTaskType(TaskType.REGENERATE_METADATA_DEVICE);
                    }
                    regenerateMetadataBuilder.addRestrictToDevices(deviceId);
                }
            }

            if (device.hasContentEntry(DeviceContent.ContentType.DATA_DEVICE)) {
                if (device.getDeviceStatus() == StorageDevice.Status.DRAIN) {
                    if (drainDataBuilder == null) {
                        // Only data tasks get the sequence number and the optional skip-delete
                        // setting. Registry and metadata tasks carry neither.
                        drainDataBuilder = TaskDescriptor.newBuilder().setTaskType(TaskType.DRAIN_DATA_DEVICE)
                                .setMinimumUpdateLogSequenceNumber(sequenceNumber);
                        // Only this flag is taken from the request's placement settings, and only
                        // when it is true. Other fields of those settings are not passed on.
                        if (request.getEnforcePlacementSettings().getSkipDeleteForDrainModeDevices()) {
                            drainDataBuilder.setEnforcePlacementSettings(EnforcePlacementSettings.newBuilder()
                                    .setSkipDeleteForDrainModeDevices(true));
                        }
                    }
                    drainDataBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateDataBuilder == null) {
                        regenerateDataBuilder = TaskDescriptor.newBuilder().setTaskType(TaskType.REGENERATE_DATA_DEVICE)
                                .setMinimumUpdateLogSequenceNumber(sequenceNumber);
                        if (request.getEnforcePlacementSettings().getSkipDeleteForDrainModeDevices()) {
                            regenerateDataBuilder.setEnforcePlacementSettings(EnforcePlacementSettings.newBuilder()
                                    .setSkipDeleteForDrainModeDevices(true));
                        }
                    }
                    regenerateDataBuilder.addRestrictToDevices(deviceId);
                }
            }
        }

        // Output order is registry drain, registry regenerate, metadata drain, metadata
        // regenerate, then data tasks per volume.
        Collection<TaskDescriptor> tasks = new ArrayList<>();
        if (drainRegistryBuilder != null) {
            tasks.add(drainRegistryBuilder.build());
        }
        if (regenerateRegistryBuilder != null) {
            tasks.add(regenerateRegistryBuilder.build());
        }
        if (drainMetadataBuilder != null) {
            tasks.add(drainMetadataBuilder.build());
        }
        if (regenerateMetadataBuilder != null) {
            tasks.add(regenerateMetadataBuilder.build());
        }
        // Data work is split per volume rather than emitted as one task. Every volume task shares
        // the device restriction gathered above.
        if (drainDataBuilder != null) {
            addForVolumes(systemState, request, createVolumeFunction(drainDataBuilder), tasks);
        }
        if (regenerateDataBuilder != null) {
            addForVolumes(systemState, request, RegenerateDeviceGenerator.newVolumeDescriber(regenerateDataBuilder),
                    tasks);
        }
        return tasks;
    }

    /**
     * The returned function keeps and mutates the given builder on every apply.
     */
    private static Function<Volume, TaskDescriptor> createVolumeFunction(TaskDescriptor.Builder builder) {
        return new VolumeRestrictFunction(builder);
    }

}
