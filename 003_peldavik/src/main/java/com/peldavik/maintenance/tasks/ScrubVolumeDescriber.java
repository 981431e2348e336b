/*
 * Builds a SCRUB_VOLUME descriptor for one volume, or returns null for an excluded volume so the
 * caller drops it. Each descriptor repeats the request's device restriction and scrub settings,
 * plus the sequence number fixed at construction. As a result, the volume tasks from one request
 * differ only in their volume uuid.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class ScrubVolumeDescriber implements Function {
    final MaintenanceTask request;
    final DIRTYPES$DatabaseSequenceNumber sequenceNumber;

    ScrubVolumeDescriber(MaintenanceTask request,
            DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        this.request = request;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Object o) {
        return describeVolume((Volume) o);
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor describeVolume(Volume v) {
        if (v.isExcluded()) {
            return null;
        }
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor =
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME)
                    .addRestrictToVolumes(v.getUuid())
                    .addAllRestrictToDevices(request.getRestrictToDevicesList())
                    .setScrubSettings(request.getScrubSettings())
                    .setMinimumUpdateLogSequenceNumber(sequenceNumber)
                    .build();

        return descriptor;
    }
}
