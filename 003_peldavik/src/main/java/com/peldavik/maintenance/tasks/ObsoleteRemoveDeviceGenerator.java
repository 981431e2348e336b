package com.peldavik.maintenance.tasks;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

/**
 * Handles the obsolete remove device task type the same way as draining a device.
 */
class ObsoleteRemoveDeviceGenerator extends DrainDeviceTasks {
    /**
     * Without this override the inherited type would be reported, and registration would replace
     * the drain entry.
     */
    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.OBSOLETE_REMOVE_DEVICE;
    }
}
