package com.peldavik.maintenance.report;

import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;

/**
 * Reports the replication factor updates of copy tasks, as their placement progress counts them:
 * the files whose placement was brought in line and those that failed.
 */
class ReplicationFactorReporter {

    void addErrorDetails(Collection errorDetails, MAINTENANCEDATAMODEL$PlacementProgress placement,
            MAINTENANCEDATAMODEL$FileProgress files, MAINTENANCEDATAMODEL$TaskType taskType) {
        if (countFailedFiles(placement) > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder()
                    .setDescription("    Files with failed replication factor updates (" + taskType + ")")
                    .build());
        }
    }

    long countFailedFiles(MAINTENANCEDATAMODEL$PlacementProgress placement) {
        return placement.getFilesFailed();
    }

    long countReplicationFactorUpdates(MAINTENANCEDATAMODEL$PlacementProgress placement) {
        return placement.getFilesPlaced();
    }
}
