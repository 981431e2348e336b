/*
 * Selects the file index entries of one volume that go away with a snapshot and erases their
 * directory backlinks. accept keeps only entries that have no metadata and that the volume does
 * not treat as visible in a snapshot. readSnapshotEntries then sends one erase request per entry
 * and completes through FilterCallback, which also updates progress.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.EntryFilter;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

public class SnapshotEntryFilter implements EntryFilter {

  private final VolumeMetadataStore snapshotStore;
  final TaskContext task;
  private final MetadataRequestFactory metadata;

  public SnapshotEntryFilter(VolumeMetadataStore store, TaskContext context,
      MetadataRequestFactory metadata) {
    // Only the first restricted volume is used later, so the descriptor must name exactly one.
    assert context.getTaskDescriptor().getRestrictToVolumesCount() == 1
        : "Must restrict to exactly one volume.";
    this.snapshotStore = store;
    this.task = context;
    this.metadata = metadata;
  }

  @Override
  public boolean accept(long snapshotRoot, MRCDATAMODEL$FileIdIndexEntry fileIdIndexEntry) {
    if (fileIdIndexEntry.hasMetadata()) {
      return false;
    }
    assert fileIdIndexEntry.getDeletedAtSnapshotVersion() >= 0
        : "Invalid snapshot deleted at version " + fileIdIndexEntry;
    // An entry that its created and deleted snapshot versions make visible in a snapshot is
    // rejected and not erased.
    if (snapshotStore.getVolume().isVisibleInSnapshot(fileIdIndexEntry.getCreatedAtSnapshotVersion(),
        fileIdIndexEntry.getDeletedAtSnapshotVersion())) {
      return false;
    }
    return true;
  }

  @Override
  public void readSnapshotEntries(ScannedFile entry, ResultHandler callback) {
    metadata.eraseDirectoryBacklink(task.getTaskDescriptor().getRestrictToVolumesBytes(0),
        entry.getFileId(), new FilterCallback(this, callback, entry));
  }

  @Override
  public String getStatus(boolean describeCurrentTasks) {
    return "";
  }

  @Override
  public void close() {
  }
}
