package com.peldavik.d.replica;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Context of a rebalance task: the placement constraints of its task and the counts of the files
 * it moved, kept in its progress.
 */
public class TaskHandle extends TaskContext {

    private final PlacementConstraints placementConstraints;
    private final AtomicLong movedBytes = new AtomicLong();
    private final AtomicLong outdatedFiles = new AtomicLong();

    public TaskHandle(MAINTENANCEDATAMODEL$TaskDescriptor descriptor, ProgressBase progress) {
        super(descriptor, progress);
        this.placementConstraints = new PlacementConstraints(descriptor);
    }

    @Override
    public ProgressBase getProgress() {
        return (ProgressBase) super.getProgress();
    }

    PlacementConstraints getPlacementConstraints() {
        return placementConstraints;
    }

    void addClearedBytes(long bytes) {
        getProgress().addBytesProcessed(bytes);
    }

    void addMovedBytes(long bytes) {
        movedBytes.addAndGet(bytes);
    }

    /** A file whose replica set changed meanwhile; it is neither done nor failed. */
    void countOutdated() {
        outdatedFiles.incrementAndGet();
    }

    void countProcessed() {
        getProgress().incrementFilesProcessed();
    }

    /** The file stays where it is because its new device was not available. */
    void reportUnavailable(FileEntry file) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Task %s: target device not available for file %s",
                getTaskDescriptor().getTaskId(), file);
    }

    void reportFailed(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        getProgress().incrementFilesFailed();
    }

    void reportDone(FileEntry file) {
        getProgress().incrementFilesSucceeded();
    }

    @Override
    public String toString() {
        return getProgress().describe() + ", " + movedBytes + " bytes moved, " + outdatedFiles
                + " files with outdated replica sets";
    }

}
