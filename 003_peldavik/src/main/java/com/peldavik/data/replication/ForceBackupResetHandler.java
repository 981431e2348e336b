/*
 * Forces a requested backup reset state onto a backup's metadata. validateRequest casts the
 * message to ForceBackupResetRequest and checks only the on-disk format and the replica set.
 * execute casts it again, logs the file id at debug level, and passes the reset state to the
 * device's metadata operations. A ForceBackupResetCallback later sends the empty reply or the
 * error.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ForceBackupResetRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Forces the requested backup reset state on the backup.
 */
public class ForceBackupResetHandler
    extends ReplicationHandler {

  public ForceBackupResetHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=forceBackupReset"));
  }

  @Override
  protected LatencyTimer createTimer() {
    // Supplies no latency timer for this operation.
    return null;
  }

  @Override
  protected boolean validateRequest(
      Message message,
      ReusableBuffer payloadBuf) {
    STORAGESERVICEREPLICATION$ForceBackupResetRequest request = (STORAGESERVICEREPLICATION$ForceBackupResetRequest) message;
    return isValidForceBackupReset(request, payloadBuf);
  }

  @Override
  protected void execute(
      Message msg,
      ReusableBuffer payloadBuf,
      RpcCall rpcContext,
      FileHandle fileHandle,
      StorageDevice storageDevice,
      LatencyTimer timer,
      OperationContext operationContext) {
    STORAGESERVICEREPLICATION$ForceBackupResetRequest request = (STORAGESERVICEREPLICATION$ForceBackupResetRequest) msg;
    executeForceBackupReset(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer, operationContext);
  }

  protected boolean isValidForceBackupReset(STORAGESERVICEREPLICATION$ForceBackupResetRequest request, ReusableBuffer payloadBuf) {
    // Only the on-disk format, with positive block and object sizes, and the replica set are
    // checked. The backup reset state itself is not checked here. If it is unset, its getter hands
    // the message's default instance to the metadata layer.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet();
  }

  protected void executeForceBackupReset(STORAGESERVICEREPLICATION$ForceBackupResetRequest request,
                                         ReusableBuffer payloadBuf,
                                         RpcCall rpcContext,
                                         FileHandle fileHandle,
                                         StorageDevice storageDevice,
                                         LatencyTimer timer,
                                         OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "forceBackupReset (f:%s)",
        capabilityRequest.getFileId());

    // The reset state is forwarded as read from the request. The capability request identifies the
    // file for the metadata operation.
    storageDevice.getMetadataOperations().forceBackupReset(
        capabilityRequest,
        request.getBackupResetState(),
        new ForceBackupResetCallback(this, rpcContext, fileHandle, timer),
        operationContext);
  }

}
