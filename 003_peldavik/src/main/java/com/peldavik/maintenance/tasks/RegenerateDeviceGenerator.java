/*
 * Splits a device-regeneration request according to the content each listed device holds. Devices
 * with DIR_DEVICE content are collected into one REGENERATE_REGISTRY_DEVICE descriptor, and
 * metadata devices into one REGENERATE_METADATA_DEVICE descriptor. Data devices go into a shared
 * builder, which is then fanned out into one REGENERATE_DATA_DEVICE descriptor per volume. A
 * device holding several content types appears in every matching group. Builders are created
 * lazily, so a group with no devices yields no task. The result keeps the order: registry, then
 * metadata, then the per-volume data tasks.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

/**
 * Split REGENERATE_DEVICE task restricted to devices into REGENERATE (registry),
 * REGENERATE (metadata) and REGENERATE_DATA_DEVICE versions.
 */
class RegenerateDeviceGenerator extends TaskGenerator {
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(
                    MAINTENANCEDATAMODEL$TaskType.REGENERATE_DATA_DEVICE,
                    MAINTENANCEDATAMODEL$TaskType.REGENERATE_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL$TaskType.REGENERATE_REGISTRY_DEVICE));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState, MaintenanceTask request) {
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder registryRegenerateBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder metadataRegenerateBuilder = null;
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder dataRegenerateBuilder = null;
        // Ids the system state does not know are skipped, and an empty list gives an empty result.
        for (long deviceId : request.getRestrictToDevicesList()) {
            AbstractDevice device = systemState.getDevice(deviceId);
            if (device == null) {
                continue;
            }
            if (device.hasContent(
                    DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE)) {
                if (registryRegenerateBuilder == null) {
                    // The builder is created only for the first matching device; later devices
                    // just append their id to the same descriptor.
                    registryRegenerateBuilder =
                            MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_REGISTRY_DEVICE);
                }
                registryRegenerateBuilder.addRestrictToDevices(deviceId);
            }
            if (device.hasContent(
                    DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
                if (metadataRegenerateBuilder == null) {
                    metadataRegenerateBuilder =
                            MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_METADATA_DEVICE);
                }
                metadataRegenerateBuilder.addRestrictToDevices(deviceId);
            }
            if (device.hasContent(
                    DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                if (dataRegenerateBuilder == null) {
                    dataRegenerateBuilder =
                            MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DATA_DEVICE)
                                .setMinimumUpdateLogSequenceNumber(systemState.getSequenceNumber());
                    MAINTENANCEDATAMODEL$EnforcePlacementSettings enforcePlacement =
                            request.getEnforcePlacementSettings();
                    // This is true when the request leaves the flag unset or sets it to true. Only
                    // an explicit false omits the setting.
                    boolean shouldSkipDeleteForDrainMode =
                            !enforcePlacement.hasSkipDeleteForDrainModeDevices() ||
                            enforcePlacement.getSkipDeleteForDrainModeDevices();
                    if (shouldSkipDeleteForDrainMode) {
                        // A fresh settings message is built that holds only this flag; the
                        // request's own placement settings message is not copied.
                        dataRegenerateBuilder.setEnforcePlacementSettings(MAINTENANCEDATAMODEL$EnforcePlacementSettings.newBuilder()
                                .setSkipDeleteForDrainModeDevices(true));
                    }
                }
                dataRegenerateBuilder.addRestrictToDevices(deviceId);
            }
        }

        Collection result = new ArrayList<>();
        if (registryRegenerateBuilder != null) {
            result.add(registryRegenerateBuilder.build());
        }
        if (metadataRegenerateBuilder != null) {
            result.add(metadataRegenerateBuilder.build());
        }
        if (dataRegenerateBuilder != null) {
            // Data devices are not emitted directly. addForVolumes turns the builder into one task
            // per volume, covering every volume or only the volumes restricted in the request, and
            // skips excluded volumes. All device ids must be added before this call because each
            // volume's descriptor is built from the builder's current contents.
            addForVolumes(systemState, request,
                    newVolumeDescriber(dataRegenerateBuilder),
                    result);
        }
        return result;
    }

    static Function newVolumeDescriber(
            MAINTENANCEDATAMODEL$TaskDescriptor$Builder dataRegenerateBuilder) {
        // The describer reuses and mutates the given builder, so the builder must not be shared
        // with another generation that is in progress.
        return new UpdateVolumeDescriber(dataRegenerateBuilder);
    }
}
