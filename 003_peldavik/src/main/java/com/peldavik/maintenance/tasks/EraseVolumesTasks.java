/*
 * Produces ERASE_VOLUME descriptors by passing a shared EraseVolumeFunction to
 * addForRestrictedVolumes. Only volumes already marked deleted result in tasks.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class EraseVolumesTasks extends TaskGenerator {

    private static final Collection<MAINTENANCEDATAMODEL$TaskType> eraseVolumeTypes = Collections.unmodifiableCollection(EnumSet
            .of(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME));
    /**
     * A single static instance is enough because the function keeps no state between calls.
     */
    private static final Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> eraseVolumeFunction = new EraseVolumeFunction();

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        // The umbrella request type, ERASE_VOLUMES. The descriptors it emits have type
        // ERASE_VOLUME.
        return MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUMES;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        return eraseVolumeTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        // A fresh mutable list each call, which stays empty when no restricted volume is deleted.
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> newTasks = new ArrayList<>();
        addForRestrictedVolumes(info, request, eraseVolumeFunction, newTasks);
        return newTasks;
    }
}
