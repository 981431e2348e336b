/*
 * Tracks snapshot deletion progress on top of ProgressBase. Each file outcome updates the shared
 * file and byte counters plus one of two erase-specific counts, and devices with failed replica
 * deletions accumulate in a set that buildProgress writes back into the progress message. The
 * mutating methods and buildProgress are synchronized on the instance, so a built message never
 * shows a half-applied update.
 */
package com.peldavik.snapshotdeletion;

import com.google.common.collect.Sets;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EraseSnapshotProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

import java.util.Set;

/**
 * Progress of a snapshot deletion task, including the devices on which a replica deletion failed.
 */
public class EraseSnapshotProgress extends ProgressBase {

  /**
   * Copied from the stored progress; it keeps the erase-specific counters between calls and is
   * re-emitted on each buildProgress.
   */
  private final MAINTENANCEDATAMODEL$EraseSnapshotProgress$Builder eraseSnapshotBuilder;
  /** Devices on which a replica deletion failed. */
  private final Set<Long> devicesWithReplicaErrors;

  public EraseSnapshotProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
    super(progress);
    this.eraseSnapshotBuilder = progress.getEraseSnapshotProgress().toBuilder();
    // Seeded from the persisted list so a resumed task keeps earlier failures; being a set, two
    // files failing on device 7 still count device 7 once.
    this.devicesWithReplicaErrors =
        Sets.newHashSet(progress.getEraseSnapshotProgress().getDeviceIdsWithReplicaDeletionErrorList());
  }

  @Override
  public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
    // The device count and list are derived from the set on every call; clearing before addAll
    // keeps repeated calls from duplicating ids in the list.
    return super.buildProgress()
            .setEraseSnapshotProgress(
                    eraseSnapshotBuilder
                            .setDevicesWithReplicaDeletionError(devicesWithReplicaErrors.size())
                            .clearDeviceIdsWithReplicaDeletionError()
                            .addAllDeviceIdsWithReplicaDeletionError(
                                    devicesWithReplicaErrors));
  }

  /**
   * One fully deleted file: processed and succeeded go up by one, bytes processed by its size on
   * disk, and filesDeletedSuccessfully by one.
   */
  synchronized void recordFileDeleted(long sizeOnDisk) {
    incrementFilesProcessed();
    addBytesProcessed(sizeOnDisk);
    incrementFilesSucceeded();
    eraseSnapshotBuilder.setFilesDeletedSuccessfully(
        eraseSnapshotBuilder.getFilesDeletedSuccessfully() + 1);
  }

  /**
   * One file with failed replicas: it counts as processed and failed, adds one to
   * filesWithReplicaDeletionError, and adds each failing device to the set; bytes processed stay
   * unchanged.
   */
  synchronized void recordReplicaErrors(long fileId, BatchResult result) {
    Set<String> replicasWithError = Sets.newHashSetWithExpectedSize(result.getFailedItems().size());
    for (ConfigHelper failedDevice : result.getFailedItems()) {
      devicesWithReplicaErrors.add(failedDevice.getDeviceId());
      replicasWithError.add(Long.toString(failedDevice.getDeviceId()));
    }
    incrementFilesProcessed();
    incrementFilesFailed();
    eraseSnapshotBuilder.setFilesWithReplicaDeletionError(
        eraseSnapshotBuilder.getFilesWithReplicaDeletionError() + 1);
  }
}
