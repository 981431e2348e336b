/*
 * Reports an erase-volume task: the inherited error sections plus one listing the ids of devices
 * with replica deletion errors, and basic and file performance entries. Unlike the replica variant
 * it does not override getFailedFileCount.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EraseVolumeProgress;

import java.util.Arrays;
import java.util.Collection;

class EraseVolumeTaskReport extends TaskReport {

    @Override
    Collection getErrorDetails(MaintenanceTask task) {
        Collection errorDetails = super.getErrorDetails(task);
        MAINTENANCEDATAMODEL$EraseVolumeProgress d = task.getTaskProgress().getEraseVolumeProgress();
        // Added only when the device counter is positive; each numeric id becomes its decimal
        // string.
        if (d.getDevicesWithReplicaDeletionError() > 0) {
            MAINTENANCEAPI$TaskInfo$ErrorDetails$Builder errorDetailsBuilder = MAINTENANCEAPI$TaskInfo$ErrorDetails.
                    newBuilder().
                    setDescription(REPLICA_DELETION_ERRORS_DESCRIPTION);

            for (long deviceId : d.getDeviceIdsWithReplicaDeletionErrorList()) {
                errorDetailsBuilder.addItem(Long.toString(deviceId));
            }
            errorDetails.add(errorDetailsBuilder.build());
        }
        return errorDetails;
    }

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        return Arrays.asList(
                getBasicPerformance(task),
                getFilePerformance(task));
    }

    private static final String REPLICA_DELETION_ERRORS_DESCRIPTION = "    Devices with replica deletion errors\n" +
            "Not all files could be deleted on devices with the following IDs.\n" +
            "Please check device and service states. Run a cleanup task to delete remaining files from accessible devices.";
}
