package com.peldavik.maintenance.fstrim;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of an fstrim task.
 */
public class FstrimProgress extends ProgressBase {

    public FstrimProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
