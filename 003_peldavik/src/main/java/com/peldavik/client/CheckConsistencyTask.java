package com.peldavik.client;

import com.peldavik.proto.JNI$OpenResponse;

/** Opens the file and checks (and repairs) the consistency of the given segment. */
class CheckConsistencyTask extends JniOpenOperation {
    final long segmentOffset;

    CheckConsistencyTask(MaintenanceClient owner, String taskName, String path, long volumeVersion, int maxRetries,
            boolean isNonBlocking, boolean isForced, long segmentOffset) {
        super(owner, taskName, path, volumeVersion, maxRetries, isNonBlocking, isForced);
        this.segmentOffset = segmentOffset;
    }

    /** The result is the JNI$JniEcError describing what was found. */
    @Override
    Object extractResult(JNI$OpenResponse response) {
        return owner.nativeClient.checkConsistencyAndRepair(response.getFileHandle(), segmentOffset);
    }
}
