/*
 * Rebuilds the stripes of a segment once JniOpenOperation has opened the file: extractResult
 * passes the file handle from the open response, the segment offset and the segments collection to
 * the native rebuildStripes.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI$OpenResponse;

import java.util.Collection;

/** Opens the file and rebuilds the stripes of a segment, in the given object order. */
class RebuildStripesTask extends JniOpenOperation {
    final long segmentOffset;
    final Collection<Integer> segments;

    RebuildStripesTask(MaintenanceClient owner, String taskName, String path, long volumeVersion, int maxRetries,
            boolean isNonBlocking, boolean isForced, long segmentOffset, Collection<Integer> segments) {
        super(owner, taskName, path, volumeVersion, maxRetries, isNonBlocking, isForced);
        this.segmentOffset = segmentOffset;
        // Kept by reference, so the collection must not change before the task runs.
        this.segments = segments;
    }

    @Override
    Void extractResult(JNI$OpenResponse response) {
        owner.nativeClient.rebuildStripes(response.getFileHandle(), segmentOffset, segments);
        return null;
    }
}
