/*
 * Reports a file's replica status from a backup. validateRequest casts the message to
 * ReplicaStatusRequest and checks it. execute casts it again, logs the file id at debug level, and
 * asks the replica tracker of the device's chunk store for the status. A ReplicaStatusCallback
 * replies later. Latency is recorded through a static metric shared by all instances.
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
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Retrieve the replica status of the file from a backup.
 */
public class ReplicaStatusHandler
    extends ReplicationHandler {
  /**
   * One metric is shared by all instances. Its name joins the path and suffix into
   * /data/replication/get_replica_status/latency, and it uses the default bucket layout.
   */
  private final static LatencyMetric replicaStatusLatency =
      new LatencyMetric("/data/replication/get_replica_status" + "/latency",
          "total latency of backup get replica status operations",
          LatencyMetric.DEFAULT_BUCKETS);

  public ReplicaStatusHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=getReplicaStatus"));
  }

  @Override
  protected LatencyTimer createTimer() {
    // Each call starts a new timer from the shared metric.
    return replicaStatusLatency.startTimer();
  }

  @Override
  protected boolean validateRequest(
      Message message,
      ReusableBuffer payloadBuf) {
    STORAGESERVICEREPLICATION$ReplicaStatusRequest request = (STORAGESERVICEREPLICATION$ReplicaStatusRequest) message;
    return isValidReplicaStatus(request, payloadBuf);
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
    STORAGESERVICEREPLICATION$ReplicaStatusRequest request = (STORAGESERVICEREPLICATION$ReplicaStatusRequest) msg;
    executeGetReplicaStatus(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer, operationContext);
  }

  protected boolean isValidReplicaStatus(STORAGESERVICEREPLICATION$ReplicaStatusRequest request, ReusableBuffer payloadBuf) {
    // Besides the common format and replica set checks, a file id must be present. For example, a
    // request with object size 0 fails before the file id is checked.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet() &&
           request.hasFileId();
  }

  protected void executeGetReplicaStatus(STORAGESERVICEREPLICATION$ReplicaStatusRequest request,
                                         ReusableBuffer payloadBuf,
                                         RpcCall rpcContext,
                                         FileHandle fileHandle,
                                         StorageDevice storageDevice,
                                         LatencyTimer timer,
                                         OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "getReplicaStatus (f:%s)",
        capabilityRequest.getFileId());

    // The lookup goes to the chunk store's replica tracker rather than to the metadata or scrub
    // operations. The request primary epoch is passed along. The callback also receives the
    // operation context, which it compares on success.
    storageDevice.getChunkStore().getReplicaTracker()
        .getReplicaStatus(
            capabilityRequest,
            request.getRequestPrimaryEpoch(),
            new ReplicaStatusCallback(this, operationContext, rpcContext, fileHandle, timer),
            operationContext);
  }


}
