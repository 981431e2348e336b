package com.peldavik.maintenance.reaccount;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a volume reaccounting task.
 */
public class ReaccountProgress extends ProgressBase {

    public ReaccountProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
