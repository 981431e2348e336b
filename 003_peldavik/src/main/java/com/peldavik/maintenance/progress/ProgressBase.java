package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEDATAMODEL$CollectedMetrics;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;
import com.peldavik.task.progress.BaseTaskProgress;

/**
 * Progress of a task that works through files: processed, succeeded and failed files, processed
 * bytes, and the estimated file count and size of the target collected before the run.
 * Subclasses add their own part by overriding {@link #build()}.
 */
public class ProgressBase extends BaseTaskProgress {
    private final MAINTENANCEDATAMODEL$FileProgress$Builder files;
    private boolean collectedMetrics;
    private long fileCountEstimate;
    private long sizeEstimate;
    private long filesSucceeded;
    private long filesFailed;
    private long bytesProcessed;
    private long retries;
    /** Files of the current update, counted once the update ends. */
    private int updateDepth;

    public ProgressBase(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
        files = progress.getFileProgress().toBuilder();
        collectedMetrics = progress.hasCollectedMetrics();
        fileCountEstimate = progress.getCollectedMetrics().getTargetFileCountEstimate();
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
        return build();
    }

    /** The progress including this class's file counts; subclasses add to it. */
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        MAINTENANCEDATAMODEL$TaskProgress$Builder builder = super.buildProgress().setFileProgress(files.clone());
        if (collectedMetrics) {
            builder.setCollectedMetrics(MAINTENANCEDATAMODEL$CollectedMetrics.newBuilder()
                    .setTargetVolumeCountEstimate(1)
                    .setTargetFileCountEstimate(fileCountEstimate));
        }
        return builder;
    }

    /** Pushes pending updates; counts are kept current, so nothing is buffered. */
    public synchronized void flush() {
        updateDepth = 0;
    }

    public synchronized MAINTENANCEDATAMODEL$FileProgress getFileProgress() {
        return files.build();
    }

    // -- estimates of the work, collected once before the run

    public synchronized boolean hasCollectedMetrics() {
        return collectedMetrics;
    }

    public synchronized void setFileCount(long fileCount) {
        collectedMetrics = true;
        fileCountEstimate = fileCount;
    }

    public synchronized void setSizeBytes(long sizeBytes) {
        collectedMetrics = true;
        sizeEstimate = sizeBytes;
    }
    public synchronized long getFileCountEstimate() {
        return fileCountEstimate;
    }

    /** The estimates, under the names the erase tasks use. */
    public ProgressBase getVolumeMetrics() {
        return this;
    }

    public ProgressBase getMetrics() {
        return this;
    }

    // -- counting files

    public synchronized void beginUpdate() {
        updateDepth++;
    }

    /** Ends an update that processed one file. */
    public synchronized void endUpdate() {
        if (updateDepth > 0) {
            updateDepth--;
        }
        files.setFilesProcessed(files.getFilesProcessed() + 1);
    }

    /** Ends an update that processed one file successfully. */
    public synchronized void endSizedUpdate() {
        endUpdate();
        filesSucceeded++;
    }

    public synchronized void incrementFilesProcessed() {
        files.setFilesProcessed(files.getFilesProcessed() + 1);
    }
    public synchronized void incrementFilesSucceeded() {
        filesSucceeded++;
    }
    public synchronized void incrementFilesFailed() {
        filesFailed++;
        files.setNewFileWithErrorCount(files.getNewFileWithErrorCount() + 1);
    }

    public synchronized void recordLostFile() {
        files.setLostFileCount(files.getLostFileCount() + 1);
    }

    public synchronized void addBytesProcessed(long bytes) {
        bytesProcessed += bytes;
    }
    public synchronized void countRetry() {
        retries++;
    }
    public synchronized long getFilesProcessed() {
        return files.getFilesProcessed();
    }

    public synchronized long getFilesFailed() {
        return filesFailed;
    }

    public synchronized long getBytesProcessed() {
        return bytesProcessed;
    }

    /** "n files processed" and, once the file count is known, the share of it. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder().append(files.getFilesProcessed()).append(" files processed");
        if (fileCountEstimate > 0) {
            sb.append(String.format(" (%.1f%% of ~%d)", 100.0 * files.getFilesProcessed() / fileCountEstimate,
                    fileCountEstimate));
        }
        if (filesFailed > 0) {
            sb.append(", ").append(filesFailed).append(" failed");
        }
        if (retries > 0) {
            sb.append(", ").append(retries).append(" retries");
        }
        return sb.toString();
    }
}
