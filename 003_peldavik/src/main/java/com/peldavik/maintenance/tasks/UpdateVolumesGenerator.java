/*
 * Expands an update-volumes request into UPDATE_VOLUME tasks for the volumes named in the request,
 * passing each found volume to a shared UpdateVolumeTaskMapper.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class UpdateVolumesGenerator extends TaskGenerator {
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUME));

    /**
     * A single static instance serves every request.
     */
    private static final Function volumeDescriber = new UpdateVolumeTaskMapper();

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUMES;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        Collection result = new ArrayList<>();
        // Only listed volumes are considered. An empty list yields no tasks, unknown uuids are
        // skipped, and null results from the mapper are dropped.
        addForRestrictedVolumes(systemState, request, volumeDescriber, result);

        return result;
    }
}
