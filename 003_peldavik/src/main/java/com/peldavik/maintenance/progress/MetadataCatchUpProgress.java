package com.peldavik.maintenance.progress;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a metadata device catch-up: the volumes synced.
 */
public class MetadataCatchUpProgress extends ProgressBase {

    public MetadataCatchUpProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }
}
