package com.peldavik.common.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;

/** Helpers for copy files jobs. */
public class CopyJobs {

    private CopyJobs() {
    }

    /**
     * A job whose destination is its source (same volume and path in this cluster) recodes; one
     * that deletes its source files moves; any other copies.
     */
    public static JobType getJobType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
        if (job.getSource().hasPeldavik() && job.getDestination().hasPeldavik()) {
            MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik source = job.getSource().getPeldavik();
            MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik destination = job.getDestination().getPeldavik();
            if (destination.getRegistryCount() == 0 && source.getVolume().equals(destination.getVolume())
                    && normalize(source.getPath()).equals(normalize(destination.getPath()))) {
                return JobType.RECODE;
            }
        }
        return job.getCommitAction() == MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction.DELETE_SOURCE_FILE
                ? JobType.MOVE : JobType.COPY;
    }

    /** An unset path, "" and "/" are the volume root. */
    private static String normalize(String path) {
        return path.isEmpty() ? "/" : path;
    }
}
