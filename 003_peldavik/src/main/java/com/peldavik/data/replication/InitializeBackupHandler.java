/*
 * Initializes a backup's metadata from the init state carried in the request. validateRequest
 * casts the message to InitializeBackupRequest and checks it. execute casts it again, logs the
 * file id at debug level, and passes the init state to the device's metadata operations. An
 * InitializeBackupCallback replies later. The operation's latency is recorded through a static
 * metric shared by all instances.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitializeBackupRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Initializes a backup with the requested init state.
 */
public class InitializeBackupHandler
    extends ReplicationHandler {
  /**
   * One metric is shared by all instances. Its name joins the path and suffix into
   * /data/replication/initialize_backup/latency, and it uses the default bucket layout.
   */
  private final static LatencyMetric initializeBackupLatency =
      new LatencyMetric("/data/replication/initialize_backup" + "/latency",
          "total latency of initialize backup operations",
          LatencyMetric.DEFAULT_BUCKETS);

  public InitializeBackupHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=initializeBackup"));
  }

  @Override
  protected LatencyTimer createTimer() {
    // Each call starts a fresh timer against the shared metric.
    return initializeBackupLatency.startTimer();
  }

  @Override
  protected boolean validateRequest(
      Message message,
      ReusableBuffer payloadBuf) {
    STORAGESERVICEREPLICATION$InitializeBackupRequest request = (STORAGESERVICEREPLICATION$InitializeBackupRequest) message;
    return isValidInitializeBackup(request, payloadBuf);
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
    STORAGESERVICEREPLICATION$InitializeBackupRequest request = (STORAGESERVICEREPLICATION$InitializeBackupRequest) msg;
    executeInitializeBackup(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer, operationContext);
  }

  protected boolean isValidInitializeBackup(STORAGESERVICEREPLICATION$InitializeBackupRequest request, ReusableBuffer payloadBuf) {
    // An init state that carries a freeze makes the request invalid. If the init state is absent,
    // its getter yields the default instance, which has no freeze, so that clause passes.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet() &&
           !request.getInitState().hasFreeze();
  }

  protected void executeInitializeBackup(STORAGESERVICEREPLICATION$InitializeBackupRequest request,
                                         ReusableBuffer payloadBuf,
                                         RpcCall rpcContext,
                                         FileHandle fileHandle,
                                         StorageDevice storageDevice,
                                         LatencyTimer timer,
                                         OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "initializeBackup (f:%s)",
        capabilityRequest.getFileId());

    // The init state is forwarded as read from the request, including the default instance when it
    // is unset.
    storageDevice.getMetadataOperations().initializeBackup(
        capabilityRequest,
        request.getInitState(),
        new InitializeBackupCallback(this, rpcContext, fileHandle, timer),
        operationContext);
  }

}
