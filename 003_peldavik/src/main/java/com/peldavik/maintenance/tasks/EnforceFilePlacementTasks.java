package com.peldavik.maintenance.tasks;

import com.google.common.base.Function;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Emits one ENFORCE_VOLUME_FILE_PLACEMENT task per volume. Each task carries the request's full
 * device restriction and placement settings.
 */
class EnforceFilePlacementTasks extends TaskGenerator {

    private static final Collection<TaskType> enforceVolumeFilePlacementTypes = Collections
            .unmodifiableCollection(EnumSet.of(TaskType.ENFORCE_VOLUME_FILE_PLACEMENT));

    @Override
    TaskType getTaskType() {
        return TaskType.ENFORCE_FILE_PLACEMENT;
    }

    @Override
    Collection<TaskType> getSupportedTypes() {
        return enforceVolumeFilePlacementTypes;
    }

    @Override
    public Collection<TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        // Read once, so all volume tasks from this call share one minimum update log sequence
        // number.
        DatabaseSequenceNumber sequenceNumber = info.getSequenceNumber();
        Collection<TaskDescriptor> newTasks = new ArrayList<>();
        // The result is a fresh ArrayList, which callers such as EnforcePlacementTasks append to.
        addForVolumes(info, request, createFilePlacementFunction(request, sequenceNumber), newTasks);
        return newTasks;
    }

    private static Function<Volume, TaskDescriptor> createFilePlacementFunction(MaintenanceTask request,
            DatabaseSequenceNumber sequenceNumber) {
        return new EnforceVolumeFilePlacementFunction(request, sequenceNumber);
    }
}
