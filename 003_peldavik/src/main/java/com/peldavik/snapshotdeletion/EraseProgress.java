/*
 * Tracks erase-volume progress on top of ProgressBase. Counts of fully deleted files and of files
 * with replica deletion errors live in a protobuf builder, and the IDs of devices that failed a
 * replica deletion live in a set. build merges both into the TaskProgress builder. Every method is
 * synchronized because build changes the same builder that the record methods update.
 */
package com.peldavik.snapshotdeletion;

import com.google.common.collect.Sets;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.maintenance.FileRecord;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EraseVolumeProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

import java.util.Set;

/** Progress data model. */
public class EraseProgress extends ProgressBase {

  private final MAINTENANCEDATAMODEL$EraseVolumeProgress$Builder eraseProgressBuilder;
  /**
   * Device IDs seen in replica failures; because this is a set, a device that fails several times
   * counts once, so failures on devices 7, 7 and 9 give a count of 2.
   */
  private final Set replicaErrorDevices;

  public EraseProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
    super(progress);
    this.eraseProgressBuilder = progress.getEraseVolumeProgress().toBuilder();
    this.replicaErrorDevices = Sets.newHashSet(progress.getEraseVolumeProgress().
        getDeviceIdsWithReplicaDeletionErrorList());
  }

  @Override
  public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
    // The stored ID list is cleared before the set is added, so repeated builds do not duplicate
    // IDs.
    return super.build().setEraseVolumeProgress(eraseProgressBuilder.
        setDevicesWithReplicaDeletionError(replicaErrorDevices.size()).
        clearDeviceIdsWithReplicaDeletionError().
        addAllDeviceIdsWithReplicaDeletionError(replicaErrorDevices));
  }

  public synchronized void recordFileDeleted(FileRecord file) {
    beginUpdate();
    addBytesProcessed(file.getFileSize());
    endSizedUpdate();
    eraseProgressBuilder.setFilesDeletedSuccessfully(eraseProgressBuilder.getFilesDeletedSuccessfully() + 1);
  }

  public synchronized void recordReplicaError(FileRecord file, BatchResult result) {
    Set devs = Sets.newHashSetWithExpectedSize(result.getFailedItems().size());
    for (ConfigHelper replica :
        result.getFailedItems()) {
      replicaErrorDevices.add(replica.getDeviceId());
      devs.add(Long.toString(replica.getDeviceId()));
    }
    beginUpdate();
    endUpdate();
    eraseProgressBuilder.setFilesWithReplicaDeletionError(eraseProgressBuilder.getFilesWithReplicaDeletionError() + 1);
  }
}
