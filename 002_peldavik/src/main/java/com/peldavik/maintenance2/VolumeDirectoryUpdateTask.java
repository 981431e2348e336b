/*
 * Runs the directory tree layout update for one volume as a chain of asynchronous metadata
 * requests, each reply handled by a callback that calls the next method on this task. start checks
 * the default layout version, then either fetches volume statistics first or goes straight to
 * fetchLayoutVersion. The layout reply then resumes the batch loop from the checkpoint key, ends
 * the task, or sets the volume offline. The package-private fields are the state the callbacks
 * share: they update the counters, layout version and volume mode that getStatus reports, and they
 * end the task through taskListener.
 */
package com.peldavik.maintenance2;

import com.google.protobuf.ByteString;
import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.RolloutTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.VolumeMetadataClient;
import com.peldavik.metadata.layout.LayoutVersions;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The VolumeDirectoryUpdateTask updates the on disk layout of the directory tree of a volume
 * from an old layout version to a new layout version.
 *
 * For that it puts the volume in Offline mode, iterates over all files, rewrites the internal
 * representation and puts the volume back to Online mode.
 */
public class VolumeDirectoryUpdateTask implements RolloutTask {
    /**
     * Version this update writes; LayoutVersionCallback compares the volume's current version with
     * it.
     */
    static final int TARGET_LAYOUT_VERSION = 6;
    /**
     * Only volumes whose older layout maps to this tree index id can be updated.
     */
    static final int TARGET_TREE_INDEX_ID = 1;
    /**
     * Default layout versions that start accepts: the target, 6, and the next one, 7.
     */
    private static final Set SUPPORTED_LAYOUT_VERSIONS =
            Collections.unmodifiableSet(new HashSet(Arrays.asList(
                    TARGET_LAYOUT_VERSION, TARGET_LAYOUT_VERSION + 1)));
    /** Amount of records to process in a batch. */
    private final static IntegerConstant BATCH_SIZE_LIMIT =
            new IntegerConstant("task.updateVolume.batchSizeLimit", 1000);

    final TaskContext taskContext;
    private final VolumeMetadataClient volumeMetadata;
    /**
     * Read once from BATCH_SIZE_LIMIT in the constructor (default 1000) and passed to every
     * batched request.
     */
    private final int batchSize;
    /**
     * Set only after start passes its version check; the callbacks call finish or abandon on it.
     */
    TaskListener taskListener;
    /**
     * First entry of the task's restricted volumes. Some requests take the name as text and others
     * take the bytes below.
     */
    private String volumeName;
    private ByteString volumeNameBytes;

    /**
     * Last version seen by LayoutVersionCallback; it stays 0 until then.
     */
    int layoutVersion;
    /**
     * Null until a callback sets it; getStatus prints null as "unknown".
     */
    MRCMANAGEMENT$VolumeMode volumeMode;

    /** Amount of entries traversed from the "file metadata" index. */
    long processedFileEntries;
    /** Amount of entries traversed from the "directory tree" index. */
    long processedTreeEntries;
    /** Amount of entries traversed from the "directory tree" index in the second phase. */
    long secondPassEntries;
    /**
     * Summed from batch results by BatchResultCallback.
     */
    long correctedBackLinks;

    public VolumeDirectoryUpdateTask(TaskContext taskContext, VolumeMetadataClient volumeMetadata) {
        this.taskContext = taskContext;
        this.volumeMetadata = volumeMetadata;
        this.batchSize = BATCH_SIZE_LIMIT.get();
    }

    @Override
    public void start(TaskListener taskListener) {
        // Checked only when assertions are enabled; it guards against starting the same task
        // twice.
        assert this.taskListener == null : "Task already started.";

        // Example: a default version of 8 is outside {6, 7}, so the task finishes at once with
        // this message and sends no request.
        if (!SUPPORTED_LAYOUT_VERSIONS.contains(LayoutVersions.getDefaultLayoutVersion())) {
            taskListener.finish("Update task does not support the target " +
                    "default metadata layout version " + LayoutVersions.getDefaultLayoutVersion() + " as it can only " +
                    "update the volume directory tree format to " + TARGET_LAYOUT_VERSION);
            return;
        }
        // Stored only after the check, so the early-failure path leaves no listener behind.
        this.taskListener = taskListener;
        volumeName = taskContext.getTaskDescriptor().getRestrictToVolumes(0);
        volumeNameBytes = taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0);

