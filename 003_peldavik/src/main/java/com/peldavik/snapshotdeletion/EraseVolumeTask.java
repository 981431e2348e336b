/*
 * Deletes one volume's file data as a chain of asynchronous steps. setListener starts the chain by
 * disconnecting any mirrored volume. DisconnectCallback then either estimates size and file count
 * through SizeCallback or calls initialize, which requests the metadata layout version through
 * IterationStartCallback. startFileIteration builds a FileProcessingPool that hands each file to
 * onItem, and FileDeleteCallback answers each deletion. The phase field records the current step
 * for describe, and the failure handlers of the pool and of this package's callbacks all end in
 * failTask, which reports to the listener.
 */
package com.peldavik.snapshotdeletion;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.FileRecord;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.database.transaction.ReadTransaction;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class EraseVolumeTask implements TaskExecutor2, ProcessingCallback {

  /**
   * Shared with the callbacks, which read its progress object as EraseProgress.
   */
  final TaskContext task;
  private final MetadataRequestFactory metadata;
  private final CopyRateLimiter fileService;
  private final LocalRegistry resources;
  private final ByteString volumeId;

  private Phase phase;

  /** Iterator over files. */
  FileProcessingPool fileIterator;
  /** Set of files for which deletions are in progress. */
  final Set filesInFlight;
  /** Completion listener. */
  private TaskListener completion;

  public EraseVolumeTask(TaskContext task, MetadataRequestFactory metadata, CopyRateLimiter fileService) {
    // The descriptor's volume list must hold exactly one entry, since only index 0 is read as the
    // volume ID below.
    assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1 :
        "Must restrict to exactly one volume.";
    this.task = task;
    this.metadata = metadata;
    this.fileService = fileService;
    this.resources = new LocalRegistry();
    this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    // A concurrent set, so describe can iterate it while deletion callbacks add and remove files.
    this.filesInFlight = Sets.newConcurrentHashSet();
    this.phase = Phase.INITIALIZED;
  }

  @Override
  public void setListener(TaskListener listener) {
    // Guards against starting twice; this listener is also the completion target that onExhausted
    // and failTask report to.
    assert completion == null :
        "Task already started.";
    this.completion = listener;
    this.phase = Phase.DISCONNECTING_MIRRORED_VOLUME_IF_ANY;
    metadata.disconnectMirroredVolume(volumeId.toStringUtf8(), new DisconnectCallback(this));
  }

  final void estimateSizeAndFileCount() {
    this.phase = Phase.DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION;
    metadata.getSizeAndFileCount(volumeId, ReplicaPlacement.PHYSICAL,
        Collections.emptySet(), new SizeCallback(this));
  }

  @Override
  public void close() {
    resources.close();
  }

  final void initialize() {
    this.phase = Phase.DELETING_FILES;
    metadata.getMetadataLayoutVersion(volumeId.toStringUtf8(), new IterationStartCallback(this));
  }

  void startFileIteration(Comparator comparator) {
    fileIterator =
        new FileProcessingPool(metadata.newEmptySetRequest(volumeId, 0L), this, comparator);
    fileIterator.scheduleFill();
  }

  @Override
  public void onItem(KeyedItem item) {
    deleteFile((FileRecord)item);
  }

  @Override
  public void onExhausted() {
    // Reached both when the pool runs out of files and from SizeCallback when the volume reports
    // zero files; null is passed where failTask passes a failure text.
    completion.finish(null);
  }

  @Override
  public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
    failTask("while iterating files", errorResponse);
  }

  public void deleteFile(FileRecord file) {
    // Added before the request, so the file shows as in flight until FileDeleteCallback removes
    // it.
    filesInFlight.add(file);
    fileService.deleteFileData(file.getFileStorageDescriptor(), resources,
        true, new FileDeleteCallback(this, file));
  }

  @Override
  public String describe(boolean verbose) {
    StringBuilder sb = new StringBuilder();
    sb.append("Phase: ");
    sb.append(phase);
    sb.append("<br>\n");
    sb.append("Number of files with deletions in flight: ");
    sb.append(filesInFlight.size());
    sb.append("<br>\n");
    sb.append("Number of devices with replica deletion errors: ");
    // build() is synchronized on the progress object, so the count reflects the device set at this
    // moment.
    sb.append(((EraseProgress)task.getProgress()).build().getEraseVolumeProgress().
        getDevicesWithReplicaDeletionError());
    sb.append("<br>\n");
    if (verbose) {
      sb.append("<br>\n");
      sb.append("Files with deletions in flight:");
      for (FileRecord file : (Set<FileRecord>)filesInFlight) {
        sb.append("<br>\n");
        sb.append(file.toString());
      }
      sb.append("<br>\n");
      sb.append("<br>\n");
      sb.append("Device IDs with replica deletion errors:");
      for (Long devId : ((EraseProgress)task.getProgress()).build().getEraseVolumeProgress().
          getDeviceIdsWithReplicaDeletionErrorList()) {
        sb.append("<br>\n");
        sb.append(Long.toString(devId));
      }
      sb.append("<br>\n");
    }
    return sb.toString();
  }

  final void failTask(String operation, RPC$RPCHeader$ErrorResponse errorResponse) {
    // Set before reporting, so describe shows FINISHED after a failure.
    phase = Phase.FINISHED;
    // Errors that ReadTransaction marks for abandoning abort the task and are logged at error
    // level; any other error finishes the task with a failure message and a warning.
    if (ReadTransaction.shouldAbandon(errorResponse)) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "%s abandoned %s because of the unrecoverable error: %s / %s",
          describeVolume(), operation, errorResponse.getErrorMessage(), errorResponse.getErrorType());
      completion.abort("Abandoned " + operation + " because of the unrecoverable error " +
          errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this, "%s failed %s because of the unrecoverable error: %s",
          describeVolume(), operation, errorResponse);
      completion.finish("Failed " + operation + ": " + errorResponse.getErrorMessage() +
          " / " + errorResponse.getErrorType());
    }
  }

  private String describeVolume() {
    return "Deleting volume " + volumeId.toStringUtf8() + " ";
  }
}
