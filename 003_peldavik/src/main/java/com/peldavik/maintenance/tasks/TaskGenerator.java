/*
 * Base class for generators that expand one maintenance request into concrete task descriptors.
 * Each subclass names the request type it accepts and the types it emits, and implements generate.
 * The shared helpers pick devices or volumes from the system state and pass each one to a
 * describer function. Whatever non-null descriptor the describer returns is appended to the
 * caller's result collection, in iteration order.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.function.Function;

public abstract class TaskGenerator {
    /**
     * The task type accepted as request.
     */
    abstract MAINTENANCEDATAMODEL$TaskType getTaskType();

    /**
     * The task types this meta task can generate.
     */
    abstract Collection getSupportedTypes();

    public abstract Collection generate(SystemState systemState,
            MaintenanceTask request);

    protected void addForRestrictedDevices(SystemState systemState,
            MaintenanceTask request,
            Function describer,
            Collection result) {
        // Ids missing from the system state are skipped silently, so the result can be shorter
        // than the id list.
        for (long deviceId : request.getRestrictToDevicesList()) {
            AbstractDevice device = systemState.getDevice(deviceId);
            if (device == null) {
                continue;
            }
            addDescriptor(device, describer, result);
        }
    }

    protected void addForVolumes(SystemState systemState, MaintenanceTask request,
            Function describer, Collection result) {
        // Here an empty volume restriction means all volumes, not none. addForRestrictedVolumes
        // differs: it yields nothing for an empty list.
        if (request.getRestrictToVolumesList().isEmpty()) {
            for (Volume volume : systemState.getVolumes()) {
                addDescriptor(volume, describer, result);
            }
        } else {
            addForRestrictedVolumes(systemState, request, describer, result);
        }
    }

    protected void addForRestrictedVolumes(SystemState systemState,
            MaintenanceTask request,
            Function describer,
            Collection result) {
        for (String uuid : request.getRestrictToVolumesList()) {
            Volume volume = systemState.getVolume(uuid);
            if (volume == null) {
                continue;
            }
            addDescriptor(volume, describer, result);
        }
    }

    protected void addForDataDevices(SystemState systemState,
            Function describer, Collection result) {
        for (AbstractDevice device : systemState.getDevicesByContentType(
                DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
            // Devices that carry data content with that content not enabled are left out.
            if (!device.isContentEnabled(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                continue;
            }
            addDescriptor(device, describer, result);
        }
    }

    /**
     * Describers signal "no task" by returning null, and that null is dropped here. A describer
     * that returns anything other than a TaskDescriptor fails with ClassCastException.
     */
    static private void addDescriptor(Object element, Function describer, Collection result) {
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = (MAINTENANCEDATAMODEL$TaskDescriptor) describer.apply(
                element);
        if (descriptor == null)
            return;
        result.add(descriptor);
    }
}
