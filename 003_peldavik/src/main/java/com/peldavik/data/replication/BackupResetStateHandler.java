/*
 * Serves backup-reset-state lookups on a storage device. validateRequest casts the message and
 * checks its required fields. execute casts it again and asks the device's metadata operations for
 * the state. It hands over a BackupResetStateCallback, which later sends either the reply or the
 * error. Both overrides cast the message to BackupResetStateRequest, so any other message type
 * fails with ClassCastException.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Retrieve the backup-reset values.
 */
public class BackupResetStateHandler
    extends ReplicationHandler {

  public BackupResetStateHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=getBackupResetState"));
  }

  @Override
  protected LatencyTimer createTimer() {
    // Supplies no latency timer for this operation. InitializeBackupHandler and
    // ReplicaStatusHandler instead start one from a static metric.
    return null;
  }

  @Override
  protected boolean validateRequest(
      Message message,
      ReusableBuffer payloadBuf) {
    STORAGESERVICEREPLICATION$BackupResetStateRequest request = (STORAGESERVICEREPLICATION$BackupResetStateRequest) message;
    return isValidBackupResetState(request, payloadBuf);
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
    STORAGESERVICEREPLICATION$BackupResetStateRequest request = (STORAGESERVICEREPLICATION$BackupResetStateRequest) msg;
    executeGetBackupResetState(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer, operationContext);
  }

  protected boolean isValidBackupResetState(STORAGESERVICEREPLICATION$BackupResetStateRequest request, ReusableBuffer payloadBuf) {
    // Every clause must hold: an on-disk format with positive block and object sizes, a replica
    // set, a positive device id and a backup local state. For example, a request with device id 0
    // is rejected even when every other field is set. A missing format stops the check at its
    // first clause.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet() &&
           request.getDeviceId() > 0 &&
           request.hasBackupLocalState();
  }

  protected void executeGetBackupResetState(STORAGESERVICEREPLICATION$BackupResetStateRequest request,
                                            ReusableBuffer payloadBuf,
                                            RpcCall rpcContext,
                                            FileHandle fileHandle,
                                            StorageDevice storageDevice,
                                            LatencyTimer timer,
                                            OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    // Only the backup local state from the request is forwarded. The device id and replica set are
    // checked during validation but are not passed to the metadata layer.
    storageDevice.getMetadataOperations().getBackupResetState(
        capabilityRequest,
        request.getBackupLocalState(),
        new BackupResetStateCallback(this, rpcContext, fileHandle, timer),
        operationContext);
  }

}
