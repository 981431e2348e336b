package com.peldavik.placement.enforce;

import com.peldavik.maintenance.progress.ProgressStatus;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

/**
 * Outcome of enforcing one segment of a file; FilePlacementEnforcer merges it into the file's
 * PlacementState. The state starts as OK.
 */
public class SegmentResult {
    final FILEDATAMODEL$FileStorageDescriptor descriptor;
    boolean fileGone;
    boolean retry;
    boolean deleted;
    boolean replicaMismatch;
    ProgressStatus state = ProgressStatus.OK;
    String errorMessage;

    SegmentResult(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The file's descriptor after the segment was enforced. */
    public FILEDATAMODEL$FileStorageDescriptor getDescriptor() {
        return descriptor;
    }

    public boolean getFileGone() {
        return fileGone;
    }

    public boolean getRetry() {
        return retry;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public boolean getReplicaMismatch() {
        return replicaMismatch;
    }

    public ProgressStatus getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
