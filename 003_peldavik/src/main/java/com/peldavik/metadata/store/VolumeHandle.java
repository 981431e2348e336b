package com.peldavik.metadata.store;

import com.peldavik.foundation.ErrorResponseException;

/** A volume held open for a change to its registration; released when the change is done. */
public interface VolumeHandle {

    /** Marks the volume deleted and commits the change. */
    void markDeleted() throws ErrorResponseException;

    /** Gives the volume up without further changes. */
    void release();
}
