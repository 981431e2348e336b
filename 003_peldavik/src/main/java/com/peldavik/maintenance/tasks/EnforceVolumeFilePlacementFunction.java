/*
 * Maps one volume to an ENFORCE_VOLUME_FILE_PLACEMENT descriptor that combines the request's
 * device list and placement settings with that volume's UUID and a fixed sequence number. Deleted
 * volumes map to null.
 */
package com.peldavik.maintenance.tasks;

import com.google.common.base.Function;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

class EnforceVolumeFilePlacementFunction implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {
    final MaintenanceTask request;
    final DIRTYPES$DatabaseSequenceNumber sequenceNumber;

    /**
     * Both values are kept for the function's whole life, so every volume it is applied to shares
     * the same request and sequence number.
     */
    EnforceVolumeFilePlacementFunction(MaintenanceTask request, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        this.request = request;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
        if (volume.isDeleted()) {
            return null;
        }
        // A new builder is used on each call, so unlike VolumeRestrictFunction nothing is shared
        // between results. The placement settings are copied from the request unchanged.
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_FILE_PLACEMENT)
                .addAllRestrictToDevices(request.getRestrictToDevicesList()).addRestrictToVolumes(volume.getUuid())
                .setEnforcePlacementSettings(request.getEnforcePlacementSettings())
                .setMinimumUpdateLogSequenceNumber(sequenceNumber).build();
    }
}
