/*
 * Turns a device drain request into maintenance task descriptors, one kind per content type a
 * listed device holds. Each requested device is looked up in the system state and sorted by
 * content type (registry, metadata, data) and by status. A DRAIN status leads to a drain task, and
 * a status in the replaceable set leads to a regenerate task. Devices of one kind are gathered
 * into a single lazily created builder. Registry and metadata builders are built directly, while
 * data builders go through addForVolumes so that each volume gets its own descriptor.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

class DrainDeviceTasks extends TaskGenerator {

    /**
     * The three drain task types this generator reports through getSupportedTypes. It is an
     * EnumSet wrapped as unmodifiable, so one instance can be shared by all calls.
     */
    private static final Collection<MAINTENANCEDATAMODEL$TaskType> drainTaskTypes = Collections.unmodifiableCollection(EnumSet
            .of(MAINTENANCEDATAMODEL$TaskType.DRAIN_DATA_DEVICE, MAINTENANCEDATAMODEL$TaskType.DRAIN_METADATA_DEVICE, MAINTENANCEDATAMODEL$TaskType.DRAIN_REGISTRY_DEVICE));

    // Device states whose content is regenerated instead of drained.
    private static final Set<DIRDATAMODEL$StorageDevice$Status> replaceableDeviceStatuses = Collections.unmodifiableSet(EnumSet
            .of(DIRDATAMODEL$StorageDevice$Status.REGENERATE, DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        // The umbrella type of the request this generator handles, as distinct from the
        // per-content task types it produces.
        return MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        return drainTaskTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState systemState, MaintenanceTask request) {
        // Read once before the loop, so the drain and the regenerate data tasks both carry the
        // same minimum update log sequence number, taken from the state as it was when generation
        // began.
        DIRTYPES$DatabaseSequenceNumber sequenceNumber = systemState.getSequenceNumber();
        // Each of the six builders stays null until the first matching device shows up, and a null
        // builder means no task of that kind is emitted. If none of the listed devices match
        // anything, the result is an empty list.
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder drainRegistryBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder regenerateRegistryBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder drainMetadataBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder regenerateMetadataBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder drainDataBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder regenerateDataBuilder = null;
        // For example, device 7 with DIR_DEVICE and DATA_DEVICE content in DRAIN status ends up in
        // a DRAIN_REGISTRY_DEVICE task and also in the data drain builder. Devices with
        // METADATA_DEVICE content in REGENERATE status go into one REGENERATE_METADATA_DEVICE
        // task.
        for (long deviceId : request.getRestrictToDevicesList()) {
            AbstractDevice device = systemState.getDevice(deviceId);
            // Ids that the current state does not know are skipped silently rather than failing
            // the whole request.
            if (device == null) {
                continue;
            }

            // The three content checks are independent, not an else chain, so one device can join
            // up to three tasks. A device whose status is neither DRAIN nor in the replaceable set
            // adds nothing for that content type.
            if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE)) {
                if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN) {
                    if (drainRegistryBuilder == null) {
                        drainRegistryBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.DRAIN_REGISTRY_DEVICE);
                    }
                    drainRegistryBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateRegistryBuilder == null) {
                        regenerateRegistryBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_REGISTRY_DEVICE);
                    }
                    regenerateRegistryBuilder.addRestrictToDevices(deviceId);
                }
            }

            if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
                if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN) {
                    if (drainMetadataBuilder == null) {
                        drainMetadataBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.DRAIN_METADATA_DEVICE);
                    }
                    drainMetadataBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateMetadataBuilder == null) {
                        regenerateMetadataBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_METADATA_DEVICE);
                    }
                    regenerateMetadataBuilder.addRestrictToDevices(deviceId);
                }
            }

            if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN) {
                    if (drainDataBuilder == null) {
                        drainDataBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.DRAIN_DATA_DEVICE)
                                .setMinimumUpdateLogSequenceNumber(sequenceNumber);
                        // The skip-delete flag is copied only when the request sets it. Otherwise
                        // the enforce placement settings on the data task stay unset rather than
                        // being copied whole from the request.
                        if (request.getEnforcePlacementSettings().getSkipDeleteForDrainModeDevices()) {
                            drainDataBuilder.setEnforcePlacementSettings(MAINTENANCEDATAMODEL$EnforcePlacementSettings.newBuilder()
                                    .setSkipDeleteForDrainModeDevices(true));
                        }
                    }
                    drainDataBuilder.addRestrictToDevices(deviceId);
                } else if (replaceableDeviceStatuses.contains(device.getDeviceStatus())) {
                    if (regenerateDataBuilder == null) {
                        regenerateDataBuilder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DATA_DEVICE)
                                .setMinimumUpdateLogSequenceNumber(sequenceNumber);
                        // Regenerated data devices get the same sequence number and skip-delete
                        // handling as drained ones.
                        if (request.getEnforcePlacementSettings().getSkipDeleteForDrainModeDevices()) {
                            regenerateDataBuilder.setEnforcePlacementSettings(MAINTENANCEDATAMODEL$EnforcePlacementSettings.newBuilder()
                                    .setSkipDeleteForDrainModeDevices(true));
                        }
                    }
                    regenerateDataBuilder.addRestrictToDevices(deviceId);
                }
            }
        }

        // The output order is fixed: registry drain, registry regenerate, metadata drain, metadata
        // regenerate, then the per-volume data tasks, drain before regenerate.
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> tasks = new ArrayList<>();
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
        if (drainDataBuilder != null) {
            // The data drain builder is not built directly. It is wrapped in a per-volume function
            // and handed to addForVolumes, so every resulting descriptor lists all drained data
            // devices plus a single volume.
            addForVolumes(systemState, request, createVolumeFunction(drainDataBuilder), tasks);
        }
        if (regenerateDataBuilder != null) {
            addForVolumes(systemState, request, RegenerateDeviceGenerator.newVolumeDescriber(regenerateDataBuilder),
                    tasks);
        }
        return tasks;
    }

    /**
     * Wraps the shared builder in a VolumeRestrictFunction. That function rewrites the builder's
     * volume list on every call, so the builder must not be used elsewhere while volumes are being
     * expanded.
     */
    private static Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> createVolumeFunction(MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder) {
        return new VolumeRestrictFunction(builder);
    }

}