        final VolumeContext context = (VolumeContext) taskContext.getProgress();
        // When the progress already has collected metrics, the statistics request, and the file
        // count it would set, are skipped.
        if (context.getProgress().hasCollectedMetrics()) {
            this.fetchLayoutVersion();
        } else {
            // UpdateCountCallback continues with fetchLayoutVersion once the statistics arrive.
            volumeMetadata.fetchVolumeStatistics(taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0),
                    ReplicaPlacement.LOGICAL, Collections.emptySet(),
                    new UpdateCountCallback(this));
        }
    }

    final void fetchLayoutVersion() {
        volumeMetadata.getLayoutVersion(volumeName, new LayoutVersionCallback(this));
    }

    /**
     * startKey is the resume point; BatchResultCallback passes the last key of each reply here to
     * continue.
     */
    final void processBatch(byte[] startKey) {
        volumeMetadata.processTreeIndexBatch(volumeNameBytes, batchSize, startKey,
                new BatchResultCallback(this));
    }

    /**
     * Requests OFFLINE mode tagged with the target layout version.
     */
    final void setVolumeOffline() {
        volumeMetadata.setVolumeMode(volumeName, MRCMANAGEMENT$VolumeMode.OFFLINE, TARGET_LAYOUT_VERSION,
                new SetOfflineCallback(this));
    }

    final void fetchVolumeStatus() {
        volumeMetadata.getVolumeStatus(volumeName, new VolumeStatusCallback(this));
    }

    /**
     * Requests a scan of batchSize tree entries starting at the given numeric offset.
     */
    final void scanFromOffset(long offset) {
        volumeMetadata.scanTreeIndex(volumeNameBytes, batchSize,
                offset, TARGET_LAYOUT_VERSION, new ScanCallback(this));
    }

    /**
     * Differs from resumeScan only in passing false instead of true and in taking a start key,
     * which resumeScan leaves null.
     */
    final void updateDirectoryEntries(byte[] startKey) {
        volumeMetadata.updateTreeIndex(volumeNameBytes, TARGET_LAYOUT_VERSION, batchSize, startKey, false,
                new UpdateEntriesCallback(this));
    }

    final void resumeScan() {
        volumeMetadata.updateTreeIndex(volumeNameBytes,
                TARGET_LAYOUT_VERSION, batchSize, null, true,
                new ResumeScanCallback(this));
    }

    /**
     * Records the target version as the volume's layout version.
     */
    final void markLayoutUpdated() {
        volumeMetadata.setLayoutVersion(volumeName, TARGET_LAYOUT_VERSION,
                new MarkLayoutCallback(this));
    }

    /**
     * Requests ONLINE mode; SetOnlineCallback then finishes the task.
     */
    final void setVolumeOnline() {
        volumeMetadata.setVolumeMode(volumeName, MRCMANAGEMENT$VolumeMode.ONLINE, TARGET_LAYOUT_VERSION,
                new SetOnlineCallback(this));
    }

    /**
     * Retriable errors abandon the task so it can be restarted; any other error finishes it with a
     * message saying the volume stays inaccessible. Both paths log the task id, error message and
     * error type.
     */
    void handleError(RPC$RPCHeader$ErrorResponse error) {
        if (ErrorClassifier.isRetriable(error)) {
            // This means a restart may succeed.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Update volume task '%s' abandoned because: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(),
                    error.getErrorMessage(), error.getErrorType());
            taskListener.abandon("Abandoned to be restarted elsewhere, " +
                    "because " + error.getErrorMessage()
                    + " / "+ error.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Update volume task '%s' failed because of the unrecoverable error: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(),
                    error.getErrorMessage(), error.getErrorType());
            taskListener.finish("Task terminated with error " + error.getErrorType()
                    + "! The volume will remain inaccessible until this task was retried " +
                    "and finished successfully. " +
                    "(Details: " + error.getErrorMessage() + ")");
        }
    }

    @Override
    public String getStatus(boolean details) {
        // The details flag is ignored. Lines end in <br> tags, and the volume mode prints as
        // "unknown" while it is null.
        return String.format("Volume Mode %s, Directory Tree Index Layout Version %d<br>\n" +
                        " - %d entries from file metadata index processed<br>\n" +
                        " - %d entries from directory tree index processed<br>\n" +
                        " - %d entries from directory tree index processed (second pass)<br>\n" +
                        " - %d back links corrected<br>\n",
                this.volumeMode != null ? this.volumeMode : "unknown", this.layoutVersion,
                this.processedFileEntries, this.processedTreeEntries,
                this.secondPassEntries, this.correctedBackLinks);
    }
}
