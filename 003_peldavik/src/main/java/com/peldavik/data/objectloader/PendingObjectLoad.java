/*
 * Holds the state of one object read. The file state supplies the target device and file id, and
 * it also gives the object version for the number at construction. targetDevices is an ordered
 * replica queue whose head is the current read source, and rotateTargetDevice moves the head to
 * the tail. Attempt and retry counters only grow, and finished is volatile so a flag set on one
 * thread is seen on others.
 */
package com.peldavik.data.objectloader;

import java.util.Queue;

/**
 * Holds details regarding an ObjectLoad operation, i.e. fetching a single
 * ObjectRef from a ReplicationClient.
 * 
 * 
 */
class PendingObjectLoad {
    private final FileLoadState fileState;

    final long objectNumber;

    final long objectVersion;

    final Queue targetDevices;

    private final long readSequence;

    private final ReplicationMode priority;

    private int attemptCount;

    private int retryCount;

    private volatile boolean finished;

    PendingObjectLoad(final FileLoadState fileState,
                             final ReplicationMode priority,
                             final long objectNumber, final Queue targetDevices,
                             final long readSequence) {
        assert targetDevices != null && !targetDevices.isEmpty();

        this.objectNumber = objectNumber;
        this.targetDevices = targetDevices;
        this.readSequence = readSequence;
        this.priority = priority;
        this.fileState = fileState;
        this.objectVersion = fileState.getObjectVersion(objectNumber);
    }

    FileLoadState getFileState() {
        return fileState;
    }

    long getTargetDeviceId() {
        return fileState.getDeviceId();
    }

    String getFileId() {
        return fileState.getFileId();
    }

    long getObjectNumber() {
        return objectNumber;
    }

    long getObjectVersion() {
        return objectVersion;
    }

    ReplicationMode getPriority() {
        return priority;
    }

    boolean isFinished() {
        return finished;
    }

    void markFinished() {
        assert !finished;
        finished = true;
    }

    long getReadSequence() {
        return readSequence;
    }

    com.peldavik.common.common.ConfigHelper peekTargetDevice() {
        return (com.peldavik.common.common.ConfigHelper) targetDevices.peek();
    }

    void rotateTargetDevice() {
        // Rotation needs at least two replicas; with one, the head would come back as the same
        // source.
        assert targetDevices.size() > 1;

        targetDevices.add((com.peldavik.common.common.ConfigHelper) targetDevices.poll());
    }

    int nextAttempt() {
        // Pre-increment, so the first call returns 1; nextRetry works the same way with its own
        // counter.
        return ++attemptCount;
    }

    int nextRetry() {
        return ++retryCount;
    }
}
