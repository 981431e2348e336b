package com.peldavik.maintenance.replica;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a data device rebalance: the files moved and the bytes cleared on the device.
 */
public class RebalanceTaskProgress extends ProgressBase {

    public RebalanceTaskProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
