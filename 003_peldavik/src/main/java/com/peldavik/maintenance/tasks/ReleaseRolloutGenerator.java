/*
 * Turns a release-rollout request into exactly one RELEASE_ROLLOUT descriptor carrying the
 * request's rollout settings, without consulting the system state. The registry finds this
 * generator under RELEASE_ROLLOUTS, and RELEASE_ROLLOUT is the only type it advertises.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

class ReleaseRolloutGenerator extends TaskGenerator {
    /**
     * The collection is static and unmodifiable, so getSupportedTypes hands every caller the same
     * collection, and none of them can alter it.
     */
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUTS;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = buildDescriptor(request.getReleaseRolloutSettings());

        // The list is immutable and has one element, so the caller cannot extend the result.
        return Collections.singletonList(descriptor);
    }

    private static MAINTENANCEDATAMODEL$TaskDescriptor buildDescriptor(
            MAINTENANCEDATAMODEL$ReleaseRolloutSettings settings) {
        // The settings are copied as given; nothing here validates them.
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT)
                .setReleaseRolloutSettings(settings)
                .build();
    }
}
