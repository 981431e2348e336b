/*
 * Mutable outcome of one file's enforcement. FilePlacementEnforcer and its callbacks fill it in,
 * and EnforcePlacementTask reads it through the getters. All flags start false and the state
 * starts OK.
 */
package com.peldavik.placement.enforce;

import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.progress.ProgressStatus;

public class PlacementState {
    boolean deleted;
    boolean retry;
    boolean replicaMismatch;
    boolean fileGone;
    ProgressStatus state;
    String errorMessage;
    
    /**
     * Set once a final failure or file-error record begins; after that, FilePlacementEnforcer
     * ignores further segment results and errors.
     */
    boolean committed;
    
    final FilePlacementEnforcer enforcer;
    
    PlacementState(FilePlacementEnforcer enforcer) {
        this.enforcer = enforcer;
        state = ProgressStatus.OK;
    }

    public PlacementFile getFile() {
        // Read through the enforcer, so the file is always the one that enforcer was built for.
        return enforcer.file;
    }

    public boolean getCommitted() {
        return committed;
    }

    public boolean getReplicaMismatch() {
        return replicaMismatch;
    }

    public void setFileGone(boolean b) {
        fileGone = b;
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

    public ProgressStatus getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
