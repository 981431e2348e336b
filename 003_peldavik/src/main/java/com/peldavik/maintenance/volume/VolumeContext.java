package com.peldavik.maintenance.volume;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Progress of a task that works through the entries of one volume.
 */
public class VolumeContext extends ProgressBase {

    public VolumeContext(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }

    /** Counts a batch of processed entries. */
    public synchronized void reportProcessed(long count) {
        for (long i = 0; i < count; i++) {
            incrementFilesProcessed();
        }
    }

    /** The estimates and counters of this progress. */
    public ProgressBase getProgress() {
        return this;
    }
}
