/*
 * Rebuilds a single object of a segment: JniOpenOperation opens the file, and extractResult then
 * passes the file handle from the open response, the segment offset, the object id and a
 * one-element list holding objectIndex to the native rebuildObject.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI$OpenResponse;

import java.util.Collections;

/** Opens the file and rebuilds one object of a segment. */
class RebuildObjectTask extends JniOpenOperation {
    final long segmentOffset;
    final long objectId;
    final int objectIndex;

    RebuildObjectTask(MaintenanceClient owner, String taskName, String path, long volumeVersion, int maxRetries,
            boolean isNonBlocking, boolean isForced, long segmentOffset, long objectId, int objectIndex) {
        super(owner, taskName, path, volumeVersion, maxRetries, isNonBlocking, isForced);
        this.segmentOffset = segmentOffset;
        this.objectId = objectId;
        this.objectIndex = objectIndex;
    }

    @Override
    Void extractResult(JNI$OpenResponse response) {
        owner.nativeClient.rebuildObject(response.getFileHandle(), segmentOffset, objectId,
                Collections.singletonList(objectIndex));
        // Returns null, since the task yields no value.
        return null;
    }
}
