/*
 * Expands a file placement request into one ENFORCE_VOLUME_FILE_PLACEMENT descriptor per volume by
 * handing a per-volume function to addForVolumes. The results are collected into a new mutable
 * list, which EnforcePlacementTasks later appends to.
 */
package com.peldavik.maintenance.tasks;

import com.google.common.base.Function;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

class EnforceFilePlacementTasks extends TaskGenerator {

    private static final Collection<MAINTENANCEDATAMODEL$TaskType> enforceVolumeFilePlacementTypes = Collections
            .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_FILE_PLACEMENT));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.ENFORCE_FILE_PLACEMENT;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        // Reports the only task type this generator emits, ENFORCE_VOLUME_FILE_PLACEMENT.
        return enforceVolumeFilePlacementTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        // Captured once, so every per-volume descriptor from this call carries the same minimum
        // update log sequence number.
        DIRTYPES$DatabaseSequenceNumber sequenceNumber = info.getSequenceNumber();
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> newTasks = new ArrayList<>();
        addForVolumes(info, request, createFilePlacementFunction(request, sequenceNumber), newTasks);
        return newTasks;
    }

    /**
     * Binds the request and the sequence number into a function that builds a fresh descriptor for
     * each volume.
     */
    private static Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> createFilePlacementFunction(MaintenanceTask request,
            DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        return new EnforceVolumeFilePlacementFunction(request, sequenceNumber);
    }
}
