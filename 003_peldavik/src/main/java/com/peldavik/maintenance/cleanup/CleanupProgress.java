package com.peldavik.maintenance.cleanup;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a volume cleanup task: the files and entries checked.
 */
public class CleanupProgress extends ProgressBase {

    public CleanupProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
