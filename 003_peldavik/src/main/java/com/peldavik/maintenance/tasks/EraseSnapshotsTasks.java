/*
 * Produces ERASE_SNAPSHOT descriptors by applying one shared stateless function through
 * addForRestrictedVolumes. Deleted volumes yield nothing.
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

class EraseSnapshotsTasks extends TaskGenerator {

    private static final Collection<MAINTENANCEDATAMODEL$TaskType> eraseSnapshotTypes = Collections.unmodifiableCollection(EnumSet
            .of(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT));
    /**
     * One instance is shared by all calls, which works because EraseSnapshotFunction keeps no
     * state.
     */
    private static final Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> eraseSnapshotFunction = new EraseSnapshotFunction();

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        // The umbrella request type, ERASE_SNAPSHOTS, as opposed to the per-volume ERASE_SNAPSHOT
        // descriptors it produces.
        return MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOTS;
    }

    @Override
    Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
        return eraseSnapshotTypes;
    }

    @Override
    public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState info, MaintenanceTask request) {
        // Always a new list, so callers may add to it. It stays empty when no volume passes the
        // function.
        Collection<MAINTENANCEDATAMODEL$TaskDescriptor> newTasks = new ArrayList<>();
        addForRestrictedVolumes(info, request, eraseSnapshotFunction, newTasks);
        return newTasks;
    }
}
