/*
 * Maps a device to an FSTRIM_DEVICE task descriptor. apply asks deviceType which kind of content
 * the device holds, then builds a descriptor restricted to that device, with that kind in its
 * fstrim settings.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FstrimSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

/**
 * Holds no state. Yields one FSTRIM_DEVICE task per device, addressed to the service that serves
 * the device's content (data before metadata before registry), and null for a device without
 * content.
 */
class FstrimDeviceFunction implements Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> {
    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(AbstractDevice device) {
        DIRTYPES$ServiceOrDeviceType deviceType = deviceType(device);
        // A device holding none of the three content kinds gets no task, so callers receive null
        // for it.
        if (deviceType == null) {
            return null;
        }
        // The descriptor sets only the task type, the one device and the device kind.
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE)
                .addRestrictToDevices(device.getDeviceId())
                .setFstrimSettings(MAINTENANCEDATAMODEL$FstrimSettings.newBuilder().setDeviceType(deviceType))
                .build();
    }

    static DIRTYPES$ServiceOrDeviceType deviceType(AbstractDevice device) {
        // The checks run in order, so a device holding both data and metadata content is treated
        // as a data device, and one holding metadata and registry content as a metadata device.
        if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
            return DIRTYPES$ServiceOrDeviceType.DATA_DEVICE;
        }
        if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
            return DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE;
        }
        if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE)) {
            return DIRTYPES$ServiceOrDeviceType.DIR_DEVICE;
        }
        return null;
    }
}
