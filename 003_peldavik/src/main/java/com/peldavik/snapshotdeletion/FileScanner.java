/*
 * Selects the file-id index entries of one volume that exist only in its snapshot and erases them.
 * accept filters index entries by their metadata and snapshot versions, and collect turns each row
 * into a ScannedFile carrying its metadata record and, when a file layout exists, a storage
 * descriptor with a read-write capability. process asks the metadata service to erase a scanned
 * file with a SnapshotFileEraseCallback, and processFile deletes the data of an erased file on the
 * storage devices, recording the outcome in the task's EraseSnapshotProgress. All data deletions
 * share one LocalRegistry, which getStatus reports and close releases.
 */
package com.peldavik.snapshotdeletion;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.ErasedFile;
import com.peldavik.maintenance.FileProcessor;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.ScanSink;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.FileIdIndexVisitor;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.storage.FileIdIndexRow;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;

/**
 * A file scanner that selects the files which only exist in the snapshot and deletes their data.
 */
public class FileScanner implements FileProcessor, FileIdIndexVisitor {

  private final VolumeMetadataStore snapshot;

  final TaskContext task;

  private final MetadataRequestFactory metadata;

  private final CopyRateLimiter storageClient;

  private final LocalRegistry pendingOperations;

  private final ByteString volumeId;

  public FileScanner(
      VolumeMetadataStore snapshot,
      TaskContext task,
      MetadataRequestFactory metadataFactory,
      CopyRateLimiter storageClient) {
    // The volume is read from restriction index 0 here and in process, so exactly one restriction
    // is required.
    assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1
        : "Must restrict to exactly one volume.";
    this.snapshot = snapshot;
    this.task = task;
    this.metadata = metadataFactory;
    this.storageClient = storageClient;
    this.pendingOperations = new LocalRegistry();
    // Used by collect to look up the metadata record and to form the global file id of the
    // capability.
    this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
  }

  @Override
  public boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry target) {
    if (!target.hasMetadata()) {
      // Skip entries without metadata.
      return false;
    }
    MRCDATAMODEL$FileMetadata fileMetadata = target.getMetadata();
    // Discarded entries are skipped; the assertion requires that they point at a previous version.
    if (fileMetadata.getDiscarded()) {
      // A discarded entry must refer to a previous version.
      assert fileMetadata.hasPreviousVersionFileId()
          : "Corrupted file-id index entry: " + target;
      return false;
    }

    assert (fileMetadata.getDeletedAtSnapshotVersion() >= 0)
        : "Invalid snapshot deleted at version " + fileMetadata;

    // A file still visible in the snapshot, judged by its creation and deletion versions, is kept.
    if (snapshot.getVolume().isVisibleInSnapshot(
        fileMetadata.getCreatedAtSnapshotVersion(),
        fileMetadata.getDeletedAtSnapshotVersion())) {
      return false;
    }
    // Skip files created and deleted at the latest snapshot version.
    if (fileMetadata.getCreatedAtSnapshotVersion()
        == fileMetadata.getDeletedAtSnapshotVersion()) {
      // Example: created and deleted at version 7 while the volume's snapshot version is 7 is
      // skipped; with the volume at 8 the file is accepted.
      if (fileMetadata.getCreatedAtSnapshotVersion()
          == snapshot.getVolume().getSnapshotVersion()) {
        return false;
      }
    }

    // A file is "only in the snapshot".
    return true;
  }

  @Override
  public void process(ScannedFile deletion, ResultHandler outfile) {
    metadata.eraseSnapshotFile(task.getTaskDescriptor().getRestrictToVolumesBytes(0),
        deletion, new SnapshotFileEraseCallback(this, deletion, outfile));
  }

  void processFile(ErasedFile file, ResultHandler callback) {
    // Counts as a deleted file of 0 bytes, so the processed and succeeded counters still advance.
    if (file.getFileStorageDescriptor() == null) {
      // Without a storage descriptor there is no file data to delete.
      ((EraseSnapshotProgress)task.getProgress()).recordFileDeleted(0);
      callback.succeed(file.getFileId());
      return;
    }
    // FileDeletionCallback records success or replica errors and then completes callback.
    storageClient.deleteFileData(file.getFileStorageDescriptor(), pendingOperations, true,
        new FileDeletionCallback(this, file, callback));
  }

  @Override
  public String getStatus(boolean verbose) {
    // The status is the string form of the registry holding the outstanding deletions.
    return pendingOperations.toString();
  }

  @Override
  public void close() {
    pendingOperations.close();
  }

  @Override
  public void collect(ScanSink output, MetadataSession transaction,
      CapabilityIssuer capabilityIssuer, FileIdIndexRow target) {
    // Without a metadata record for this volume, only the file id is passed on.
    FileMetadataRecord fmr = target.getMetadataRecord(transaction.getVolumeUuid(), volumeId);
    if (fmr == null) {
      output.add(new ScannedFile(target.getFileId()));
      return;
    }
    FileEntry fileAttributes = transaction.getFileAttributes(target.getFileId());
    // Without a file layout no storage descriptor is built, so the record goes on alone.
    if (fileAttributes.getFileLayout() == null) {
      output.add(new ScannedFile(target.getFileId(), fmr));
      return;
    }
    // The capability is issued for the global file id and the device ids taken from the file
    // attributes.
    FILEDATAMODEL$FileAccessCapability cap =
        capabilityIssuer.readWriteNonExpiring(
            GlobalFileIdBytes.format(volumeId, target.getFileId()),
            fileAttributes.getDeviceIds());
    // The descriptor joins the capability, the storage layout and mixed-layout flag of the record,
    // and the file layout of the attributes.
    FILEDATAMODEL$FileStorageDescriptor fd =
        new FileLayoutBuilder(null)
            .setAccessCapability(cap)
            .setStorageLayout(fmr.getStorageLayout())
            .setFileLayout(fileAttributes.getFileLayout())
            .setMixedLayout(fmr.hasMixedLayout())
            .build();
    // The last scrub timestamp from the attributes travels with the scanned file.
    output.add(
        new ScannedFile(
            target.getFileId(), fmr, fd,
            fileAttributes.getLastScrubTimestampS()));
  }
}
