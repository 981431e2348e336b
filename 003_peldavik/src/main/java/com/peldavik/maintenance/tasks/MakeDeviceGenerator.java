/*
 * Turns a device-creation request into exactly one MAKE_DEVICE task descriptor that carries the
 * request's make-device settings unchanged. The system state is not consulted. The registry finds
 * this generator under MAKE_DEVICES, and MAKE_DEVICE is the only type it advertises.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Generate a {@link MAINTENANCEDATAMODEL$TaskDescriptor} to spawn a job that creates
 * the desired device
 */
class MakeDeviceGenerator extends TaskGenerator {
    /**
     * The set of types this generator may emit. It is wrapped unmodifiable so callers of
     * getSupportedTypes cannot alter the shared static collection.
     */
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICES;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState, MaintenanceTask request) {
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = makeDescriptor(
                request.getMakeDeviceSettings());
        // The list is immutable and always holds one element, so a caller has to copy it before
        // adding to it.
        return Collections.singletonList(descriptor);
    }

    private static MAINTENANCEDATAMODEL$TaskDescriptor makeDescriptor(
            MAINTENANCEDATAMODEL$MakeDeviceSettings settings) {
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE)
                .setMakeDeviceSettings(settings)
                .build();
    }
}
