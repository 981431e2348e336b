/*
 * Expands a retention-cleanup request into one RETENTION_CLEANUP_VOLUME descriptor per volume uuid
 * listed in the request, in list order. Volumes are not looked up in the system state, so unknown
 * or excluded uuids still get a task, and a repeated uuid gets one task per occurrence.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class RetentionCleanupGenerator extends TaskGenerator {
    /**
     * Collections.singleton is already immutable, so no extra unmodifiable wrapper is needed.
     */
    private static final Collection taskTypes =
            Collections.singleton(MAINTENANCEDATAMODEL$TaskType.RETENTION_CLEANUP_VOLUME);

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.RETENTION_CLEANUP_VOLUMES;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        Collection result = new ArrayList<>();
        // An empty restriction list produces an empty result, not tasks for all volumes.
        for (String volumeUuid : request.getRestrictToVolumesList()) {
            MAINTENANCEDATAMODEL$TaskDescriptor descriptor =
                    buildDescriptor(volumeUuid);
            result.add(descriptor);
        }
        return result;
    }

    private static MAINTENANCEDATAMODEL$TaskDescriptor buildDescriptor(String volumeId) {
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.RETENTION_CLEANUP_VOLUME)
                .addRestrictToVolumes(volumeId)
                .build();
    }
}
