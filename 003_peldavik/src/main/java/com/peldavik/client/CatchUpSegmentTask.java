/*
 * Catch-up operation for one file: the inherited open step opens the path, and extractResult then
 * uses the returned file handle to ask the native client to catch up the given segments.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI;
import com.peldavik.proto.JNI$OpenResponse;

import java.util.Collection;

class CatchUpSegmentTask extends JniOpenOperation {

    final long timeoutS;
    final Collection segments;
    final MaintenanceClient owner;

    CatchUpSegmentTask(MaintenanceClient owner,
                       String taskName,
                       String path,
                       long volumeVersion,
                       int maxRetries,
                       boolean isNonBlocking,
                       boolean isForced,
                       long timeoutS,
                       Collection segments) {
        super(owner, taskName, path, volumeVersion, maxRetries, isNonBlocking, isForced);
        this.owner = owner;
        this.timeoutS = timeoutS;
        this.segments = segments;
    }

    /**
     * timeoutS arrives as the ttlSec of enqueueCatchUpSegment, and the result is always null.
     */
    @Override
    Void extractResult(JNI$OpenResponse response) {
        owner.nativeClient.catchUpSegment(response.getFileHandle(), timeoutS, segments);
        return null;
    }

}
