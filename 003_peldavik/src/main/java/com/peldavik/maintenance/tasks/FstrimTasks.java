/*
 * Expands an fstrim request into FSTRIM_DEVICE descriptors by passing a shared per-device function
 * to addForRestrictedDevices. The request must name at least one device.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FstrimSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class FstrimTasks extends TaskGenerator {

    private static final Collection<MAINTENANCEDATAMODEL$TaskType> fstrimTypes = Collections.unmodifiableCollection(EnumSet
            .of(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE));
    /**
     * One static instance is used by every generate call.
     */
    private static final Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> fstrimFunction = new FstrimDeviceFunction();

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        // The umbrella request type, FSTRIM. Its descriptors are of type FSTRIM_DEVICE.
        return MAINTENANCEDATAMODEL$TaskType.FSTRIM;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        return fstrimTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        // The precondition of at least one device is checked only when assertions are enabled.
        // With assertions off, an empty device list goes on to addForRestrictedDevices.
        assert (request.getRestrictToDevicesList().size() > 0) : request;
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> newTasks = new ArrayList<>();
        addForRestrictedDevices(info, request, fstrimFunction, newTasks);
        return newTasks;
    }

    /**
     * Builds a descriptor for exactly one device, with an FstrimSettings message whose only field
     * set is the device type.
     */
    private static MAINTENANCEDATAMODEL$TaskDescriptor createFstrimTask(long deviceId, DIRTYPES$ServiceOrDeviceType deviceType) {
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE).addRestrictToDevices(deviceId)
                .setFstrimSettings(MAINTENANCEDATAMODEL$FstrimSettings.newBuilder().setDeviceType(deviceType)).build();
    }

}
