/*
 * Sets the truncate log of a file on a replica. After checking the request it passes the expected
 * primary epoch and the truncate log entries to the device's scrub operations, whose callback
 * sends the reply. The operation is not timed.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class SetTruncateLogHandler extends ReplicationHandler{

    public SetTruncateLogHandler(Map<Long, StorageDevice> devices) {
        // Counts in-flight requests under op=setTruncateLog.
        super(devices, inFlightMetric.withLabel("op=setTruncateLog"));
    }

    protected boolean isRequestValid(STORAGESERVICEREPLICATION$SetTruncateLogRequest request, ReusableBuffer data) {
        // Same checks as the lock-list request: positive block and object sizes and a replica set.
        // The epoch and log entries are not checked here.
        return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0 && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet();
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        // Returning null means no latency is recorded for this operation.
        return null;
    }

    protected void executeSetTruncateLog(STORAGESERVICEREPLICATION$SetTruncateLogRequest request, ReusableBuffer data, RpcCall rpcCall,
                                          FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer, OperationContext operationContext) {
        CapabilityRequest capability = fileHandle.getCapabilityRequest();
        // Guarded so the message is only formatted when debug logging is on.
        if (Logging.isDebug())
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "setTruncateLog (f:%s)", capability.getFileId());

        // The callback receives the handle and timer, so the reply closes the file and releases
        // the in-flight count.
        storageDevice.getScrubOperations().setTruncateLog(capability, request.getExpectedPrimaryEpoch(),
                 request.getTruncateLogList(), new SetTruncateLogCallback(this, rpcCall, fileHandle, timer),
                 operationContext);
    }

    @Override
    protected void execute(Message request, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle, StorageDevice deviceContext, LatencyTimer timer,
                           OperationContext operationContext) {
        executeSetTruncateLog((STORAGESERVICEREPLICATION$SetTruncateLogRequest) request, data, rpcCall, fileHandle, deviceContext, timer, operationContext);
    }

    @Override
    protected boolean validateRequest(Message request, ReusableBuffer data) {
        return isRequestValid((STORAGESERVICEREPLICATION$SetTruncateLogRequest) request, data);
    }

}
