/*
 * Fetches the truncate log for a file on a backup. validateRequest casts the message to
 * GetTruncateLogRequest and checks the on-disk format and the replica set. execute casts it again,
 * logs the file id at debug level, and asks the device's scrub operations for the log. A
 * GetTruncateLogCallback later sends the list or the error back to the caller.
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
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Retrieve the truncate log from the backup.
 */

public class GetTruncateLogHandler
    extends ReplicationHandler {

  public GetTruncateLogHandler(Map storageDevices) {
    super(storageDevices, DeleteCallback.tag("op=getTruncateLog"));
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
    STORAGESERVICEREPLICATION$GetTruncateLogRequest request = (STORAGESERVICEREPLICATION$GetTruncateLogRequest) message;
    return isValidGetTruncateLog(request, payloadBuf);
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
    STORAGESERVICEREPLICATION$GetTruncateLogRequest request = (STORAGESERVICEREPLICATION$GetTruncateLogRequest) msg;
    executeGetTruncateLog(request, payloadBuf, rpcContext, fileHandle, storageDevice, timer, operationContext);
  }

  protected boolean isValidGetTruncateLog(STORAGESERVICEREPLICATION$GetTruncateLogRequest request, ReusableBuffer payloadBuf) {
    // Only the on-disk format, with positive block and object sizes, and a replica set are
    // required. The required truncate version is not checked. For example, a block size of 0 fails
    // even though the format is present.
    return request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet();
  }

  protected void executeGetTruncateLog(STORAGESERVICEREPLICATION$GetTruncateLogRequest request,
                                       ReusableBuffer payloadBuf,
                                       RpcCall rpcContext,
                                       FileHandle fileHandle,
                                       StorageDevice storageDevice,
                                       LatencyTimer timer,
                                       OperationContext operationContext) {
    CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();

    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "getTruncateLog (f:%s)",
        capabilityRequest.getFileId());

    // The required truncate version is the only request field forwarded. Whatever list the scrub
    // operations return is what the callback copies into the reply.
    storageDevice.getScrubOperations().getTruncateLog(capabilityRequest,
        request.getRequiredTruncateVersion(),
        new GetTruncateLogCallback(this, rpcContext, fileHandle, timer),
        operationContext);
  }

}
