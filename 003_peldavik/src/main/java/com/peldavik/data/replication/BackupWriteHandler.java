/*
 * Applies a write of one object on a backup, choosing between two storage paths. When the request
 * carries a piggy-backed truncate, the write and the truncate go together through the device's
 * scrub operations. Otherwise a plain write goes through its sync operations. validateRequest and
 * execute both cast the message to BackupWriteRequest. One BackupWriteCallback is built per
 * request and answers the RPC whichever path runs.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Writes an object on a backup, optionally together with a piggy-backed truncate.
 */
public class BackupWriteHandler
    extends ReplicationHandler {

  public BackupWriteHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=backupWrite"));
  }

  @Override
  protected LatencyTimer createTimer() {
    return null;
  }

  @Override
  protected boolean validateRequest(
      Message message,
      ReusableBuffer payloadBuf) {
    STORAGESERVICEREPLICATION$BackupWriteRequest request = (STORAGESERVICEREPLICATION$BackupWriteRequest) message;
    return isValidBackupWrite(request, payloadBuf);
  }

  @Override
  protected void execute(
      Message message,
      ReusableBuffer payloadBuf,
      RpcCall rpcContext,
      FileHandle fileHandle,
      StorageDevice storageDevice,
      LatencyTimer timer,
      OperationContext operationContext) {
    STORAGESERVICEREPLICATION$BackupWriteRequest request = (STORAGESERVICEREPLICATION$BackupWriteRequest) message;
    executeBackupWrite(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer,
        operationContext);
  }

  protected boolean isValidBackupWrite(STORAGESERVICEREPLICATION$BackupWriteRequest request, ReusableBuffer payloadBuf) {
    // A payload is required unless the request deallocates blocks. The last clause rejects one
    // combination: a nonzero truncate log tail version together with a piggy-backed truncate whose
    // log list is empty. For example, tail version 7 with an empty piggy-backed log fails, while
    // tail version 0 passes whatever the truncate holds.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet() &&
           (payloadBuf != null || request.getDeallocateBlocks()) &&
           (request.getTruncateLogTailVersion() == 0 || !request.hasPiggyBackedTruncate() || !request.getPiggyBackedTruncate().getTruncateLogList().isEmpty());
  }

  protected void executeBackupWrite(
      STORAGESERVICEREPLICATION$BackupWriteRequest request,
      ReusableBuffer payloadBuf,
      RpcCall rpcContext,
      FileHandle fileHandle,
      StorageDevice storageDevice,
      LatencyTimer timer,
      OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    // The block write data takes its on-disk format from the capability request, not from the
    // request's own format that validation checked. It may hold a null payload when the request
    // only deallocates.
    BlockWriteData writeData = new BlockWriteData(request.getObjectNumber(),
        request.getBlockMetadataList(), capabilityRequest.getOnDiskFormat(), payloadBuf);

    BackupWriteCallback callback = new BackupWriteCallback(this, rpcContext, fileHandle, timer);

    if (request.hasPiggyBackedTruncate()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "backup write and truncate (f:%s)",
          capabilityRequest.getFileId());

      STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter truncate = request.getPiggyBackedTruncate();

      // On this path the new file size, truncate epoch and truncate log come from the piggy-backed
      // parameter. The log tail version, the current truncate version and the sync, direct and
      // deallocate flags are not passed here.
      storageDevice.getScrubOperations().writeAndTruncate(
          capabilityRequest,
          request.getExpectedObjectVersion(),
          truncate.getNewFileSize(),
          truncate.getTruncateEpoch(),
          truncate.getTruncateLogList(),
          writeData,
          payloadBuf,
          request.hasEcOptions() ? new EcOptions(request.getEcOptions()) : null,
          request.getExpectedPrimaryEpoch(),
          callback,
          operationContext);
    } else {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "backup write (f:%s)",
          capabilityRequest.getFileId());

      // A missing current truncate version is sent as -1, and missing EC options as null. The
      // expected primary epoch and the callback are passed on both branches.
      storageDevice.getSyncOperations().write(
          capabilityRequest,
          writeData,
          request.getExpectedObjectVersion(),
          request.getTruncateLogTailVersion(),
          request.hasCurrentTruncateVersion() ? request.getCurrentTruncateVersion() : -1,
          request.getSyncWrite(),
          request.getDirectWrite(),
          request.getDeallocateBlocks(),
          payloadBuf,
          request.hasEcOptions() ? new EcOptions(request.getEcOptions()) : null,
          request.getExpectedPrimaryEpoch(),
          callback,
          operationContext);
    }
  }

}
