/*
 * Expands a scrub request into one SCRUB_VOLUME descriptor per volume. It covers every volume when
 * the request names none, and only the listed volumes otherwise. Each descriptor is built by a
 * ScrubVolumeDescriber bound to this request and to the state's sequence number.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class ScrubGenerator extends TaskGenerator {
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.SCRUB;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        // Read once before iterating, so all volume tasks from one request share the same minimum
        // update log sequence number.
        final DIRTYPES$DatabaseSequenceNumber dbSequenceNumber = systemState.getSequenceNumber();
        Collection result = new ArrayList<>();
        addForVolumes(systemState, request, newVolumeDescriber(request, dbSequenceNumber),
                result);
        return result;
    }

    private static Function newVolumeDescriber(MaintenanceTask request,
            DIRTYPES$DatabaseSequenceNumber dbSequenceNumber) {
        return new ScrubVolumeDescriber(request, dbSequenceNumber);
    }
}
