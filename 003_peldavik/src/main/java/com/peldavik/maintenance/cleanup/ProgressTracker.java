package com.peldavik.maintenance.cleanup;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a data device cleanup: the files checked and the orphaned ones removed.
 */
public class ProgressTracker extends ProgressBase {

    public ProgressTracker(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
